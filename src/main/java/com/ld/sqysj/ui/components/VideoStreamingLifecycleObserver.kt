/*
 * Lifecycle observer for the streaming screen. On start, it reconnects when a surface exists but
 * no stream is active. On destroy, it tears down the stream, the WebSocket callbacks, the touch
 * handler and the surface. It works on the same MutableState holders as the surface callback and
 * the disposer, which clear those states too.
 */
package com.ld.sqysj.ui.components

import android.util.Log
import android.view.Surface
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.ld.sqysj.manager.TouchEventHandler
import com.ld.sqysj.network.WebSocketManager

internal class VideoStreamingLifecycleObserver(
    private val connectToStream: () -> Any?,
    private val resetStreamState: (isManualStop: Boolean) -> Unit,
    private val webSocketManager: WebSocketManager,
    private val surfaceRef: MutableState<Surface?>,
    private val activeStreamKey: MutableState<String?>,
    private val touchEventHandler: MutableState<TouchEventHandler?>
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> {
                Log.d("Lifecycle", "ON_START: Auto-connecting to WebSocket.")
                // Connects only when a surface is ready and no stream key is set, so a return to
                // the foreground with a live stream does not start a second one.
                if (surfaceRef.value != null && activeStreamKey.value == null) {
                    connectToStream()
                }
            }
            Lifecycle.Event.ON_DESTROY -> {
                Log.d("Lifecycle", "ON_DESTROY: 开始清理投屏资源")
                try {
                    resetStreamState(false)
                    webSocketManager.clearCallbacks()
                    touchEventHandler.value?.release()
                    touchEventHandler.value = null
                    surfaceRef.value?.let { surface ->
                        try {
                            surface.release()
                        } catch (e: Exception) {
                            Log.w("Lifecycle", "释放Surface时出现异常", e)
                        }
                    }
                    surfaceRef.value = null
                    activeStreamKey.value = null
                    System.gc()
                    Log.d("Lifecycle", "投屏资源清理完成")
                } catch (e: Exception) {
                    Log.e("Lifecycle", "清理投屏资源时出现异常", e)
                }
            }
            else -> { /* No-op */ }
        }
    }
}
