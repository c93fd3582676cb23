package com.ld.sqysj

import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Looper
import com.ld.sqysj.manager.UploadStatus
import com.ld.sqysj.manager.UploadStatus.COMPLETED
import com.ld.sqysj.manager.UploadStatus.PREPARING
import com.ld.sqysj.manager.UploadStatus.UPLOADING
import com.ld.sqysj.manager.UploadTask
import com.ld.sqysj.manager.UploadTaskListener
import com.ld.sqysj.manager.UploadTaskManager
import com.ld.sqysj.service.UploadService
import com.ld.sqysj.stub.StubCloudStore
import com.ld.sqysj.stub.StubServer
import com.ld.sqysj.stub.StubStore
import org.junit.After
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
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class UploadTaskManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val user = StubStore.demo.id
    private val events = CopyOnWriteArrayList<Triple<String, UploadStatus, String>>()
    @Volatile private var onUploading: ((UploadTask) -> Unit)? = null
    private val listener = object : UploadTaskListener {
        override fun onTaskAdded(task: UploadTask) = onTaskUpdated(task)
        override fun onTaskUpdated(task: UploadTask) {
            events += Triple(task.id, task.status, task.message)
            if (task.status == UPLOADING && task.uploadedBytes > 0) onUploading?.invoke(task)
        }
    }

    @Before
    fun setUp() {
        StubServer.origin
        // Android grants the normal permissions that the manifest asks for (FOREGROUND_SERVICE_DATA_SYNC) at install.
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*info.requestedPermissions!!)
        UploadTaskManager.addListener(listener)
    }

    @After
    fun tearDown() = UploadTaskManager.removeListener(listener)

    // An installed app's APK (the picker hands on its sourceDir), of random bytes.
    private fun apk(size: Int) = File.createTempFile("app", ".apk").apply {
        deleteOnExit()
        writeBytes(Random.nextBytes(size))
    }

    private fun sha256(file: File) =
        MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    private fun statuses(id: String) = events.filter { it.first == id }.map { it.second }.distinct()

    private fun messages(id: String) = events.filter { it.first == id }.map { it.third }

    // Starts an upload as the bridge does. Robolectric runs no started service by itself, so the
    // service intent that was sent is taken and the service created and started with it, as Android
    // would: a service that the manifest declares, of the type that its startForeground names.
    private fun start(apk: File, userId: Int = user): Pair<String, UploadService> {
        val id = UploadTaskManager.startApkUpload(app, userId, Uri.fromFile(apk), apk.name)
        val intent = shadowOf(app).nextStartedService
        val declared = app.packageManager.getServiceInfo(intent.component!!, 0)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, declared.foregroundServiceType)
        return id to Robolectric.buildService(UploadService::class.java, intent).create().startCommand(0, 1).get()
    }

    // The upload runs on IO threads and posts its notification steps to the main looper, which is
    // run here until the service stops itself after its last upload.
    private fun upload(apk: File): UploadTask {
        val (id, service) = start(apk)
        val end = System.currentTimeMillis() + 60_000
        while (!shadowOf(service).isStoppedBySelf && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return UploadTaskManager.tasksForUser(user).single { it.id == id }
    }

    @Test
    fun smallAppGoesUpInOnePutAndTheSameAppAgainIsRefused() {
        val file = apk(300 * 1024)
        val task = upload(file)
        assertEquals(listOf(PREPARING, UPLOADING, COMPLETED), statuses(task.id))
        assertTrue("上传文件中..." in messages(task.id))
        assertEquals(file.name, StubCloudStore.files.single { it.userId == user && it.sha256 == sha256(file) }.name)
        assertTrue(shadowOf(app).broadcastIntents.any {
            it.action == "com.ld.sqysj.action.H5_CLOUD_DISK_CHANGED" && it.`package` == app.packageName
        })
        assertFalse(UploadTaskManager.cancelTask(user, task.id))

        val again = upload(file)
        assertEquals(UploadStatus.FAILED, again.status)
        assertEquals("文件已存在", again.message)
    }

    @Test
    fun largeAppGoesUpInChunksThenAMerge() {
        val file = apk(10 * 1024 * 1024 + 4096)
        val task = upload(file)
        assertEquals(listOf(PREPARING, UPLOADING, COMPLETED), statuses(task.id))
        assertTrue("正在上传第 2/2 个分片..." in messages(task.id))
        assertEquals(file.name, StubCloudStore.files.single { it.userId == user && it.sha256 == sha256(file) }.name)
    }

    @Test
    fun aRunningUploadIsCancelledByItsOwnUserAlone() {
        val file = apk(10 * 1024 * 1024 + 4096)
        var answers = listOf<Boolean>()
        // The page cancels while the bytes go out (here on the upload's own thread, so that it surely runs).
        onUploading = { task ->
            onUploading = null
            answers = listOf(UploadTaskManager.cancelTask(user + 1, task.id), UploadTaskManager.cancelTask(user, task.id))
        }
        val task = upload(file)
        assertEquals(listOf(false, true), answers)
        assertEquals(UploadStatus.CANCELLED, task.status)
        assertEquals("上传已取消", task.message)
        assertFalse(StubCloudStore.files.any { it.sha256 == sha256(file) })
    }

    @Test
    fun userIdZeroIsRefused() {
        val (_, service) = start(apk(1024), 0)
        assertTrue(events.isEmpty())
        assertNull(shadowOf(service).lastForegroundNotification)
    }
}
