/*
 * Connects Flutter to Android's MediaCodec H.264 decoder, and uses a second channel to launch a
 * separate native activity. An initialize call stores the SPS, PPS and size, asks a throwaway
 * codec for the real resolution and drops any earlier codec and texture. It then creates a Flutter
 * texture, wraps it in a Surface, configures a decoder to render into it and replies with the
 * texture id and final size. Each decode call queues one NAL unit onto a single worker thread,
 * which feeds the codec and renders whatever output is ready. Dispose and onDestroy tear the chain
 * down, and releaseResources and decodeFrame share the activity's lock because the main thread and
 * the worker both touch the codec.
 */
package com.ld.sqysj

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.util.Log
import android.view.Surface
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class MainActivity: FlutterActivity() {
    /**
     * Channel names must match the names the Dart side opens: the first carries initialize, decode
     * and dispose, and the second carries launchNativeScrcpy.
     */
    private val CHANNEL = "h264_decoder"
    private val SCRCPY_CHANNEL = "scrcpy_native"
    private var mediaCodec: MediaCodec? = null
    private var surface: Surface? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var textureEntry: TextureRegistry.SurfaceTextureEntry? = null
    
    /**
     * Parameter sets from the stream, stored by initialize and fed as csd-0 and csd-1 to both the
     * probing codec and the real decoder.
     */
    private var sps: ByteArray? = null
    private var pps: ByteArray? = null
    /**
     * Size used for the texture buffers and the decoder format; initialize overwrites it from its
     * arguments, and again from the SPS when the probe succeeds.
     */
    private var width = 336
    private var height = 720
    /**
     * These only drive logging, of the first output and of every 300th input frame, and both are
     * reset on each successful initialize.
     */
    private var isFirstFrame = true
    private var frameCount = 0
    /**
     * One core and one maximum thread with an unbounded queue, so decode tasks never run in
     * parallel and none are rejected while the pool is live; dispose swaps it for a fresh one.
     */
    private var threadPool = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
    
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "initialize" -> {
                        try {
                            // A missing width or height falls back to 336x720, which the SPS probe
                            // below may then replace.
                            width = call.argument<Int>("width") ?: 336
                            height = call.argument<Int>("height") ?: 720
                            sps = call.argument<ByteArray>("sps")
                            pps = call.argument<ByteArray>("pps")
                            
                            // Both parameter sets are required because every format built later
                            // unwraps them with !!.
                            if (sps == null || pps == null) {
                                result.error("INVALID_ARGUMENT", "SPS或PPS为空", null)
                                return@setMethodCallHandler
                            }

                            // 从SPS解析实际分辨率
                            parseResolutionFromSps()
                            
                            // Releasing first gives a repeated initialize a fresh codec, surface
                            // and texture instead of keeping the previous ones alive.
                            releaseResources()
                            
                            // The texture is created after the SPS probe so its buffer size uses
                            // the parsed resolution. initializeDecoder replies on success and
                            // rethrows on failure, so the catch below answers only once.
                            createSurfaceTexture(flutterEngine)
                            initializeDecoder(result)
                        } catch (e: Exception) {
                            Log.e("H264Decoder", "初始化失败", e)
                            result.error("INIT_ERROR", e.message, null)
                        }
                    }
                    "decode" -> {
                        // The single worker thread runs decode calls one at a time in arrival
                        // order, so the codec is never fed from two threads. Flutter takes a reply
                        // on the main thread only, so each one is sent from there.
                        threadPool.execute {
                            try {
                                val frameData = call.argument<ByteArray>("frameData")
                                if (frameData == null) {
                                    runOnUiThread { result.error("INVALID_ARGUMENT", "帧数据为空", null) }
                                    return@execute
                                }

                                // The codec is read when the task runs, not when it was queued, so
                                // a task that runs after a dispose finds null and replies
                                // NOT_INITIALIZED.
                                val codec = mediaCodec
                                if (codec == null) {
                                    runOnUiThread { result.error("NOT_INITIALIZED", "解码器未初始化", null) }
                                    return@execute
                                }
                                decodeFrame(frameData, codec)
                                runOnUiThread { result.success(true) }
                            } catch (e: Exception) {
                                Log.e("H264Decoder", "解码失败", e)
                                runOnUiThread { result.error("DECODE_ERROR", e.message, null) }
                            }
                        }
                    }
                    "dispose" -> {
                        try {
                            Log.d("H264Decoder", "开始释放解码器资源...")
                            releaseResources()
                            // The pool is replaced so that decode calls after a later initialize
                            // have a live executor, since a shut-down pool rejects new tasks.
                            resetThreadPool()
                            result.success(null)
                        } catch (e: Exception) {
                            Log.e("H264Decoder", "释放失败", e)
                            result.error("DISPOSE_ERROR", e.message, null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }

        // The second channel only checks its arguments and starts ScrcpyActivityRefactored; it
        // shares no state with the decoder.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            SCRCPY_CHANNEL
        ).setMethodCallHandler { call, result ->
            if (call.method == "launchNativeScrcpy") {
                try {
                    val wsUrl = call.argument<String>("wsUrl")
                    var width = call.argument<Int>("width") ?: 0
                    var height = call.argument<Int>("height") ?: 0
                    if (wsUrl.isNullOrEmpty()) {
                        result.error("INVALID_PARAMS", "无效的WebSocket URL", null)
                        return@setMethodCallHandler
                    }
                    // Zero, negative or missing sizes are replaced before launch, so 0x1280
                    // becomes 720x1280.
                    if (width <= 0 || height <= 0) {
                        Log.d("ScrcpyNative", "使用默认尺寸 720x1280 替代 ${width}x${height}")
                        width = 720
                        height = 1280
                    }
                    val deviceName = call.argument<String>("deviceName") ?: "云手机"
                    // The bitrate list is empty and the user, phone and identify ids are fixed
                    // strings; only the URL, size and device name come from Dart.
                    ScrcpyActivityRefactored.startActivity(
                        context = this,
                        wsUrl = wsUrl,
                        width = width,
                        height = height,
                        bitrateConfigList = arrayListOf(),
                        userId = "default_user",
                        phoneId = "default_phone",
                        phoneIdentify = "default_identify",
                        nickName = deviceName
                    )
                    // Success means only that startActivity returned.
                    result.success(true)
                } catch (e: Exception) {
                    Log.e("ScrcpyNative", "启动失败", e)
                    result.error("LAUNCH_ERROR", e.message, null)
                }
            } else {
                result.notImplemented()
            }
        }
    }

    // Dart may not call dispose before the activity goes, so the worker and the decoder are released here.
    override fun onDestroy() {
        threadPool.shutdownNow()
        releaseResources()
        super.onDestroy()
    }
    
    /**
     * Configures an AVC decoder with no surface, using the stored SPS and PPS, and reads its
     * output format; when that reports a positive size that differs from the stored one, width and
     * height take it. Any exception, including a codec that cannot be created, is logged and the
     * stored size is kept. The probe codec is never started and is released in every case.
     */
    private fun parseResolutionFromSps() {
        try {
            val mediaFormat = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC,
                width,
                height
            )
            
            mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(sps!!))
            mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(pps!!))
            
            val tempCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            try {
                tempCodec.configure(mediaFormat, null, null, 0)
                
                val outputFormat = tempCodec.outputFormat
                if (outputFormat.containsKey(MediaFormat.KEY_WIDTH) && 
                    outputFormat.containsKey(MediaFormat.KEY_HEIGHT)) {
                    
                    val actualWidth = outputFormat.getInteger(MediaFormat.KEY_WIDTH)
                    val actualHeight = outputFormat.getInteger(MediaFormat.KEY_HEIGHT)
                    
                    // Example: Dart sent 336x720 and the probe reports 720x1280, so the fields
                    // become 720 and 1280; a reported 0 or an equal size changes nothing.
                    if (actualWidth > 0 && actualHeight > 0 && 
                        (actualWidth != width || actualHeight != height)) {
                        Log.d("H264Decoder", "从SPS解析到的分辨率: ${actualWidth}x${actualHeight}，覆盖传入的: ${width}x${height}")
                        width = actualWidth
                        height = actualHeight
                    }
                }
            } finally {
                tempCodec.release()
            }
            
        } catch (e: Exception) {
            Log.w("H264Decoder", "从SPS解析分辨率失败，使用传入参数: ${width}x${height}", e)
        }
    }
    
    // Synchronized with decodeFrame, so the codec is not stopped and released under a running decode.
    @Synchronized
    private fun releaseResources() {
        try {
            // The codec is stopped and released before the surface it renders into. A codec in an
            // error state throws on stop, so stop has its own catch and the releases still run.
            runCatching { mediaCodec?.stop() }.onFailure { Log.w("H264Decoder", "停止解码器失败", it) }
            // Setting each field to null after its release makes a second call, such as dispose
            // followed by onDestroy, do nothing.
            mediaCodec?.release()
            mediaCodec = null
            
            surface?.release()
            surface = null
            
            surfaceTexture?.release()
            surfaceTexture = null
            
            textureEntry?.release()
            textureEntry = null
        } catch (e: Exception) {
            Log.e("H264Decoder", "释放资源时出错", e)
        }
    }
    
    /**
     * Registers a texture with the Flutter renderer and puts a Surface on it for the decoder to
     * draw into; initializeDecoder returns the texture's id to Dart.
     */
    private fun createSurfaceTexture(flutterEngine: FlutterEngine) {
        textureEntry = flutterEngine.renderer.createSurfaceTexture()
        surfaceTexture = textureEntry?.surfaceTexture()?.apply {
            // The default buffer size sets the size of the images the SurfaceTexture produces, so
            // it is kept equal to the decoder size.
            setDefaultBufferSize(width, height)
        }
        surface = Surface(surfaceTexture)
    }
    
    /**
     * Builds the AVC format from the stored size and parameter sets, asking for surface output, a
     * 60 fps hint, low latency and allowed frame drops. The maximum input size is width*height
     * bytes, for example 336*720 = 241920 for the defaults.
     */
    private fun createDecoderFormat(): MediaFormat {
        try {
            // 首先尝试使用原始分辨率
            return MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC,
                width,
                height
            ).apply {
                setByteBuffer("csd-0", ByteBuffer.wrap(sps!!))
                setByteBuffer("csd-1", ByteBuffer.wrap(pps!!))
                
                // 输出到Surface
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                
                // 设置最大输入缓冲区大小
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height)
                
                // 对于高帧率视频
                setInteger(MediaFormat.KEY_FRAME_RATE, 60)
                
                // 设置低延迟模式
                setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                
                // 设置帧丢弃容错
                setInteger(MediaFormat.KEY_ALLOW_FRAME_DROP, 1)
            }
        } catch (e: Exception) {
            // The fallback rounds each side up to a multiple of 16 with (n + 15) / 16 * 16: 1080
            // gives 1095 / 16 = 68, times 16 is 1088, while 720 stays 720. Only this format uses
            // the rounded size; the width and height fields and the texture keep the unrounded
            // values.
            Log.e("H264Decoder", "创建格式失败，尝试使用16的倍数分辨率", e)
            
            // 如果失败，尝试使用16的倍数分辨率
            val adjustedWidth = (width + 15) / 16 * 16
            val adjustedHeight = (height + 15) / 16 * 16
            
            Log.d("H264Decoder", "调整分辨率: ${width}x${height} -> ${adjustedWidth}x${adjustedHeight}")
            
            return MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC,
                adjustedWidth,
                adjustedHeight
            ).apply {
                setByteBuffer("csd-0", ByteBuffer.wrap(sps!!))
                setByteBuffer("csd-1", ByteBuffer.wrap(pps!!))
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, adjustedWidth * adjustedHeight)
                setInteger(MediaFormat.KEY_FRAME_RATE, 60)
                setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                setInteger(MediaFormat.KEY_ALLOW_FRAME_DROP, 1)
            }
        }
    }
    
    /**
     * Needs the surface from createSurfaceTexture, so it must run after it. On success it replies
     * to Dart; on failure it frees everything, the new texture included, and rethrows for the
     * caller to reply.
     */
    private fun initializeDecoder(result: MethodChannel.Result) {
        try {
            val format = createDecoderFormat()
            
            mediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
                // Passing the surface sends decoded frames to the Flutter texture instead of to
                // output buffers the app reads.
                configure(format, surface, null, 0)
                start()
            }
            
            // The counters restart for each decoder, so the first-output log fires again after
            // every initialize.
            frameCount = 0
            isFirstFrame = true
            
            Log.d("H264Decoder", "解码器初始化成功，配置：$format")
            
            // Dart gets the final size, which may differ from what it sent if the SPS probe
            // changed it.
            result.success(mapOf(
                "textureId" to textureEntry?.id(),
                "width" to width,
                "height" to height
            ))
            
        } catch (e: Exception) {
            Log.e("H264Decoder", "配置解码器失败", e)
            releaseResources()
            throw e
        }
    }
    
    /**
     * Feeds one frame to the codec and renders any ready output. The start code is taken as 4
     * bytes only for 00 00 00 01 and as 3 otherwise, and the byte after it gives the NAL type. The
     * method shares the activity lock with releaseResources, so a dispose waits for a running
     * decode. A frame too short to hold that byte, or too large for the input buffer, throws, and
     * the decode handler reports it as DECODE_ERROR.
     */
    @Synchronized
    private fun decodeFrame(frameData: ByteArray, mediaCodec: MediaCodec) {
        // 检查NAL类型
        val startOffset = if (frameData.size >= 4 && frameData[0].toInt() == 0 && frameData[1].toInt() == 0 && frameData[2].toInt() == 0 && frameData[3].toInt() == 1) 4 else 3
        // The low five bits of the header byte are the NAL type: 0x65 gives 5, an IDR slice, and
        // 0x67 gives 7, an SPS.
        val nalType = frameData[startOffset].toInt() and 0x1F
        frameCount++
        
        // 输出调试信息
        if (isFirstFrame || frameCount % 300 == 0) {
            Log.d("H264Decoder", "处理第 $frameCount 帧, NAL类型: $nalType")
        }
        
        // 处理输入缓冲区
        val inputBufferIndex = mediaCodec.dequeueInputBuffer(5000)
        if (inputBufferIndex >= 0) {
            val inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex)
            if (inputBuffer != null) {
                inputBuffer.clear()
                // The whole array, start code included, is copied in, and queueInputBuffer below
                // is given its full length.
                inputBuffer.put(frameData)
                
                // 设置帧标志
                val flags = when (nalType) {
                    // NAL type 5 is marked as a key frame, SPS (7) and PPS (8) as codec config,
                    // and every other type gets no flag.
                    5 -> {
                        Log.d("H264Decoder", "收到关键帧，帧计数: $frameCount")
                        MediaCodec.BUFFER_FLAG_KEY_FRAME
                    }
                    7, 8 -> MediaCodec.BUFFER_FLAG_CODEC_CONFIG
                    else -> 0
                }
                
                // The presentation time is System.nanoTime converted to microseconds at queue
                // time, not a timestamp from the stream.
                mediaCodec.queueInputBuffer(
                    inputBufferIndex,
                    0,
                    frameData.size,
                    System.nanoTime() / 1000,
                    flags
                )
            }
        }
        
        // 处理输出缓冲区
        val bufferInfo = MediaCodec.BufferInfo()
        // The first dequeue waits up to 5 ms so a frame queued just above has time to come out;
        // later ones use 0 and take only what is already ready.
        var outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 5000)
        
        // Negative results, such as try-again-later or format-changed, end the loop, so only real
        // buffer indices are released.
        while (outputBufferIndex >= 0) {
            // 在第一次输出时记录
            if (isFirstFrame) {
                Log.d("H264Decoder", "第一帧输出完成，总处理帧数: $frameCount")
                isFirstFrame = false
            }
            
            // Releasing with render set to true sends the frame to the surface and so to the
            // Flutter texture.
            mediaCodec.releaseOutputBuffer(outputBufferIndex, true)
            outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0)
        }
    }
    
    /**
     * Lets running and queued tasks finish for up to one second, then calls shutdownNow, which
     * interrupts the worker and drops any tasks still queued, and installs a new single-thread
     * pool either way. It is called from dispose on the main thread, so this wait can block the
     * main thread for up to a second.
     */
    private fun resetThreadPool() {
        try {
            // 先尝试关闭现有线程池
            threadPool.shutdown()
            
            // 等待任务完成
            if (!threadPool.awaitTermination(1, TimeUnit.SECONDS)) {
                // 如果超时，强制关闭
                threadPool.shutdownNow()
            }
        } catch (e: Exception) {
            Log.e("H264Decoder", "关闭线程池失败", e)
            threadPool.shutdownNow()
        }
        
        // 创建新的线程池
        threadPool = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
        Log.d("H264Decoder", "线程池已重置")
    }
}
