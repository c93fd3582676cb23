/*
 * Wraps one hardware AVC decoder that renders straight to the given Surface. configureCodec must
 * succeed first; until then decode returns false. Each decode queues one unit with a start code
 * and a made-up timestamp, then drains every ready frame to the Surface. release resets the state;
 * it runs before each reconfigure and after a failed one.
 */
package com.ld.sqysj.decoder.codec

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer

/**
 * 管理 H.264 硬件解码器：按 SPS/PPS 配置、送入 NAL 单元、把输出帧渲染到 Surface
 */
class MediaCodecManager(private val surface: Surface) {
    companion object {
        private const val TAG = "MediaCodecManager"
        private const val MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC
        private const val INPUT_TIMEOUT_US = 10_000L
        /**
         * The Annex-B start code, put before the SPS, the PPS and every unit.
         */
        private val START_CODE = byteArrayOf(0, 0, 0, 1)
    }

    private var codec: MediaCodec? = null
    private val bufferInfo = MediaCodec.BufferInfo()
    /**
     * Not reset by release, so timestamps keep rising across reconfigures.
     */
    private var frameCount = 0L

    var isConfigured = false
        private set

    /**
     * SPS and PPS come without start codes. A configured codec is kept unless [forceReconfigure].
     */
    fun configureCodec(sps: ByteArray, pps: ByteArray, width: Int, height: Int, forceReconfigure: Boolean): Boolean {
        if (isConfigured && !forceReconfigure) return true
        release()
        return try {
            val format = MediaFormat.createVideoFormat(MIME_TYPE, width, height).apply {
                setByteBuffer("csd-0", ByteBuffer.wrap(START_CODE + sps))
                setByteBuffer("csd-1", ByteBuffer.wrap(START_CODE + pps))
                // For example, 1280x720 allows 921_600 bytes per input.
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height)
                setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
            }
            codec = MediaCodec.createDecoderByType(MIME_TYPE).apply {
                configure(format, surface, null, 0)
                start()
            }
            isConfigured = true
            true
        } catch (e: Exception) {
            Log.e(TAG, "配置解码器失败: ${width}x$height", e)
            release()
            false
        }
    }

    /**
     * Queues one NAL unit (without start code) and renders what the codec has decoded. The unit is
     * dropped when no input buffer frees up in time.
     */
    fun decode(nalUnit: ByteArray): Boolean {
        val codec = codec ?: return false
        return try {
            val index = codec.dequeueInputBuffer(INPUT_TIMEOUT_US)
            if (index < 0) return false
            val buffer = codec.getInputBuffer(index) ?: return false
            buffer.clear()
            buffer.put(START_CODE).put(nalUnit)
            // The low 5 bits of the NAL header give its type; 0x65 & 0x1F = 5, an IDR slice, which
            // is flagged as a key frame.
            val flags = if (nalUnit[0].toInt() and 0x1F == 5) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
            // Each unit is 16_666 µs after the last, about 60 per second; unit 3 gets 49_998 µs.
            codec.queueInputBuffer(index, 0, START_CODE.size + nalUnit.size, frameCount++ * 16_666, flags)
            while (true) {
                val out = codec.dequeueOutputBuffer(bufferInfo, 0)
                when {
                    // Passing true renders the frame to the Surface.
                    out >= 0 -> codec.releaseOutputBuffer(out, true)
                    out == MediaCodec.INFO_TRY_AGAIN_LATER -> break
                }
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "解码失败", e)
            false
        }
    }

    /**
     * Falls back to the MIME type when no codec exists.
     */
    fun getDecoderName(): String = runCatching { codec?.name }.getOrNull() ?: MIME_TYPE

    fun release() {
        isConfigured = false
        codec?.let {
            // Each step is wrapped separately, so release still runs if stop throws.
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        codec = null
    }
}
