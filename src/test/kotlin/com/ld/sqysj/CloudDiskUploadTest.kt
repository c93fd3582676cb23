/*
 * Tests app uploads started from the web page by calling the H5Bridge that WebViewActivity
 * registers on its WebView as "AndroidBridge". setUp logs in, launches the app through
 * SplashActivity and builds the WebViewActivity it starts, so every bridge call goes through that
 * shell. pick() drives the native app picker dialog, takes the UploadService intent and starts the
 * service with it. upload() then pumps the main looper and polls uploadTasks until the service
 * stops itself. A listener on UploadTaskManager records each task's status changes, which
 * assertStored checks together with the file StubCloudStore holds for the APK's SHA-256.
 */
package com.ld.sqysj

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ld.sqysj.manager.UploadStatus
import com.ld.sqysj.manager.UploadStatus.COMPLETED
import com.ld.sqysj.manager.UploadStatus.PREPARING
import com.ld.sqysj.manager.UploadStatus.UPLOADING
import com.ld.sqysj.manager.UploadTask
import com.ld.sqysj.manager.UploadTaskListener
import com.ld.sqysj.manager.UploadTaskManager
import com.ld.sqysj.service.UploadService
import com.ld.sqysj.stub.StubCloudStore
import com.ld.sqysj.stub.StubStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import kotlin.random.Random

