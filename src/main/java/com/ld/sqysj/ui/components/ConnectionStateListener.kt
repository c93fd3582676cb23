/*
 * Handles connect and disconnect callbacks for one stream key and writes the results into Compose
 * state shared with the screen. On connect it starts latency measurement and pushes the local
 * clipboard text to the remote side. On disconnect it stops measurement, releases both decoders,
 * resets the readiness flags and clears the active key.
 */
package com.ld.sqysj.ui.components

import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.ld.sqysj.AudioDecoder
import com.ld.sqysj.decoder.H264Decoder
import com.ld.sqysj.manager.TouchEventHandler

internal class ConnectionStateListener(
    private val streamKey: String,
    private val context: Context,
    private val decoderRef: MutableState<H264Decoder?>,
    private val audioDecoderRef: MutableState<AudioDecoder?>,
    private val activeStreamKey: MutableState<String?>,
    private val isConnected: MutableState<Boolean>,
    private val touchEventHandler: MutableState<TouchEventHandler?>,
    private val isVideoReady: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>
) : (Boolean) -> Unit {

    override fun invoke(connected: Boolean) {
        // Callbacks from a connection that is no longer the active stream are dropped
        if (activeStreamKey.value != streamKey) {
            Log.d("VideoStreamingScreen", "Ignore stale connection callback: $streamKey")
            return
        }
        isConnected.value = connected
        if (connected) {
            touchEventHandler.value?.startLatencyMeasurement()
            Log.d("VideoStreamingScreen", "WebSocket连接成功，开始延迟测量")

            try {
                val clipboardManager =
                    context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = clipboardManager.primaryClip
                // Only the first clip item is sent, and items with no text or empty text are
                // skipped.
                if (clip != null && clip.itemCount > 0) {
                    val text = clip.getItemAt(0).text?.toString()
                    if (!text.isNullOrEmpty()) {
                        touchEventHandler.value?.setRemoteClipboardContent(text, false)
                        Log.d("VideoStreamingScreen", "自动同步剪贴板内容: ${text.take(20)}...")
                    }
                }
            } catch (e: Exception) {
                Log.e("VideoStreamingScreen", "自动同步剪贴板失败", e)
            }
        } else {
            touchEventHandler.value?.stopLatencyMeasurement()
            decoderRef.value?.release()
            // Nulling the refs after release keeps the null-safe calls elsewhere from reaching a
            // disposed decoder.
            decoderRef.value = null
            audioDecoderRef.value?.dispose()
            audioDecoderRef.value = null
            isVideoReady.value = false
            // Loading goes back to true so the screen waits for a new first frame, which
            // FirstFrameListener uses to clear it.
            isLoading.value = true
            // With the key cleared, any later callback from this listener, including a repeated
            // disconnect, fails the stale check above.
            activeStreamKey.value = null
            Log.d("VideoStreamingScreen", "WebSocket连接断开，停止延迟测量")
        }
    }
}
