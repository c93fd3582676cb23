/*
 * Plays the stream's audio on a single worker thread, so the fields that hold the codec id, the
 * decoder and the player are only touched there and need no locking. Each message is sorted by
 * size and state: a short one sets the codec id, the first longer one after an "opus" id builds
 * the Opus decoder and a 48 kHz stereo AudioTrack, and later ones are decoded and written out.
 * dispose queues the teardown behind any waiting messages, then shuts the worker down.
 */
package com.ld.sqysj

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors

/**
 * 投屏音频解码播放
 *
 * The stream's audio arrives as binary messages: first the codec's 4-byte id ("opus"), then the
 * codec's header, then one encoded packet per message. Packets are decoded by MediaCodec on a worker
 * thread, so the WebSocket's reader never waits, and played as 48 kHz stereo PCM.
 */
class AudioDecoder {
    companion object {
        private const val TAG = "AudioDecoder"
        private const val SAMPLE_RATE = 48000
        /**
         * The Opus seek pre-roll in nanoseconds: 80_000_000 ns is 80 ms; it is passed as csd-2.
         */
        private const val SEEK_PRE_ROLL_NS = 80_000_000L
    }

    /**
     * One thread handles messages in the order they arrive, and a blocking write only holds up
     * this queue.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "AudioDecoding") }
    private val bufferInfo = MediaCodec.BufferInfo()
    /**
     * Any message of 4 bytes or fewer replaces this id, even after the decoder has started.
     */
    private var codecId = ""
    private var codec: MediaCodec? = null
    private var track: AudioTrack? = null

    /**
     * Volatile because dispose and processAudioData may run on different threads.
     */
    @Volatile
    private var disposed = false

    fun processAudioData(data: ByteArray) {
        if (disposed) return
        // After the worker has shut down, execute throws RejectedExecutionException; runCatching
        // drops the message instead.
        runCatching { worker.execute { handle(data) } }
    }

    private fun handle(data: ByteArray) {
        try {
            when {
                data.size <= 4 -> codecId = String(data)
                // When the id is not "opus", every longer message only logs a warning, because the
                // decoder is never built.
                codec == null -> if (codecId == "opus") start(data) else Log.w(TAG, "不支持的音频格式: $codecId")
                else -> decode(data)
            }
        } catch (e: Exception) {
            Log.e(TAG, "音频处理失败", e)
        }
    }

    private fun start(header: ByteArray) {
        // The absolute putLong leaves the position at 0, so the codec reads all 8 bytes.
        fun nanos(value: Long) = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(0, value)
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, SAMPLE_RATE, 2).apply {
            setByteBuffer("csd-0", ByteBuffer.wrap(header))
            setByteBuffer("csd-1", nanos(0))
            setByteBuffer("csd-2", nanos(SEEK_PRE_ROLL_NS))
        }
        // If creating or configuring the decoder throws, codec stays null and the next packet is
        // taken as the header again.
        codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS).apply {
            configure(format, null, null, 0)
            start()
        }
        val pcm = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
            .build()
        track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
            .setAudioFormat(pcm)
            .setBufferSizeInBytes(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT))
            .build()
            .apply { play() }
    }

    private fun decode(packet: ByteArray) {
        val codec = codec ?: return
        // Waits up to 10 ms (10_000 µs) for a free input buffer; if none frees up, the packet is
        // dropped.
        val index = codec.dequeueInputBuffer(10_000)
        if (index < 0) return
        codec.getInputBuffer(index)?.apply { clear(); put(packet) }
        codec.queueInputBuffer(index, 0, packet.size, 0, 0)
        // Drains every output that is ready. Negative codes other than try-again, such as a format
        // change, loop again; the loop ends when nothing more is ready.
        while (true) {
            val out = codec.dequeueOutputBuffer(bufferInfo, 0)
            if (out == MediaCodec.INFO_TRY_AGAIN_LATER) break
            if (out < 0) continue
            // WRITE_BLOCKING paces the worker to playback, so queued messages wait rather than the
            // socket reader.
            codec.getOutputBuffer(out)?.let { track?.write(it, bufferInfo.size, AudioTrack.WRITE_BLOCKING) }
            codec.releaseOutputBuffer(out, false)
        }
    }

    /** Safe to call more than once. */
    fun dispose() {
        if (disposed) return
        disposed = true
        runCatching {
            // Running the teardown on the worker puts it after the queued messages and keeps it
            // from overlapping a decode.
            worker.execute {
                codec?.run { runCatching { stop() }; release() }
                track?.run { runCatching { stop() }; release() }
                codec = null
                track = null
            }
        }
        // shutdown still runs the queued tasks, including the teardown, but rejects new ones.
        worker.shutdown()
    }
}
