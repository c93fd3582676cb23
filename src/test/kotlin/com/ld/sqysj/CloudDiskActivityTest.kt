/*
 * Runs the native cloud disk screens (CloudDiskActivity, FilePushSelectActivity,
 * ScrcpyCloudDiskActivity, LocalFilesActivity) under Robolectric, with stored files in
 * StubCloudStore and pushes recorded in StubCloudFiles. Each test instance creates its own user
 * with two devices in StubStore, and before each test it logs in as that user and grants install
 * permissions. An upload goes through the app's own path: a button starts the system picker,
 * pick() returns a file URI as its result, the activity starts UploadService, and serve() builds
 * that service from the intent and calls onStartCommand. Task rows (rv_tasks) and file rows
 * (rv_files) are then read from the RecyclerViews after idling the main looper.
 */
package com.ld.sqysj

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.ld.sqysj.manager.UploadStatus
import com.ld.sqysj.manager.UploadTask
import com.ld.sqysj.manager.UploadTaskListener
import com.ld.sqysj.manager.UploadTaskManager
import com.ld.sqysj.service.UploadService
import com.ld.sqysj.stub.StubCloudFiles
import com.ld.sqysj.stub.StubCloudStore
import com.ld.sqysj.stub.StubStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class CloudDiskActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    // A user of its own with two cloud phones, so that no other test sees its files and pushes.
    private val user = StubStore.User(StubStore.newId(), "139%08d".format(Random.nextInt(100_000_000))).also { StubStore.users += it }
    /**
     * Devices 0 and 1 belong to this user and are added to StubStore.devices; the StubStore.time
     * argument is one day in milliseconds.
     */
    private val devices = (1..2).map {
        StubStore.Device(StubStore.newId(), user.id, "云手机$it", StubStore.time(86_400_000L), 1, "12").also { d -> StubStore.devices += d }
    }

    @Before
    fun setUp() {
        logIn(user)
        grantInstallPermissions()
    }

    /**
     * A temp file of [size] random bytes, removed when the JVM exits; random content means two
     * files made here do not share bytes.
     */
    private fun file(suffix: String, size: Int = 2048) =
        File.createTempFile("file", suffix).apply { deleteOnExit(); writeBytes(Random.nextBytes(size)) }

    /**
     * A 64-byte file put into StubCloudStore under this user directly, so list and push tests need
     * no upload first.
     */
    private fun stored(name: String) = StubCloudStore.StoredFile(StubStore.newId(), user.id, name, Random.nextBytes(64))
        .also { StubCloudStore.files += it }

    // ProfileActivity and the device list open the cloud disk with a plain intent.
    private fun openDisk() = Robolectric.buildActivity(CloudDiskActivity::class.java, Intent(app, CloudDiskActivity::class.java)).setup().get()

    // The device list's sheet opens one device's cloud disk.
    private fun openDeviceDisk(userId: String): ScrcpyCloudDiskActivity {
        // A bare Activity is the caller, so the only intent under test is the one built by
        // ScrcpyCloudDiskActivity.startActivity.
        val list = Robolectric.buildActivity(Activity::class.java).setup().get()
        ScrcpyCloudDiskActivity.startActivity(list, userId, "${devices[0].id}")
        return follow(list, ScrcpyCloudDiskActivity::class.java)
    }

    private fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        // Fails the test if the next started screen is not [type]; the intent is consumed either
        // way.
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun rows(activity: Activity, list: Int): List<View> {
        // Idles the main looper first so adapter changes posted by the activity are laid out. Only
        // attached child views are returned, not every item of the adapter.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val view = activity.findViewById<RecyclerView>(list)
        return (0 until view.childCount).map { view.getChildAt(it) }
    }

    /**
     * A missing view gives "", so matching a row that lacks the view is false rather than a crash.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)?.text?.toString().orEmpty()

    private fun waitForRow(activity: Activity, list: Int, match: (View) -> Boolean): View {
        var found: View? = null
        // The predicate stores the matching row, so the row found on the last pass is the one
        // returned.
        waitFor { rows(activity, list).firstOrNull(match).also { found = it } != null }
        return found!!
    }

    private fun fileRow(activity: Activity, id: Int, name: String) = waitForRow(activity, R.id.rv_files) { it.text(id) == name }

    private fun taskRow(disk: Activity, name: String, status: String) =
        waitForRow(disk, R.id.rv_tasks) { it.text(R.id.tv_task_name) == name && status in it.text(R.id.tv_task_status) }

    /**
     * The cast fails the test if the latest dialog is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    // Answers the system file picker with [file].
    private fun pick(activity: Activity, file: File) {
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // Delivers RESULT_OK with the file's URI as data, as a picker would return it to the
        // requesting activity.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    // Robolectric runs no started service by itself: each upload intent sent (after the check) is
    // handed to the service as Android would.
    private fun serve(): UploadService {
        waitFor { shadowOf(app).peekNextStartedService() != null }
        val intent = shadowOf(app).nextStartedService
        // startCommand(0, 1) passes flags 0 and start id 1; the built service is returned so tests
        // can check whether it stopped itself.
        return Robolectric.buildService(UploadService::class.java, intent).create().startCommand(0, 1).get()
    }

    @Test
    fun uploadsALocalImageAndAnInstalledApp() {
        val apk = file(".apk", 300 * 1024)
        // The installed package's sourceDir points at the temp APK, so the app list can offer it
        // and its bytes can be read for upload.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.notes"
            versionName = "2.1"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.example.notes"
                sourceDir = apk.path
                nonLocalizedLabel = "笔记"
            }
        })
        val image = file(".png")
        val disk = openDisk()

        disk.findViewById<View>(R.id.btn_upload_file).performClick()
        pick(disk, image)
        serve()
        taskRow(disk, image.name, "上传完成")

        disk.findViewById<View>(R.id.btn_upload_app).performClick()
        // Waits until the app chooser dialog has an adapter, that is, until its list has been
        // filled.
        waitFor { ShadowDialog.getLatestDialog().let { it is AlertDialog && it.listView?.adapter != null } }
        val list = dialog().listView
        @Suppress("UNCHECKED_CAST") val apps = list.adapter as ArrayAdapter<CloudDiskActivity.AppInfo>
        // single() fails the test unless exactly one app in the list carries the label.
        list.performItemClick(null, (0 until apps.count).single { apps.getItem(it)!!.name == "笔记" }, 0)
        serve()
        // An app goes up under its label plus ".apk".
        taskRow(disk, "笔记.apk", "上传完成")

        // The list of the tab shown (apps) is read again when an upload completes.
        fileRow(disk, R.id.tv_file_name, "笔记.apk")
    }

    @Test
    fun theSameFileAgainIsRefused() {
        val image = file(".png")
        // A stored file with the same name and bytes exists before the pick.
        StubCloudStore.files += StubCloudStore.StoredFile(StubStore.newId(), user.id, image.name, image.readBytes())
        val disk = openDisk()
        disk.findViewById<View>(R.id.btn_upload_file).performClick()
        pick(disk, image)
        toasted("文件已存在")
        // The refusal happens before any upload service is started.
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun aRunningUploadIsCancelled() {
        val doc = file(".txt", 256 * 1024)
        val disk = openDisk()
        // The user's press comes while the bytes go out: the upload is held at its first progress until then.
        val (held, pressed) = CountDownLatch(1) to CountDownLatch(1)
        lateinit var service: UploadService
        val hold = object : UploadTaskListener {
            override fun onTaskAdded(task: UploadTask) {}
            override fun onTaskUpdated(task: UploadTask) {
                // Blocks the upload thread inside the listener once bytes are counted: held lets
                // the test go on, and the thread waits on pressed until the finally block releases
                // it.
                if (task.status == UploadStatus.UPLOADING && task.uploadedBytes > 0) held.countDown().also { pressed.await() }
            }
        }
        UploadTaskManager.addListener(hold)
        try {
            disk.findViewById<View>(R.id.btn_upload_file).performClick()
            pick(disk, doc)
            service = serve()
            // held at zero means the upload is paused partway through its bytes.
            waitFor { held.count == 0L }
            // The only task row's action reads cancel while the upload runs.
            rows(disk, R.id.rv_tasks).single().findViewById<TextView>(R.id.btn_task_action).also { assertEquals("取消", it.text) }.performClick()
        } finally {
            // Released in finally so the upload thread does not stay blocked when an assertion
            // above fails.
            pressed.countDown()
            UploadTaskManager.removeListener(hold)
        }
        // The cancelled service stops itself.
        waitFor { shadowOf(service).isStoppedBySelf }
        // After cancellation the action turns to retry.
        assertEquals("重试", taskRow(disk, doc.name, "上传已取消").text(R.id.btn_task_action))
        // A cancelled upload leaves nothing stored for the user.
        assertFalse(StubCloudStore.files.any { it.userId == user.id })
    }

    @Test
    fun aFailedUploadIsRetried() {
        val doc = file(".pdf")
        val bytes = doc.readBytes()
        val disk = openDisk()
        disk.findViewById<View>(R.id.btn_upload_file).performClick()
        pick(disk, doc)
        // Checked, then gone before the upload reads it (e.g. moved away).
        waitFor { shadowOf(app).peekNextStartedService() != null }
        // Deleted after the service intent is sent but before the service runs, so the first
        // attempt fails.
        doc.delete()
        serve()
        // The failed row is found by its retry action rather than by status text.
        val failed = waitForRow(disk, R.id.rv_tasks) { it.text(R.id.btn_task_action) == "重试" }
        // The bytes are written back so the retry can read the file.
        doc.writeBytes(bytes)
        failed.findViewById<View>(R.id.btn_task_action).performClick()
        serve()
        taskRow(disk, doc.name, "上传完成")
        // Exactly one stored copy: the failed attempt stored nothing and the retry stored one.
        assertEquals(1, StubCloudStore.files.count { it.userId == user.id && it.name == doc.name })
    }

    @Test
    fun aTabListsItsFilesAlone() {
        stored("a.apk"); stored("c.docx")
        val disk = openDisk()
        // The document tab lists c.docx and leaves out a.apk.
        disk.findViewById<View>(R.id.tab_doc).performClick()
        waitFor { rows(disk, R.id.rv_files).map { it.text(R.id.tv_file_name) } == listOf("c.docx") }
    }

    @Test
    fun aFileIsPushedToTwoDevicesChosenOnThePushScreen() {
        val image = stored("photo.png")
        val group = StubStore.Group(StubStore.newId(), user.id, "组").also { StubStore.groups += it }
        // Device 1 joins the group, so the group tab has a device to list.
        devices[1].groupId = group.id
        val disk = openDisk()
        disk.findViewById<View>(R.id.tab_image).performClick()
        fileRow(disk, R.id.tv_file_name, "photo.png").findViewById<View>(R.id.btn_push_devices).performClick()
        val push = follow(disk, FilePushSelectActivity::class.java)
        // Both devices are listed on the first tab.
        waitFor { rows(push, R.id.recycler_view).size == 2 }
        // The group's tab lists nothing until its devices come, and they come too late for 全部.
        val tabs = push.findViewById<TabLayout>(R.id.tab_layout)
        holding("group_id=${group.id}&") {
            tabs.getTabAt(1)!!.select()
            assertEquals(0, rows(push, R.id.recycler_view).size)
            assertEquals("已选中 0/0 台设备", push.findViewById<TextView>(R.id.tv_selected_count).text)
            tabs.getTabAt(0)!!.select()
        }
        // After the block both devices are listed again on the first tab.
        assertEquals(2, rows(push, R.id.recycler_view).size)
        val confirm = push.findViewById<View>(R.id.btn_confirm)
        // Confirm stays disabled until at least one device is selected.
        assertFalse(confirm.isEnabled)
        // Clicking each row selects it.
        rows(push, R.id.recycler_view).forEach { it.performClick() }
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        toasted("推送成功，后台正在安装到2台设备，请耐心等待")
        // Each device received the image's id once.
        devices.forEach { assertEquals(listOf(image.id), StubCloudFiles.pushed[it.id]) }
        assertTrue(push.isFinishing)
    }

    @Test
    fun anAppIsInstalledOnOneDevice() {
        val apk = stored("game.apk")
        val disk = openDisk()
        val row = fileRow(disk, R.id.tv_file_name, "game.apk")
        // An APK row offers install to a device instead of a plain push.
        row.findViewById<TextView>(R.id.btn_push_device).also { assertEquals("安装到设备", it.text) }.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Item 1 of the device chooser is the second device, so only devices[1] gets the push.
        dialog().listView.performItemClick(null, 1, 0)
        toasted("推送成功，后台正在安装到1台设备，请耐心等待")
        assertEquals(listOf(apk.id), StubCloudFiles.pushed[devices[1].id])
        assertNull(StubCloudFiles.pushed[devices[0].id])
    }

    @Test
    fun aPathWithoutUploadIsRefused() {
        val file = stored("note.txt")
        val intent = Intent(app, FilePushSelectActivity::class.java).putExtra("file_id", file.id)
            .putExtra("file_name", file.name).putExtra("file_path", "http://127.0.0.1/files/note.txt")
        val push = Robolectric.buildActivity(FilePushSelectActivity::class.java, intent).setup().get()
        waitFor { rows(push, R.id.recycler_view).size == 2 }
        rows(push, R.id.recycler_view)[0].performClick()
        push.findViewById<View>(R.id.btn_confirm).performClick()
        assertEquals("无法解析文件路径", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theDeviceCloudDiskInstallsPushesAndUploads() {
        val apk = stored("tool.apk")
        val image = stored("shot.png")
        // The user id is passed as a string; userIdZeroIsRefused passes "0" the same way.
        val disk = openDeviceDisk("${user.id}")

        fileRow(disk, R.id.tv_app_name, "tool.apk").findViewById<View>(R.id.btn_install).performClick()
        // Each action asks for confirmation, and the positive button carries it out.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toasted("应用安装成功！")

        disk.findViewById<View>(R.id.tab_image).performClick()
        fileRow(disk, R.id.tv_image_name, "shot.png").findViewById<View>(R.id.btn_download).performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toasted("文件推送成功！")
        // openDeviceDisk opened devices[0], which received the APK and then the image, in that
        // order.
        assertEquals(listOf(apk.id, image.id), StubCloudFiles.pushed[devices[0].id])

        // The device disk's upload goes through LocalFilesActivity and its own picker.
        disk.findViewById<View>(R.id.btn_upload).performClick()
        val local = follow(disk, LocalFilesActivity::class.java)
        local.findViewById<View>(R.id.btn_pick_file).performClick()
        val doc = file(".txt")
        pick(local, doc)
        waitFor { shadowOf(app).peekNextStartedService() != null }
        // The service intent names the picked file in its "file_name" extra.
        assertEquals(doc.name, shadowOf(app).nextStartedService.getStringExtra("file_name"))
    }

    @Test
    fun theDeviceCloudDiskShowsTheFilesOfTheTabPickedAlone() {
        stored("tool.apk"); stored("shot.png")
        val disk = openDeviceDisk("${user.id}")
        fileRow(disk, R.id.tv_app_name, "tool.apk")
        // Inside the block the image tab shows no rows, and switching back to the app tab shows
        // tool.apk again.
        holding("type=img") {
            disk.findViewById<View>(R.id.tab_image).performClick()
            assertEquals(0, rows(disk, R.id.rv_files).size)
            disk.findViewById<View>(R.id.tab_app).performClick()
            fileRow(disk, R.id.tv_app_name, "tool.apk")
        }
        // Once the block ends, the app tab still lists only tool.apk: the image tab's answer does
        // not land in the list of the tab now shown.
        assertEquals(listOf("tool.apk"), rows(disk, R.id.rv_files).map { it.text(R.id.tv_app_name) })
    }

    @Test
    fun userIdZeroIsRefused() {
        openDeviceDisk("0")
        // A user id of 0 is refused with a toast.
        assertEquals("用户ID无效", ShadowToast.getTextOfLatestToast())
    }
}
