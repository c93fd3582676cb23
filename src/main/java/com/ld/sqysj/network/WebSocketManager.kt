/*
 * Runs one OkHttp WebSocket stream and routes its traffic: connect or connectWithFullUrl stores
 * the decoders, builds the request and hands off to connectInternal. The listener there sends
 * binary frames to the video or audio decoder and passes JSON text to handleTextMessage, which
 * calls the callbacks registered through the setters. Every listener callback first checks that
 * its socket is still the one in the webSocket field and ignores it otherwise. Connection state
 * changes are posted through the caller's coroutine scope, and isConnected gates sendMessage.
 */
package com.ld.sqysj.network

import android.util.Log
import com.ld.sqysj.AudioDecoder
import com.ld.sqysj.common.AppConstants
import com.ld.sqysj.decoder.H264Decoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * WebSocket连接管理器
 * 负责管理连接、消息收发、将收到的数据分发给解码器、监听服务器主动断开时通知连接状态
 */
class WebSocketManager {
    companion object {
        private const val TAG = "WebSocketManager"
    }

    // 视频解码器
    private var decoder: H264Decoder? = null

    // 音频解码器
    private var audioDecoder: AudioDecoder? = null

    // WebSocket 客户端对象，用于管理连接
    private var webSocket: WebSocket? = null

    // 连接状态标志
    var isConnected = false
        /**
         * Set true only in onOpen's launched coroutine; onClosed, onFailure and disconnect reset
         * it, and sendMessage refuses to send while it is false.
         */
        private set

    // 回调接口
    private var onLatencyResponse: ((Long) -> Unit)? = null
    private var onEncoderInfo: ((String) -> Unit)? = null
    private var onDeviceExpired: ((String) -> Unit)? = null

    /**
     * 开始 WebSocket 连接
     */
    fun connect(
        urlParam: String,
        decoder: H264Decoder,
        audioDecoder: AudioDecoder?,
        scope: CoroutineScope,
        onConnectionStateChanged: (Boolean) -> Unit
    ) {
        // Stored before the socket is opened because the listener reads these fields, not
        // parameters, when frames arrive.
        this.decoder = decoder
        this.audioDecoder = audioDecoder

        // The request URL is whatever AppConstants.server returns for WEBSOCKET_BASE_URL with
        // urlParam appended directly, with no separator added.
        val request = Request.Builder()
            .url(AppConstants.server("${AppConstants.WEBSOCKET_BASE_URL}$urlParam"))
            .build()

        connectInternal(request, scope, onConnectionStateChanged)
    }

    /**
     * 使用完整URL进行WebSocket连接
     */
    fun connectWithFullUrl(
        fullUrl: String,
        decoder: H264Decoder,
        audioDecoder: AudioDecoder?,
        scope: CoroutineScope,
        onConnectionStateChanged: (Boolean) -> Unit
    ) {
        this.decoder = decoder
        this.audioDecoder = audioDecoder

        val request = Request.Builder()
            .url(fullUrl)
            .build()

        connectInternal(request, scope, onConnectionStateChanged)
    }

