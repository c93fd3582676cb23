/*
 * Cleanup that runs when the hosting DisposableEffect leaves composition. It unregisters the
 * lifecycle observer, stops the stream, detaches the WebSocket callbacks, and releases the touch
 * handler and surface, clearing their shared states.
 */
package com.ld.sqysj.ui.components

import android.util.Log
import android.view.Surface
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.ld.sqysj.manager.TouchEventHandler
import com.ld.sqysj.network.WebSocketManager

// DisposableEffect 释放时清理投屏相关资源
class VideoStreamingDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val resetStreamState: (isManualStop: Boolean) -> Unit,
    private val webSocketManager: WebSocketManager,
    private val touchEventHandler: MutableState<TouchEventHandler?>,
    private val surfaceRef: MutableState<Surface?>,
    private val activeStreamKey: MutableState<String?>
) : DisposableEffectResult {
    override fun dispose() {
        Log.d("VideoStreamingScreen", "onDispose: 开始清理Compose资源")
        try {
            // Removing the observer first means a later lifecycle event cannot run its own cleanup
            // on the states cleared below.
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Passes false, the non-manual stop flag, as the lifecycle and surface paths do.
            resetStreamState(false)
            webSocketManager.clearCallbacks()
            
            touchEventHandler.value?.release()
            touchEventHandler.value = null
            surfaceRef.value?.release()
            surfaceRef.value = null
            activeStreamKey.value = null
            Log.d("VideoStreamingScreen", "Compose资源清理完成")
        } catch (e: Exception) {
            // An exception skips the remaining steps and is only logged, not rethrown.
            Log.e("VideoStreamingScreen", "清理Compose资源时出现异常", e)
        }
    }
}
