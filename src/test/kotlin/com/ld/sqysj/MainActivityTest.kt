/*
 * Calls MainActivity's Flutter method channels through DartSide.call, whose answers are checked as
 * text: a result's string form, "error", code and message, or "not implemented". decoder() targets
 * the h264_decoder channel and launch() the scrcpy_native one. The decoder has to be initialized
 * with SPS and PPS before decode, and dispose ends it.
 */
package com.ld.sqysj

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// MainActivity's channels, called as the Dart side does (DartSide.call).
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Each test gets its own instance of the class, and so a freshly set up activity and engine.
     */
    private val engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine

    private fun decoder(method: String, args: Map<String, Any?> = mapOf()) = DartSide.call(engine, "h264_decoder", method, args)
    private fun launch(args: Map<String, Any?>) = DartSide.call(engine, "scrcpy_native", "launchNativeScrcpy", args)

    @Test
    fun decoderDecodesFramesOntoATextureUntilDisposed() {
        val format = mapOf("width" to 720, "height" to 1280, "sps" to DartSide.SPS, "pps" to DartSide.PPS)
        // initialize answers with texture id 1 and the size it was given.
        assertEquals("{textureId=1, width=720, height=1280}", decoder("initialize", format))
        assertEquals("true", decoder("decode", mapOf("frameData" to DartSide.IDR)))
        assertEquals("true", decoder("decode", mapOf("frameData" to DartSide.P)))
        // dispose answers with a null result.
        assertEquals("null", decoder("dispose"))
    }

    @Test
    fun launchOpensTheStreamingScreenOnTheUrlAtTheDefaultSize() {
        val url = "ws://127.0.0.1:1/ws/pad000001"
        // A width of 0 with a height of 600 still starts at the 720 by 1280 checked below.
        assertEquals("true", launch(mapOf("wsUrl" to url, "width" to 0, "height" to 600)))
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ScrcpyActivityRefactored::class.java.name, started.component!!.className)
        assertEquals(url, started.getStringExtra("extra_ws_url"))
        assertEquals(720 to 1280, started.getIntExtra("extra_width", 0) to started.getIntExtra("extra_height", 0))
        // Without a nickname in the call, 云手机 is passed on.
        assertEquals("云手机", started.getStringExtra("extra_nick_name"))
    }

    @Test
    fun channelsRefuseCallsOutOfOrderOrWithoutTheirData() {
        // decode before initialize is refused with NOT_INITIALIZED.
        assertEquals("error NOT_INITIALIZED 解码器未初始化", decoder("decode", mapOf("frameData" to DartSide.IDR)))
        // initialize without sps is refused.
        assertEquals("error INVALID_ARGUMENT SPS或PPS为空", decoder("initialize", mapOf("pps" to DartSide.PPS)))
        // flush has no handler on this channel.
        assertEquals("not implemented", decoder("flush"))
        // An empty URL is refused and nothing is started.
        assertEquals("error INVALID_PARAMS 无效的WebSocket URL", launch(mapOf("wsUrl" to "")))
    }
}