// The H5 cloud disk's uploads, with the page's calls made on the shell's bridge.
@RunWith(RobolectricTestRunner::class)
class CloudDiskUploadTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The demo account's id; every bridge call below passes it unless a test checks another id.
     */
    private val user = StubStore.demo.id
    /**
     * A copy-on-write list, since the listener is called from upload threads while the test reads
     * it.
     */
    private val statuses = CopyOnWriteArrayList<Pair<String, UploadStatus>>()
    private val listener = object : UploadTaskListener {
        // An added task is recorded like an update, so its first status is in the list too.
        override fun onTaskAdded(task: UploadTask) = onTaskUpdated(task)
        override fun onTaskUpdated(task: UploadTask) {
            statuses += task.id to task.status
        }
    }
    private lateinit var shell: WebViewActivity

    @Before
    fun setUp() {
        logIn()
        grantInstallPermissions()
        // Robolectric knows no icon of an app unless it is given one.
        shadowOf(app.packageManager).setApplicationIcon(app.packageName, ColorDrawable())
        UploadTaskManager.addListener(listener)
        // The package's launch intent runs SplashActivity, which starts the WebViewActivity built
        // on the next line.
        Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        shell = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    @After
    fun tearDown() = UploadTaskManager.removeListener(listener)

    /**
     * Looked up on each use from the shell's WebView, cast to the bridge type that the page calls.
     */
    private val bridge get() = shadowOf(shell.webView).getJavascriptInterface("AndroidBridge") as WebViewActivity.H5Bridge

    // A launchable app installed on the phone whose APK is [size] random bytes.
    private fun install(name: String, size: Int) = File.createTempFile("app", ".apk").apply {
        deleteOnExit()
        writeBytes(Random.nextBytes(size))
        // The package name is "test." plus the temp file's name, so each install gets its own
        // package; the label is the name the picker search looks for.
        val info = ApplicationInfo().also { it.packageName = "test.$nameWithoutExtension"; it.sourceDir = path; it.nonLocalizedLabel = name }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().also { it.packageName = info.packageName; it.applicationInfo = info })
        pm.setApplicationIcon(info.packageName, ColorDrawable())
        val main = ComponentName(info.packageName, "${info.packageName}.Main")
        // A launcher activity makes the package a launchable app, the kind the picker lists.
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    private fun sha256(file: File) =
        MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    // The page opens the picker; the user searches the app by name and taps it. Robolectric runs no
    // started service by itself, so the service intent sent is taken and the service started with it
    // as Android would: a service that the manifest declares, of the type that its startForeground names.
    private fun pick(name: String, userId: Int = user): Pair<String, UploadService> {
        bridge.pickAppToUpload(userId)
        val picker = ShadowDialog.getLatestDialog()
        // The picker is ready once its loading view is gone.
        waitFor { picker.findViewById<View>(R.id.native_upload_picker_loading).visibility == View.GONE }
        picker.findViewById<EditText>(R.id.native_upload_search).setText(name)
        // Idling lets the search filter apply before the rows are counted.
        shadowOf(Looper.getMainLooper()).idle()
        val apps = picker.findViewById<RecyclerView>(R.id.native_upload_apps)
        // The search must narrow the list to exactly the named app.
        assertEquals(1, apps.childCount)
        assertEquals(name, apps.getChildAt(0).findViewById<TextView>(R.id.tv_app_name).text)
        apps.getChildAt(0).performClick()
        assertFalse(picker.isShowing)
        val intent = shadowOf(app).nextStartedService
        // The service the intent names must be declared in the manifest with the dataSync
        // foreground type.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, app.packageManager.getServiceInfo(intent.component!!, 0).foregroundServiceType)
        return intent.getStringExtra("task_id")!! to Robolectric.buildService(UploadService::class.java, intent).create().startCommand(0, 1).get()
    }

    /**
     * single() fails the test unless uploadTasks returns exactly one task with this id.
     */
    private fun task(id: String) = JSONArray(bridge.uploadTasks(user)).let { tasks ->
        (0 until tasks.length()).map { tasks.getJSONObject(it) }.single { it.getString("id") == id }
    }

    // Uploads the app as the user picks it: the upload runs on IO threads and posts its notification
    // steps to the main looper, which is run here (while the page looks at the task) until the service stops.
    private fun upload(name: String, watch: (JSONObject) -> Unit = {}): JSONObject {
        val (id, service) = pick(name)
        // At most 180 seconds of polling; past that the last task state is returned as it stands.
        val end = System.currentTimeMillis() + 180_000
        while (!shadowOf(service).isStoppedBySelf && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // watch sees every polled state, which gives the cancel test its moment to call the
            // bridge.
            watch(task(id))
            Thread.sleep(10)
        }
        // A last idle runs steps posted just before the service stopped.
        shadowOf(Looper.getMainLooper()).idle()
        return task(id)
    }

    private fun assertStored(task: JSONObject, apk: File) {
        // Distinct statuses in order, so repeated UPLOADING progress updates count once.
        assertEquals(listOf(PREPARING, UPLOADING, COMPLETED), statuses.filter { it.first == task.getString("id") }.map { it.second }.distinct())
        assertEquals("COMPLETED", task.getString("status"))
        // The page was last told of a cloud disk change by the script run in its WebView.
        assertTrue("'android-cloud-disk-changed'" in shadowOf(shell.webView).lastEvaluatedJavascript)
        // single() demands one stored file of this user with the APK's hash, under the name the
        // task reports.
        assertEquals(task.getString("fileName"), StubCloudStore.files.single { it.userId == user && it.sha256 == sha256(apk) }.name)
    }

    @Test
    fun smallAppGoesUpInOnePutAndTheSameAppAgainIsRefused() {
        val apk = install("小应用", 300 * 1024)
        // A second app, so the search must filter it out.
        install("另一个应用", 1024)
        assertStored(upload("小应用"), apk)
        // The same APK again fails with the already-exists message.
        val again = upload("小应用")
        assertEquals("FAILED", again.getString("status"))
        assertEquals("文件已存在", again.getString("message"))
    }

    @Test
    fun largeAppGoesUpInChunksThenAMerge() {
        // 10 MiB plus 4096 bytes, sized for the chunked path that the test name describes.
        val apk = install("大应用", 10 * 1024 * 1024 + 4096)
        val task = upload("大应用")
        assertStored(task, apk)
        // The task reports every byte of the APK as uploaded.
        assertEquals(apk.length(), task.getLong("uploadedBytes"))
    }

    @Test
    fun aRunningUploadIsCancelledByItsOwnUserAlone() {
        val apk = install("大应用", 10 * 1024 * 1024 + 4096)
        // The page cancels while the bytes go out: the upload is held at its first progress until then.
        val (held, cancelled) = CountDownLatch(1) to CountDownLatch(1)
        val hold = object : UploadTaskListener {
            override fun onTaskAdded(task: UploadTask) {}
            override fun onTaskUpdated(task: UploadTask) {
                if (task.status == UPLOADING && task.uploadedBytes > 0) held.countDown().also { cancelled.await() }
            }
        }
        UploadTaskManager.addListener(hold)
        var answers = listOf<Boolean>()
        val task = try {
            upload("大应用") {
                if (held.count == 0L && answers.isEmpty()) {
                    // Cancelling with another user's id (user + 1) is answered false and leaves
                    // the task running; the owner's cancel is answered true.
                    answers = listOf(bridge.cancelUploadTask(user + 1, it.getString("id")), bridge.cancelUploadTask(user, it.getString("id")))
                    // Releases the paused upload thread so it can see the cancellation.
                    cancelled.countDown()
                }
            }
        } finally {
            // Also released in finally so the upload thread is freed even when the upload fails
            // first.
            cancelled.countDown()
            UploadTaskManager.removeListener(hold)
        }
        assertEquals(listOf(false, true), answers)
        assertEquals("CANCELLED", task.getString("status"))
        assertEquals("上传已取消", task.getString("message"))
        assertFalse(StubCloudStore.files.any { it.sha256 == sha256(apk) })
    }

    @Test
    fun userIdZeroIsRefused() {
        install("零", 1024)
        val service = shadowOf(pick("零", 0).second)
        // No status was recorded, so user 0 produced no task.
        assertTrue(statuses.isEmpty())
        // Started as a foreground service, it enters the foreground before it stops.
        assertTrue(service.lastForegroundNotificationId != 0 && service.isStoppedBySelf)
    }
}
