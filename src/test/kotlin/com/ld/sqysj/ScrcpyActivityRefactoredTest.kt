/*
 * Robolectric tests of the streaming screen against StubDeviceHost and StubStream: the first frame
 * and orientation, latency, touches, keys and paste, route and device switching, the expiry
 * countdown, a remote close and back presses. The screen is Compose, and with the Choreographer
 * paused nothing draws by itself, so frame() applies snapshot changes, advances the main looper 20
 * ms and draws every Compose root. Controls are found by the text of merged semantics nodes and
 * clicked through their OnClick action. Every screen opened goes into opened and is torn down
 * after the test. StubStream keeps connections and messages across tests, so tests clear them or
 * count from an offset.
 */
package com.ld.sqysj

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import com.google.gson.Gson
import com.ld.sqysj.decoder.H264Decoder
import com.ld.sqysj.network.WebSocketManager
import com.ld.sqysj.network.model.BitrateConfig
import com.ld.sqysj.network.model.DeviceInfo
import com.ld.sqysj.stub.StubDeviceHost
import com.ld.sqysj.stub.StubDevices
import com.ld.sqysj.stub.StubStore
import com.ld.sqysj.stub.StubStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy
import java.net.URLEncoder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

@RunWith(RobolectricTestRunner::class)
class ScrcpyActivityRefactoredTest {
    // Frames come when the clock reaches them rather than whenever asked for: the open route menu
    // asks for one each frame.
    init { ShadowChoreographer.setPaused(true) }

    private val app = RuntimeEnvironment.getApplication()
    private val host = StubDeviceHost.address
    private val phones = StubStore.devicesOf(StubStore.demo.id)
    // Stands where the device list is: the activity that starts the stream.
    private val deviceList by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    /**
     * Every screen opened, torn down by close after each test.
     */
    private val opened = mutableListOf<ActivityController<ScrcpyActivityRefactored>>()

