/*
 * Turns touch and key input on a SurfaceView into JSON messages sent through WebSocketManager, and
 * keeps client-side stream statistics: round-trip latency, frame rate and codec names. Touch
 * points are tracked per pointer id, scaled from view pixels to the remote resolution, clamped,
 * and then serialized. The real size from updateResolution or updateH264Resolution is preferred
 * over the device size, and touches are dropped until one of them is positive. Latency runs as a
 * self-rescheduling main-looper task started by startLatencyMeasurement, and its replies must be
 * passed back through handleLatencyResponse. getCurrentFps only changes if onNewFrame is called
 * for each frame, and release stops the latency loop and forgets tracked pointers.
 */
package com.ld.sqysj.manager

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.SparseArray
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import com.ld.sqysj.network.WebSocketManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * 触摸事件处理器
 * 负责处理多点触控和坐标转换
 */
class TouchEventHandler(
    private val surfaceView: SurfaceView,
    private val webSocketManager: WebSocketManager,
    private val onUserActivity: () -> Unit
) {
    
    /**
     * The three action constants are the codes written into touch messages; their values 0, 1 and
     * 2 equal MotionEvent's ACTION_DOWN, ACTION_UP and ACTION_MOVE.
     */
    companion object {
        private const val TAG = "TouchEventHandler"
        
        // 触摸事件类型
        private const val ACTION_DOWN = 0
        private const val ACTION_UP = 1
        private const val ACTION_MOVE = 2
    }
    
    // 设备分辨率
    private var deviceWidth = 0
    /**
     * Both stay 0 until updateResolution runs, and while the real size is also 0,
     * processPointerEvent discards every touch.
     */
    private var deviceHeight = 0
    
    // 触摸点管理
    private val activePointers = SparseArray<Pair<Float, Float>>()
    
    // 性能监控相关
    private var lastLatencyRequestTime = 0L
    /**
     * Last round-trip time in milliseconds set by handleLatencyResponse; it stays 0 until the
     * first reply is handled.
     */
    private var currentLatency = 0
    private var onLatencyUpdated: ((Int) -> Unit)? = null
    private var latencyMeasurementHandler: Handler? = null
    /**
     * Delay between one latency probe and the next, used by the runnable posted in
     * startLatencyMeasurement.
     */
    private val LATENCY_MEASUREMENT_INTERVAL = 1000L // 1秒测量一次延迟
    
    // FPS监控相关
    private var frameCount = 0
    /**
     * A value of 0 marks that no frame has been seen yet, and onNewFrame uses it to start a new
     * counting window.
     */
    private var lastFrameTime = 0L
    private var currentFps = 0f
    private var fpsUpdateHandler: Handler? = null
    private val FPS_UPDATE_INTERVAL = 1000L // 每秒更新一次FPS
    
    // 解码器信息相关
    private var currentDecoderName = "Unknown"
    private var currentEncoderName = "Unknown"
    /**
     * When positive, these override deviceWidth/deviceHeight both for coordinate scaling and for
     * the resolution array sent with each touch.
     */
    private var realWidth = 0
    private var realHeight = 0
    
    /**
     * 设置设备分辨率
     */
    fun updateResolution(width: Int, height: Int, realW: Int = 0, realH: Int = 0) {
        // Calling with only width and height resets realW/realH to 0, which discards any size set
        // earlier by updateH264Resolution, so the device size is used again.
        deviceWidth = width
        deviceHeight = height
        realWidth = realW
        realHeight = realH
        Log.d(TAG, "更新分辨率: 设备=${width}x${height}, 真实=${realW}x${realH}")
    }
    
    /**
     * 更新H264模式的分辨率
     */
    fun updateH264Resolution(width: Int, height: Int) {
        // Only the real size changes here; the device size is kept as the fallback for when this
        // is set back to 0.
        realWidth = width
        realHeight = height
        Log.d(TAG, "更新H264分辨率: ${width}x${height}")
    }
    
    /**
     * 处理触摸事件
     */
    fun handleTouchEvent(event: MotionEvent): Boolean {
        // actionMasked strips the pointer-index bits so POINTER_DOWN/POINTER_UP can be matched,
        // and actionIndex names the pointer that changed; for MOVE the index is 0 and the loop
        // reads every pointer instead.
        val action = event.actionMasked
        val actionIndex = event.actionIndex
        val pointerId = event.getPointerId(actionIndex)

        when (action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // 按下事件
                val x = event.getX(actionIndex)
                val y = event.getY(actionIndex)
                // The stored position is what a later UP or CANCEL reports, because those branches
                // never read coordinates from their own event.
                activePointers.put(pointerId, Pair(x, y))
                
                processPointerEvent(pointerId, x, y, ACTION_DOWN, event.getPressure(actionIndex))
                return true
            }
            
            MotionEvent.ACTION_MOVE -> {
                // 移动事件
                for (i in 0 until event.pointerCount) {
                    val id = event.getPointerId(i)
                    val x = event.getX(i)
                    val y = event.getY(i)
                    
                    // 更新触摸点位置
                    activePointers.put(id, Pair(x, y))
                    
                    processPointerEvent(id, x, y, ACTION_MOVE, event.getPressure(i))
                }
                return true
            }
            
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                // 抬起事件
                val pointer = activePointers.get(pointerId, Pair(0f, 0f))
                processPointerEvent(pointerId, pointer.first, pointer.second, ACTION_UP, 0f)
                
                // 移除触摸点
                activePointers.remove(pointerId)
                return true
            }
            
            MotionEvent.ACTION_CANCEL -> {
                // 触摸取消，发送所有触摸点的UP事件
                for (i in 0 until activePointers.size()) {
                    val id = activePointers.keyAt(i)
                    val pointer = activePointers.valueAt(i)
                    processPointerEvent(id, pointer.first, pointer.second, ACTION_UP, 0f)
                }
                
                // 清空触摸点
                activePointers.clear()
                return true
            }
        }
        
        // Other actions such as hover still return true, so the view consumes them without sending
        // anything.
        return true
    }
    
    /**
     * 处理单个触摸点事件
     */
    private fun processPointerEvent(id: Int, x: Float, y: Float, action: Int, pressure: Float) {
        try {
            // Width and height are 0 before layout; returning here avoids dividing by zero and
            // also skips onUserActivity.
            if (surfaceView.width <= 0 || surfaceView.height <= 0) {
                Log.w(TAG, "无效的surfaceView尺寸: ${surfaceView.width}x${surfaceView.height}")
                return
            }
            
            // 计算设备坐标
            // 优先使用真实分辨率，否则使用设备分辨率
            var targetWidth = if (realWidth > 0) realWidth else deviceWidth
            var targetHeight = if (realHeight > 0) realHeight else deviceHeight
            
            // 确保分辨率不为0，避免除零错误
            if (targetWidth <= 0 || targetHeight <= 0) {
                Log.w(TAG, "无效的目标设备分辨率: ${targetWidth}x${targetHeight}")
                return
            }
            
            // Scaling is done in Float and then truncated, e.g. view width 1080, target 720, x =
            // 540.0 gives 540 * 720 / 1080 = 360.
            val deviceX = (x * targetWidth / surfaceView.width).toInt()
            val deviceY = (y * targetHeight / surfaceView.height).toInt()
            
            // 确保坐标在有效范围内
            val clampedX = deviceX.coerceIn(0, targetWidth - 1)
            val clampedY = deviceY.coerceIn(0, targetHeight - 1)
            
            // 发送触摸事件
            sendTouchEvent(clampedX, clampedY, action, id, pressure)
            
            // 触发用户活动回调
            onUserActivity()
            
        } catch (e: Exception) {
            Log.e(TAG, "处理触摸坐标转换失败", e)
        }
    }
    
    /**
     * 发送触摸事件到服务器
     */
    private fun sendTouchEvent(x: Int, y: Int, action: Int, id: Int, pressure: Float) {
        try {
            // 获取设备分辨率
            val resolutionWidth = if (realWidth > 0) realWidth else deviceWidth
            val resolutionHeight = if (realHeight > 0) realHeight else deviceHeight
            
            val json = JSONObject().apply {
                put("msg_type", 2)
                put("action", action)
                put("x", x)
                put("y", y)
                put("touch_id", id)
                put("pressure", 1.0)  // 固定压力为1
                put("resolution", JSONArray().apply {
                    put(resolutionWidth)
                    put(resolutionHeight)
                })
            }
            
            // The Boolean that sendMessage returns is ignored, so a failed send is not reported to
            // the caller.
            webSocketManager.sendMessage(json.toString())

            
        } catch (e: Exception) {
            Log.e(TAG, "发送触摸事件失败", e)
        }
    }
    
    /**
     * 发送按键事件
     */
    fun sendKeyEvent(keyCode: Int) {
        try {
            // DOWN is sent right away and UP follows 100 ms later on the main looper through a new
            // Handler, so neither stopLatencyMeasurement nor release cancels an UP that is still
            // pending.
            val json = JSONObject().apply {
                put("msg_type", 0)
                put("keycode", keyCode)
                put("action", KeyEvent.ACTION_DOWN)
            }
            
            // 发送按键按下事件
            webSocketManager.sendMessage(json.toString())
            Log.d(TAG, "发送按键DOWN事件: keyCode=$keyCode")
            
            // 短暂延迟后发送抬起事件
            Handler(Looper.getMainLooper()).postDelayed({
                val upJson = JSONObject().apply {
                    put("msg_type", 0)  // 使用相同的消息类型
                    put("keycode", keyCode)
                    put("action", KeyEvent.ACTION_UP)
                }
                webSocketManager.sendMessage(upJson.toString())
                Log.d(TAG, "发送按键UP事件: keyCode=$keyCode")
            }, 100) // 延迟100ms
            
            // 触发用户活动回调
            onUserActivity()
        } catch (e: Exception) {
            Log.e(TAG, "发送按键事件失败", e)
        }
    }
    
    /**
     * 获取远程剪贴板内容
     */
    fun getRemoteClipboardContent() {
        try {
            val json = JSONObject().apply {
                // This only sends the request; nothing in this class receives or stores the
                // clipboard text that comes back.
                put("msg_type", 8)  // 获取剪贴板内容请求
            }
            webSocketManager.sendMessage(json.toString())
            Log.d(TAG, "已发送获取剪贴板内容请求")
        } catch (e: Exception) {
            Log.e(TAG, "发送获取剪贴板请求失败", e)
        }
    }
    
    /**
     * 设置远程剪贴板内容
     */
    fun setRemoteClipboardContent(text: String, shouldPaste: Boolean = true) {
        try {
            val json = JSONObject().apply {
                put("msg_type", 9)  // 设置剪贴板内容请求
                put("text", text)
                put("paste", shouldPaste)  // 是否设置后自动执行粘贴
            }
            webSocketManager.sendMessage(json.toString())
            // Only the first 50 characters of the text are logged, with "..." added when it is
            // longer.
            Log.d(TAG, "已发送设置剪贴板内容请求: ${text.take(50)}${if (text.length > 50) "..." else ""} (shouldPaste=$shouldPaste)")
        } catch (e: Exception) {
            Log.e(TAG, "发送设置剪贴板请求失败", e)
        }
    }
    
    /**
     * 发送用户活动信号
     */
    fun sendUserActiveSignal() {
        try {
            val json = JSONObject().apply {
                // The signal is sent first and onUserActivity runs afterwards; if building or
                // sending throws, the callback is skipped.
                put("msg_type", 401)  // 用户活动信号
            }
            webSocketManager.sendMessage(json.toString())
            onUserActivity()
            Log.d(TAG, "发送用户活动信号")
        } catch (e: Exception) {
            Log.e(TAG, "发送用户活动信号失败", e)
        }
    }
    
    /**
     * 发送画质切换消息
     */
    fun sendQualityChangeMessage(fps: Int, bitRate: Int, maxSize: Int) {
        try {
            val json = JSONObject().apply {
                // The size field takes maxSize as given; the log reads bitRate as kbps, and no
                // unit conversion happens here.
                put("msg_type", 999)  // 画质切换消息
                put("fps", fps)
                put("bits", bitRate)
                put("size", maxSize)
            }
            
            Log.d(TAG, "发送画质切换消息: $json")
            webSocketManager.sendMessage(json.toString())
            Log.d(TAG, "画质切换消息已发送: FPS=$fps, 码率=${bitRate}kbps, 最大边=$maxSize")
        } catch (e: Exception) {
            Log.e(TAG, "发送画质切换消息失败", e)
        }
    }
    
    /**
     * 设置延迟更新回调
     */
    fun setLatencyUpdateCallback(callback: (Int) -> Unit) {
        onLatencyUpdated = callback
    }
    
    /**
     * 开始延迟测量
     */
    fun startLatencyMeasurement() {
        // Stopping first means repeated calls never leave two probe loops running on separate
        // handlers.
        stopLatencyMeasurement()
        latencyMeasurementHandler = Handler(Looper.getMainLooper())
        // The first probe runs immediately; each run then reposts itself through the field, so
        // once stop sets it to null a run already in progress schedules nothing further.
        latencyMeasurementHandler?.post(object : Runnable {
            override fun run() {
                measureLatency()
                // 每秒测量一次
                latencyMeasurementHandler?.postDelayed(this, LATENCY_MEASUREMENT_INTERVAL)
            }
        })
        Log.d(TAG, "开始延迟测量")
    }
    
    /**
     * 停止延迟测量
     */
    fun stopLatencyMeasurement() {
        // A null token removes every pending callback and message on this handler, including the
        // next probe.
        latencyMeasurementHandler?.removeCallbacksAndMessages(null)
        latencyMeasurementHandler = null
        Log.d(TAG, "停止延迟测量")
    }
    
    /**
     * 测量延迟
     */
    private fun measureLatency() {
        // When the socket is disconnected, lastLatencyRequestTime keeps its previous value, and a
        // late reply is measured against that older time.
        try {
            // 检查WebSocket连接状态
            if (!webSocketManager.isConnected) {
                Log.w(TAG, "WebSocket未连接，跳过延迟测量")
                return
            }
            
            // 记录当前请求时间
            lastLatencyRequestTime = System.currentTimeMillis()
            
            // 发送延迟测量请求
            val json = JSONObject().apply {
                put("msg_type", 1001)  // 延迟测量类型
                put("timestamp", lastLatencyRequestTime)  // 客户端请求时间戳
            }
            
            // The timestamp is recorded even if the send fails, so a reply that arrives later is
            // still timed from this attempt.
            val success = webSocketManager.sendMessage(json.toString())
            if (success) {
                Log.d(TAG, "发送延迟测量请求: timestamp=$lastLatencyRequestTime")
            } else {
                Log.w(TAG, "延迟测量请求发送失败")
            }
        } catch (e: Exception) {
            Log.e(TAG, "测量延迟失败", e)
        }
    }
    
    /**
     * 处理服务器延迟测量响应
     * 接收服务器返回的 timestamp，计算往返延迟
     */
    fun handleLatencyResponse(serverTimestamp: Long): Int? {
        try {
            // Only the latest request time is kept, e.g. request at 10000 and reply at 10045 gives
            // 45 ms; a reply to an older probe that arrives after a newer request has been sent is
            // timed from the newer one.
            if (lastLatencyRequestTime > 0) {
                // 计算往返时间（RTT）
                val roundTripTime = System.currentTimeMillis() - lastLatencyRequestTime
                
                // 以往返时间作为延迟
                currentLatency = roundTripTime.toInt()
                
                // 通知回调更新延迟显示
                onLatencyUpdated?.invoke(currentLatency)
                // serverTimestamp does not affect the result; it appears only in this log line,
                // multiplied by 1000.
                Log.d(TAG, "延迟测量: ${currentLatency}ms (发送时间: $lastLatencyRequestTime, 服务器时间: ${serverTimestamp * 1000}, 往返时间: ${roundTripTime}ms)")
                return currentLatency
            } else {
                Log.w(TAG, "没有找到对应的延迟请求时间")
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理延迟测量响应失败", e)
        }
        return null
    }
    
    /**
     * 设置解码器名称
     */
    fun setDecoderName(name: String) {
        currentDecoderName = name
        Log.d(TAG, "解码器名称更新: $name")
    }
    
    /**
     * 设置编码器名称
     */
    fun setEncoderName(name: String) {
        currentEncoderName = name
        Log.d(TAG, "编码器名称更新: $name")
    }
    
    /**
     * 获取当前FPS
     */
    fun getCurrentFps(): Float {
        return currentFps
    }
    
    /**
     * 获取当前解码器名称
     */
    fun getCurrentDecoderName(): String {
        return currentDecoderName
    }
    
    /**
     * 获取当前编码器名称
     */
    fun getCurrentEncoderName(): String {
        return currentEncoderName
    }
    
    /**
     * 处理新帧（更新FPS统计）
     */
    fun onNewFrame() {
        val currentTime = System.currentTimeMillis()
        
        // The first frame only sets the baseline with a count of 1; no rate is computed until at
        // least one second has passed.
        if (lastFrameTime == 0L) {
            lastFrameTime = currentTime
            frameCount = 1
            return
        }
        
        frameCount++
        val timeDiff = currentTime - lastFrameTime
        
        // The rate is frames divided by elapsed time, e.g. 30 frames over 1200 ms gives 25.0; if
        // frames stop arriving, currentFps keeps its last value.
        if (timeDiff >= FPS_UPDATE_INTERVAL) {
            currentFps = (frameCount * 1000.0f) / timeDiff
            frameCount = 0
            lastFrameTime = currentTime
            Log.d(TAG, "FPS更新: $currentFps")
        }
    }
    
    /**
     * 获取当前延迟
     */
    fun getCurrentLatency(): Int {
        return currentLatency
    }
    
    /**
     * 发送重连请求
     * 按照协议格式发送 msg_type: 1002
     */
    fun sendReconnectRequest() {
        try {
            val json = JSONObject().apply {
                // The message has only a type and no payload; whether the server reconnects is
                // decided outside this class.
                put("msg_type", 1002)  // 重连请求类型
            }
            webSocketManager.sendMessage(json.toString())
            Log.d(TAG, "发送重连请求")
        } catch (e: Exception) {
            Log.e(TAG, "发送重连请求失败", e)
        }
    }
    
    /**
     * 释放资源
     */
    fun release() {
        try {
            // Tracked pointers are dropped without sending UP for them, and a key UP already
            // posted by sendKeyEvent still fires after release.
            Log.d(TAG, "开始释放触摸处理器资源")
            
            // 停止延迟测量
            stopLatencyMeasurement()
            
            // 清空活动指针
            activePointers.clear()
            
            Log.d(TAG, "触摸处理器资源释放完成")
        } catch (e: Exception) {
            Log.e(TAG, "释放触摸处理器资源时出现异常", e)
        }
    }
}