    private fun connectInternal(
        request: Request,
        coroutineScope: CoroutineScope,
        onConnectionStateChanged: (Boolean) -> Unit
    ) {
        // A new OkHttpClient is created per call, and the field is overwritten without closing any
        // previous socket; that socket's later callbacks then fail the identity checks and are
        // dropped.
        webSocket = OkHttpClient().newWebSocket(request, object : WebSocketListener() {

            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Identity (!==) comparison against the field: a socket replaced by a newer
                // connect, or nulled by disconnect, is treated as stale.
                if (this@WebSocketManager.webSocket !== webSocket) {
                    Log.d(TAG, "onOpen: Ignore stale websocket callback.")
                    return
                }
                // State and the caller's callback are updated on the scope's dispatcher rather
                // than on OkHttp's listener thread.
                coroutineScope.launch {
                    isConnected = true
                    onConnectionStateChanged(true)
                    Log.d(TAG, "onOpen: Connection established.")
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (this@WebSocketManager.webSocket !== webSocket) {
                    Log.d(TAG, "onMessage(text): Ignore stale websocket callback.")
                    return
                }
                Log.d(TAG, "onMessage: Received text message: $text")
                handleTextMessage(text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (this@WebSocketManager.webSocket !== webSocket) {
                    Log.d(TAG, "onMessage(bytes): Ignore stale websocket callback.")
                    return
                }
                val data = bytes.toByteArray()
                // Frames of 4 bytes or fewer skip the start-code test and go to audio, so even a
                // bare 00 00 00 01 is treated as audio.
                if (data.size <= 4) {
                    audioDecoder?.processAudioData(data)
                    return
                }
                // 以 H.264 起始码（00 00 00 01 或 00 00 01）开头的为视频帧，其余为音频数据
                val isVideo = (data.size >= 4 && data[0] == 0.toByte() && data[1] == 0.toByte() 
                    && data[2] == 0.toByte() && data[3] == 1.toByte()) ||
                              (data.size >= 3 && data[0] == 0.toByte() && data[1] == 0.toByte() 
                    && data[2] == 1.toByte())
                // For example, a 6-byte frame 00 00 01 65 88 84 matches the 3-byte start code and
                // goes to onFrame; 01 02 03 04 05 matches neither and goes to audio.
                if (isVideo) {
                    decoder?.onFrame(data)
                } else {
                    audioDecoder?.processAudioData(data)
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                if (this@WebSocketManager.webSocket !== webSocket) {
                    Log.d(TAG, "onClosing: Ignore stale websocket callback.")
                    return
                }
                Log.d(TAG, "onClosing: Peer is closing: $code / $reason")
                // Answering the peer's close lets the close finish, so onClosed reports it.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (this@WebSocketManager.webSocket !== webSocket) {
                    Log.d(TAG, "onClosed: Ignore stale websocket callback.")
                    return
                }
                // Only the video decoder is released here; the decoder field stays set and the
                // audio decoder is left alone, unlike in disconnect.
                coroutineScope.launch {
                    isConnected = false
                    onConnectionStateChanged(false)
                    decoder?.release()
                    Log.d(TAG, "onClosed: Connection confirmed closed.")
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (this@WebSocketManager.webSocket !== webSocket) {
                    Log.d(TAG, "onFailure: Ignore stale websocket callback.")
                    return
                }
                // Handled like onClosed, but the throwable is logged at error level.
                coroutineScope.launch {
                    isConnected = false
                    onConnectionStateChanged(false)
                    decoder?.release()
                    Log.e(TAG, "onFailure: Connection failed.", t)
                }
            }
        })
    }

    /**
     * 断开连接
     */
    fun disconnect() {
        Log.d(TAG, "开始断开WebSocket连接")
        try {
            // Cleared before the cancel, so that the old socket's onFailure/onClosed is taken as stale.
            val oldWebSocket = webSocket
            webSocket = null
            oldWebSocket?.cancel()
            
            // Releases and nulls both decoders, so a later connect must supply new ones.
            // onConnectionStateChanged is not invoked on this path.
            decoder?.release()
            decoder = null
            
            // 清理音频解码器
            audioDecoder?.dispose()
            audioDecoder = null
            
            // Written directly, not through the scope, so it is false as soon as disconnect
            // returns.
            isConnected = false
            Log.d(TAG, "WebSocket连接断开完成")
        } catch (e: Exception) {
            Log.e(TAG, "断开WebSocket连接时出现异常", e)
        }
    }

    /**
     * 清理监听器
     */
    fun clearCallbacks() {
        // Only the message callbacks are cleared; the connection-state callback stays captured by
        // the active listener.
        onLatencyResponse = null
        onEncoderInfo = null
        onDeviceExpired = null
    }

    /**
     * 设置延迟测量响应回调
     */
    fun setLatencyResponseCallback(callback: (Long) -> Unit) {
        onLatencyResponse = callback
    }

    /**
     * 设置编码器信息回调
     */
    fun setEncoderInfoCallback(callback: (String) -> Unit) {
        onEncoderInfo = callback
    }

    /**
     * 设置设备过期回调
     */
    fun setDeviceExpiredCallback(callback: (String) -> Unit) {
        onDeviceExpired = callback
    }

    /**
     * 处理文本消息
     */
    private fun handleTextMessage(text: String) {
        try {
            val jsonObject = JSONObject(text)
            
            // 检查是否为延迟测量响应
            if (jsonObject.has("now") && jsonObject.has("timestamp")) {
                val serverTimestamp = jsonObject.optLong("now", 0)
                if (serverTimestamp > 0) {
                    onLatencyResponse?.invoke(serverTimestamp)
                    Log.d(TAG, "处理延迟测量响应: now=$serverTimestamp")
                }
                return
            }
            
            // 信令消息处理
            when (jsonObject.optInt("msg_type", -1)) {
                200 -> {
                    // 编码器信息
                    val encoderInfo = jsonObject.optString("encoder", "")
                    // An absent or empty "encoder" value produces no callback.
                    if (encoderInfo.isNotEmpty()) {
                        onEncoderInfo?.invoke(encoderInfo)
                        Log.d(TAG, "收到编码器信息: $encoderInfo")
                    }
                }
                401 -> {
                    // 设备过期
                    val message = jsonObject.optString("message", "设备已过期")
                    onDeviceExpired?.invoke(message)
                    Log.d(TAG, "收到设备过期消息: $message")
                }
                // Only logged; no reply is sent to the server.
                1001 -> {
                    // 服务器延迟测试请求 
                    Log.d(TAG, "收到延迟测量请求")
                }
                else -> {
                    Log.d(TAG, "收到未处理的消息类型: ${jsonObject.optInt("msg_type", -1)}")
                }
            }
        } catch (e: Exception) {
            // Catches JSON parse errors for non-JSON text as well as exceptions thrown by the
            // invoked callbacks.
            Log.e(TAG, "处理文本消息失败: $text", e)
        }
    }

    /**
     * 发送消息到服务器
     */
    fun sendMessage(message: String): Boolean {
        // Returns false without sending unless onOpen has marked the socket connected. A true
        // result means OkHttp accepted the message into its send queue, not that the server
        // received it.
        return if (isConnected && webSocket != null) {
            val success = webSocket!!.send(message)
            if (success) {
                Log.d(TAG, "消息发送成功: $message")
            } else {
                Log.e(TAG, "消息发送失败: $message")
            }
            success
        } else {
            Log.w(TAG, "WebSocket未连接，无法发送消息: $message")
            false
        }
    }

}