    // Compose's main dispatcher outlives the test: what it has queued must run before the looper is reset.
    @After
    fun close() {
        // Each screen goes through pause, stop and destroy, in that order.
        opened.forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    // A device as the backend stand-in hands it to the device list, read as Retrofit's Gson reads it.
    private fun info(device: StubStore.Device): DeviceInfo =
        Gson().run { fromJson(toJsonTree(StubDevices.deviceJson(device)), DeviceInfo::class.java) }

    // The demo account's group 工作机 as its tab lists it, newest first: the expired 云手机4, 云手机2, 云手机1.
    private val group by lazy { phones.filter { it.groupId == phones[0].groupId }.reversed().map(::info) }

    // Opens the stream as the device list does, then the SurfaceView's surface comes up.
    private fun open(devices: List<DeviceInfo>, index: Int = 0): ScrcpyActivityRefactored {
        val device = devices[index]
        // Audio on and max_size 1080, URL-encoded into the config query.
        val config = URLEncoder.encode("""{"audio":true,"max_size":1080}""", "UTF-8")
        // startActivity only records an intent on deviceList; the screen is built from that
        // intent, with the device at index current and the whole list kept for switching.
        ScrcpyActivityRefactored.startActivity(
            deviceList, "ws://$host/ws/${device.phone_identify}?config=$config", 720, 1280,
            arrayListOf(BitrateConfig(1, "高清", 1080, 2_000_000, 128_000, 30)), "${device.user_id}",
            "${device.phone_id}", device.phone_identify, device.nick_name, "", ArrayList(devices), device.id
        )
        val controller = Robolectric.buildActivity(ScrcpyActivityRefactored::class.java, shadowOf(deviceList).nextStartedActivity).setup()
        opened += controller
        // The SurfaceView appears once Compose has composed, which only frames drive.
        waitUntil("the screen") { find(controller.get().window.decorView) != null }
        // Robolectric gives the SurfaceView no real surface, so a proxy SurfaceHolder answers
        // every call with one on a SurfaceTexture, and each registered callback is told it was
        // created.
        val surface = Surface(SurfaceTexture(0))
        val holder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, _, _ -> surface }
        shadowOf(surfaceView(controller.get())).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder as SurfaceHolder) }
        return controller.get()
    }

    /**
     * Depth-first, the first SurfaceView in the tree, or null.
     */
    private fun find(view: View): SurfaceView? =
        view as? SurfaceView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }

    private fun surfaceView(activity: Activity) = find(activity.window.decorView)!!

    /**
     * A 1×1 bitmap that only gives draw calls somewhere to go.
     */
    private val canvas = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))

    // Compose hears of state written outside it and lays out when it draws; here neither runs by
    // itself, so the test does both, as compose tests do.
    private fun frame() {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        WindowManagerGlobal.getInstance().windowViews.flatMap { roots(it) }.forEach { it.view.draw(canvas) }
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        // Up to 1000 rounds, each a 20 ms virtual frame plus a 10 ms real sleep for other threads;
        // failing lists every text on screen.
        repeat(1000) {
            frame()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("waited for $what; on screen: ${texts()}")
    }

    // The Compose nodes of every window: the screen, its menus and dialogs.
    private fun roots(view: View): List<ViewRootForTest> =
        if (view is ViewRootForTest) listOf(view) else (view as? ViewGroup)?.children?.flatMap { roots(it) }?.toList().orEmpty()

    /**
     * Merged nodes, so a button's label is found on the clickable node itself.
     */
    private fun nodes(): List<SemanticsNode> = WindowManagerGlobal.getInstance().windowViews.flatMap { roots(it) }
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    private fun texts() = nodes().flatMap { it.texts() }

    private fun click(label: Regex) {
        // The label must match the whole text; with no match, first throws.
        val node = nodes().first { node -> SemanticsActions.OnClick in node.config && node.texts().any { label.matches(it) } }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        // Ten frames let an opened menu compose and draw before the next lookup.
        repeat(10) { frame() }
    }

    private fun click(label: String) = click(Regex(Regex.escape(label)))
    /**
     * The menu button reads 菜单 until a latency such as 35ms replaces it, so either matches.
     */
    private val ball = Regex("菜单|\\d+ms")

    // Does [action] and waits for the stream to [target] that it opens (the stand-in's list holds earlier tests' too).
    private fun streamTo(target: String, action: () -> Unit) {
        // Connections already recorded are skipped, so only those after action count; the newest
        // must be target.
        val before = StubStream.connections.size
        action()
        waitUntil(target) { StubStream.connections.drop(before).lastOrNull() == target }
    }

    // A touch [action] at the middle of the stream's view, as a finger gives it.
    private fun touchMiddle(activity: Activity, action: Int) {
        val view = surfaceView(activity)
        // The view's position in its window plus half its size gives its centre in window
        // coordinates.
        val location = IntArray(2).also { view.getLocationInWindow(it) }
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, location[0] + view.width / 2f, location[1] + view.height / 2f, 0))
    }

    /**
     * Messages the phone got with one msg_type, as JSON strings.
     */
    private fun received(device: StubStore.Device, type: Int) =
        StubStream.received[device.phoneIdentify].orEmpty().filter { it["msg_type"].asInt == type }.map { it.toString() }

    @Test
    fun theStreamShowsInTheSizeItsSpsStatesAndTheLatencyAfterWarmUp() {
        val phone = phones[0]
        val activity = open(listOf(info(phone)))
        // The 连接中… placeholder goes with the first frame.
        waitUntil("the first frame") { "连接中…" !in texts() }
        val view = surfaceView(activity)
        assertTrue(view.width < view.height)
        // turn flips the stream's orientation; the finally turns it back so later tests start in
        // portrait.
        StubStream.turn(phone.phoneIdentify)
        try {
            waitUntil("landscape") {
                activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && view.width > view.height
            }
        } finally {
            StubStream.turn(phone.phoneIdentify)
        }
        waitUntil("the latency") { texts().any { Regex("\\d+ms").matches(it) } }
    }

    @Test
    fun touchesKeysAndPasteReachThePhone() {
        val phone = phones[1]
        StubStream.received.remove(phone.phoneIdentify) // what earlier tests sent it
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        // Set before the screen opens; the assertions expect this text at the phone with paste
        // false, ahead of the pasted one.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "本机剪贴板"))
        val activity = open(listOf(info(phone)))
        waitUntil("the first frame") { "连接中…" !in texts() }
        // A tap: down, then up, at the view's centre.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { touchMiddle(activity, it) }
        click(ball)
        listOf("返回", "主页", "多任务").forEach { click(it) }
        clipboard.setPrimaryClip(ClipData.newPlainText("", "粘贴这段"))
        click("粘贴")
        // Six key messages, three buttons each pressed and released, and two clipboard messages.
        waitUntil("the messages") { received(phone, 0).size == 6 && received(phone, 9).size == 2 }
        // The centre of a 608×1080 picture is 304,540: touches are in the stream's resolution, not
        // the view's pixels.
        val touch = """"x":304,"y":540,"touch_id":0,"pressure":1,"resolution":[608,1080]}"""
        assertEquals(listOf("""{"msg_type":2,"action":0,$touch""", """{"msg_type":2,"action":1,$touch"""), received(phone, 2))
        assertEquals(
            listOf(4, 3, 187).flatMap { key -> (0..1).map { """{"msg_type":0,"keycode":$key,"action":$it}""" } },
            received(phone, 0)
        )
        assertEquals(
            listOf("""{"msg_type":9,"text":"本机剪贴板","paste":false}""", """{"msg_type":9,"text":"粘贴这段","paste":true}"""),
            received(phone, 9)
        )
    }

    @Test
    fun anotherRouteReconnectsThereAndIsRememberedAndPreviousSwitchesTheDevice() {
        // The same port through localhost, a second route to the host.
        val there = "localhost:${host.substringAfter(':')}/ws/"
        // Index 2 of group is phones[0], the oldest being last.
        streamTo("$host/ws/${phones[0].phoneIdentify}") { open(group, 2) }
        click(ball)
        // Opens the route menu, which shows the current 电信, and picks 联通, which reconnects through
        // localhost.
        click("电信 ▾")
        streamTo(there + phones[0].phoneIdentify) { click("联通") }
        // Closing this screen and opening the device again reconnects on the route picked before.
        opened.removeAt(0).pause().stop().destroy()
        streamTo(there + phones[0].phoneIdentify) { open(group, 2) }
        click(ball)
        click("切换设备")
        // Previous from index 2 reaches phones[1] on the remembered route.
        streamTo(there + phones[1].phoneIdentify) { click("上一台") }
    }

    @Test
    fun eachSwitchShowsTheNewDevicesPictureAndSendsItTheTouches() {
        val activity = open(group, 2)
        repeat(4) { step ->
            val phone = phones[(step + 1) % 2]
            StubStream.received.remove(phone.phoneIdentify)
            click(ball)
            click("切换设备")
            streamTo("$host/ws/${phone.phoneIdentify}") { click(if (step % 2 == 0) "上一台" else "下一台") }
            waitUntil("the first frame of ${phone.nickName}") { "连接中…" !in texts() }
            touchMiddle(activity, MotionEvent.ACTION_DOWN)
            // The touch must reach the phone just switched to.
            waitUntil("the touch on ${phone.nickName}") { received(phone, 2).isNotEmpty() }
        }
    }

    @Test
    fun anExpiredDeviceShowsTheCountdownDialogThatExits() {
        // Index 1; previous goes to index 0, the expired device.
        val activity = open(group, 1)
        waitUntil("the stream") { "连接中…" !in texts() }
        click(ball)
        click("切换设备")
        click("上一台")
        waitUntil("the dialog") { "退出(5s后自动退出)" in texts() }
        assertTrue("云手机已到期，请续费后继续使用" in texts())
        // The count drops from 5 to 4 while the screen stays open.
        waitUntil("the countdown") { "退出(4s后自动退出)" in texts() }
        assertFalse(activity.isFinishing)
        waitUntil("the exit") { activity.isFinishing }
    }

    @Test
    fun aStreamThatThePhoneClosesIsReportedClosed() {
        // A MockWebServer plays the phone and closes the socket with code 1000 as soon as it
        // opens.
        val phone = MockWebServer()
        phone.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.close(1000, "") }
        }))
        val states = CopyOnWriteArrayList<Boolean>()
        val manager = WebSocketManager()
        // Unconfined runs the state callback on whichever thread reports it, hence the
        // copy-on-write list.
        manager.connectWithFullUrl("ws://${phone.hostName}:${phone.port}/ws/x", H264Decoder(Surface(SurfaceTexture(0))), null,
            CoroutineScope(Dispatchers.Unconfined)) { states += it }
        try {
            // Connected, then disconnected once the close arrives.
            waitUntil("the close") { states == listOf(true, false) }
            assertFalse(manager.isConnected)
        } finally {
            phone.shutdown()
        }
    }

    @Test
    fun oneBackOnlyWarnsAndASecondOneLeaves() {
        val activity = open(listOf(info(phones[0])))
        // The first back only shows a toast.
        activity.onBackPressed()
        assertEquals("再按一次返回键退出投屏", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
