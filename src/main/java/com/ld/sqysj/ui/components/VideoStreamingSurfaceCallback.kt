/*
 * Surface callback for the video view. When the surface appears, it stores the surface, builds a
 * touch handler and registers WebSocket callbacks that read the shared handler state. When the
 * surface goes away, it stops the stream and clears that state. The callbacks look up the handler
 * at call time, so they do nothing once it is null.
 */
package com.ld.sqysj.ui.components

import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.runtime.MutableState
import com.ld.sqysj.manager.TouchEventHandler
import com.ld.sqysj.network.WebSocketManager

/**
 * SurfaceHolder.Callback实现类
 */
class VideoStreamingSurfaceCallback(
    private val view: SurfaceView,
    private val webSocketManager: WebSocketManager,
    private val surfaceRef: MutableState<Surface?>,
    private val touchEventHandler: MutableState<TouchEventHandler?>,
    private val isDeviceExpired: MutableState<Boolean>,
    private val deviceExpiredMessage: MutableState<String>,
    private val resetStreamState: (isManualStop: Boolean) -> Unit,
    private val activeStreamKey: MutableState<String?>
) : SurfaceHolder.Callback {
    
    override fun surfaceCreated(holder: SurfaceHolder) {
        Log.d("SurfaceView", "surfaceCreated: Surface is ready.")
        surfaceRef.value = holder.surface
        
        // 初始化触摸事件处理器
        touchEventHandler.value = TouchEventHandler(
            view,
            webSocketManager,
            TouchActivityListener
        )
        
        // 设置WebSocket回调
        webSocketManager.setLatencyResponseCallback(LatencyResponseCallback(touchEventHandler))
        webSocketManager.setEncoderInfoCallback(EncoderInfoCallback(touchEventHandler))
        webSocketManager.setDeviceExpiredCallback(DeviceExpiredCallback(isDeviceExpired, deviceExpiredMessage))
        
        // 设置触摸监听器
        view.setOnTouchListener { _, event ->
            touchEventHandler.value?.handleTouchEvent(event) ?: false
        }
    }
    
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) { 
        Log.d("SurfaceView", "surfaceChanged: format=$format, width=$width, height=$height") 
    }
    
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        Log.d("SurfaceView", "surfaceDestroyed: Disconnecting WebSocket.")
        resetStreamState(false)
        touchEventHandler.value?.release()
        touchEventHandler.value = null
        // Clearing the stream key lets the observer's ON_START check connect again once a new
        // surface is stored.
        activeStreamKey.value = null
        surfaceRef.value = null
    }
}
