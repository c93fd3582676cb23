package com.ld.sqysj

import android.os.Looper
import com.ld.sqysj.stub.StubDeviceHost
import com.ld.sqysj.stub.StubServer
import com.ld.sqysj.stub.StubStore
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CompletableFuture

/**
 * Plays the Dart side of MainActivity (the Flutter version's screen): starts it, lets it configure
 * the stand-in engine, calls its channels `h264_decoder` and `scrcpy_native` with the arguments
 * that Dart sends, and prints each answer and the activity that a call starts. Run by the README.
 */
@RunWith(RobolectricTestRunner::class)
class DartSide {
    @Test
    fun start() {
        StubServer.origin
        val engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine
        val stream = "ws://${StubDeviceHost.address}/ws/${StubStore.devices.first().phoneIdentify}"
        val decoder = "h264_decoder"
        listOf(
            Triple(decoder, "decode", mapOf("frameData" to IDR)),
            Triple(decoder, "initialize", mapOf("width" to 720, "height" to 1280, "sps" to SPS, "pps" to PPS)),
            Triple(decoder, "decode", mapOf("frameData" to IDR)),
            Triple(decoder, "decode", mapOf("frameData" to P)),
            Triple(decoder, "dispose", mapOf()),
            Triple(decoder, "initialize", mapOf("pps" to PPS)),
            Triple(decoder, "flush", mapOf()),
            Triple("scrcpy_native", "launchNativeScrcpy", mapOf("wsUrl" to "")),
            Triple("scrcpy_native", "launchNativeScrcpy", mapOf("wsUrl" to stream, "width" to 0, "height" to 0, "deviceName" to "云手机1")),
        ).forEach { (channel, method, args) ->
            val shown = args.mapValues { (_, v) -> if (v is ByteArray) v.joinToString(" ") { "%02x".format(it) } else v }
            println("$channel.$method $shown -> ${call(engine, channel, method, args)}")
        }
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.run {
            println("== ${component!!.shortClassName} on ${getStringExtra("extra_ws_url")}, " +
                "${getIntExtra("extra_width", 0)}x${getIntExtra("extra_height", 0)}, ${getStringExtra("extra_nick_name")}")
        }
    }

    companion object {
        // Annex-B NAL units as the stream sends them: an SPS of a 720x1280 baseline stream, its PPS, an IDR and a P slice.
        val SPS = bytes("00 00 00 01 67 42 00 1f da 02 d0 28 64")
        val PPS = bytes("00 00 00 01 68 ce 3c 80")
        val IDR = bytes("00 00 00 01 65 88 84 00 33 ff")
        val P = bytes("00 00 00 01 41 9a 02 04")

        private fun bytes(hex: String) = hex.split(" ").map { it.toInt(16).toByte() }.toByteArray()

        /**
         * Calls [method] on [channel] as Dart does and waits for the answer: its value, `error CODE message` or `not implemented`.
         * As in Flutter's engine, an answer counts only on the main thread, whose looper runs while it waits.
         */
        fun call(engine: FlutterEngine, channel: String, method: String, args: Map<String, Any?>): String {
            val answer = CompletableFuture<String>()
            fun reply(text: String) = answer.complete(if (Looper.myLooper() == Looper.getMainLooper()) text else "refused: off the main thread")
            engine.dartExecutor.binaryMessenger.handlers.getValue(channel).onMethodCall(MethodCall(method, args), object : MethodChannel.Result {
                override fun success(result: Any?) { reply("$result") }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply("error $errorCode $errorMessage") }
                override fun notImplemented() { reply("not implemented") }
            })
            val end = System.currentTimeMillis() + 10_000
            while (!answer.isDone && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(1)
            }
            return answer.getNow("no answer")
        }
    }
}
