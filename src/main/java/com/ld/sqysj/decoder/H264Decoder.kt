/*
 * Decodes an H.264 byte stream onto a Surface: raw chunks are handed to a background decoding
 * thread, split into NAL units by the parser, and routed by NAL type. SPS units are checked and
 * parsed into a pending size record, and PPS units trigger the first codec configuration. IDR and
 * non-IDR slices go to the codec once it is configured. A new SPS takes effect only at the next
 * IDR slice, where the size fields change, the callbacks fire and the codec is rebuilt. start must
 * succeed before onFrame does anything, and release queues parser and codec teardown before
 * stopping the thread.
 */
package com.ld.sqysj.decoder

import android.util.Log
import android.view.Surface
import com.ld.sqysj.decoder.codec.MediaCodecManager
import com.ld.sqysj.decoder.parser.NALUnitParser
import com.ld.sqysj.decoder.parser.SPSParser
import com.ld.sqysj.decoder.utils.DecodingThread

/**
 * Every callback is optional. onNewFrame fires after each slice is passed to the codec, whether or
 * not a picture comes out of it.
 */
class H264Decoder(
    surface: Surface,
    private val onOrientationChanged: ((isLandscape: Boolean) -> Unit)? = null,
    private val onResolutionChanged: ((width: Int, height: Int) -> Unit)? = null,
    private val onNewFrame: (() -> Unit)? = null,
    private val onDecoderInfo: ((name: String) -> Unit)? = null
) {
    companion object {
        private const val TAG = "H264Decoder"

        // 默认分辨率（用于界面显示）
        private const val DEFAULT_WIDTH = 1920
        private const val DEFAULT_HEIGHT = 1080
    }

    // 组件
    private val nalParser = NALUnitParser()
    private val spsParser = SPSParser()
    private val codecManager = MediaCodecManager(surface)
    private val decodingThread = DecodingThread()

    // SPS/PPS 缓存
    private var sps: ByteArray? = null
    private var pps: ByteArray? = null
    /**
     * Holds the SPS info now in force. It stays null until the first IDR applies a pending SPS.
     */
    private var currentSPSInfo: SPSParser.SPSInfo? = null

    // 延迟应用的SPS信息（等待IDR帧时应用）
    private var pendingSPSInfo: SPSParser.SPSInfo? = null

    // 当前视频尺寸
    var videoWidth: Int = DEFAULT_WIDTH
        /**
         * Written only when an IDR applies a new SPS. Until then it keeps the 1920x1080 default,
         * which is the size used by a first configuration triggered from a PPS.
         */
        private set
    var videoHeight: Int = DEFAULT_HEIGHT
        private set

    fun start(): Boolean {
        val started = decodingThread.start()
        if (started) {
            Log.d(TAG, "H264Decoder started, waiting for SPS/PPS from stream...")
        }
        return started
    }

    /**
     * Calls made before start, or after release, are dropped silently. Parsing is queued so that
     * the caller does not do the NAL splitting itself.
     */
    fun onFrame(data: ByteArray) {
        if (!decodingThread.isRunning) return

        // 异步处理帧数据
        decodingThread.post {
            nalParser.processRawData(data) { nalUnit ->
                processNalUnit(nalUnit)
            }
        }
    }

    private fun processNalUnit(nalUnit: ByteArray) {
        if (nalUnit.isEmpty()) return

        val nalType = nalParser.getNalUnitType(nalUnit)
        Log.d(
            TAG,
            "Processing NAL unit type: $nalType, size: ${nalUnit.size}, data: ${nalUnit.take(10).joinToString { "%02x".format(it) }}"
        )

        when (nalType) {
            5 -> {
                // 关键帧(IDR帧)

                // 优先使用有待应用的SPS（处理分辨率切换）
                val spsInfoToUse = pendingSPSInfo
                // A pending SPS is applied only once both parameter sets are present. Otherwise it
                // stays queued for a later IDR.
                if (spsInfoToUse != null && sps != null && pps != null) {
                    val current = currentSPSInfo
                    // 兜底：拒绝疑似错误的降采样SPS（面积小于当前的1/4）
                    run {
                        val candidateArea = spsInfoToUse.width * spsInfoToUse.height
                        // Worked example: the current size is 1920x1080, an area of 2,073,600, so
                        // the threshold is 518,400. A 640x480 candidate has an area of 307,200 and
                        // is discarded. A 960x540 candidate has an area of exactly 518,400 and is
                        // kept. With no current SPS the area is 0, but the check also requires
                        // current to be non-null.
                        val currentArea = (current?.width ?: 0) * (current?.height ?: 0)
                        if (current != null && candidateArea < currentArea / 4) {
                            Log.w(
                                TAG,
                                "Discarding pending SPS due to drastic downscale: ${spsInfoToUse.resolutionString} vs ${current.resolutionString}"
                            )
                            pendingSPSInfo = null
                            // Leaves only the run block, so the IDR slice below is still decoded
                            // with the existing configuration.
                            return@run
                        }

                        if (spsInfoToUse.hasOrientationChanged(current)) {
                            val from = current?.orientationString ?: "unknown"
                            Log.w(
                                TAG,
                                "🔄 ORIENTATION CHANGE DETECTED! $from -> ${spsInfoToUse.orientationString}"
                            )
                        }
                        // With no current SPS the first pending one is always applied.
                        if (spsInfoToUse.hasResolutionChanged(current) || current == null) {
                            val currentRes = current?.resolutionString ?: "unknown"
                            Log.w(
                                TAG,
                                "⚡ RESOLUTION CHANGE DETECTED! $currentRes -> ${spsInfoToUse.resolutionString}"
                            )

                            // 应用SPS信息
                            currentSPSInfo = spsInfoToUse
                            // Width and height are set before the reconfigure call because
                            // checkAndConfigureCodec reads these fields.
                            videoWidth = spsInfoToUse.width
                            videoHeight = spsInfoToUse.height

                            // 通知横竖屏变化
                            onOrientationChanged?.invoke(spsInfoToUse.isLandscape)

                            // 通知分辨率变化
                            onResolutionChanged?.invoke(videoWidth, videoHeight)

                            Log.w(
                                TAG,
                                "🔄 Reinitializing decoder for new resolution: ${videoWidth}x${videoHeight} (${spsInfoToUse.orientationString})"
                            )

                            // 强制重新配置解码器
                            checkAndConfigureCodec(forceReconfigure = true)
                        }

                        // 清除待应用的SPS
                        pendingSPSInfo = null
                    }
                }

                if (codecManager.isConfigured) {
                    codecManager.decode(nalUnit)
                    onNewFrame?.invoke()
                } else {
                    Log.w(TAG, "Received frame data but codec not configured yet")
                }
            }

            1 -> {
                // 非关键帧(P/B帧)
                if (codecManager.isConfigured) {
                    codecManager.decode(nalUnit)
                    onNewFrame?.invoke()
                } else {
                    Log.w(TAG, "Received frame data but codec not configured yet")
                }
            }

            7 -> {
                Log.d(TAG, "SPS received, size: ${nalUnit.size}")

                // 基本合法性校验：
                // 1) forbidden_zero_bit 必须为0（bit7）
                // 2) nal_ref_idc 不为0
                // 3) 长度需要覆盖到分辨率字段（>= 8字节），否则解析必然失败
                // 4) 限制异常超长SPS（上限 128 字节）
                // 5) 宽高下限校验，避免出现几何不合理值
                // 6) profile_idc 白名单（H264常见级别）
                val headByte = nalUnit[0].toInt() and 0xFF
                // Worked example: a header byte of 0x67 gives forbidden bit 0, nal_ref_idc (bits 6
                // to 5) of 3, and type 7.
                val forbiddenZeroBit = (headByte and 0x80) != 0
                if (forbiddenZeroBit) {
                    Log.w(TAG, "Skipping invalid SPS: forbidden_zero_bit=1, size=${nalUnit.size}, head=0x${String.format("%02x", headByte)}")
                    return
                }
                val nalRefIdc = (headByte and 0x60) shr 5
                if (nalRefIdc == 0) {
                    Log.w(TAG, "Skipping SPS with nal_ref_idc=0 (likely non-reference/invalid): size=${nalUnit.size}, head=0x${String.format("%02x", headByte)}")
                    return
                }
                if (nalUnit.size < 8) {
                    Log.w(TAG, "Skipping too-short SPS: size=${nalUnit.size}")
                    return
                }
                if (nalUnit.size > 128) {
                    // 超长SPS直接丢弃
                    Log.w(TAG, "Skipping overlong SPS: size=${nalUnit.size}")
                    return
                }

                // profile_idc 白名单预判
                val profileIdc = nalUnit[1].toInt() and 0xFF
                val allowedProfiles = setOf(66, 77, 88, 100, 110, 122, 244, 44, 83, 86, 118, 128)
                if (profileIdc !in allowedProfiles) {
                    Log.w(TAG, "Skipping SPS with suspicious profile_idc=$profileIdc, size=${nalUnit.size}")
                    return
                }

                // Any exception from the parser rejects the unit. The logged text is generic
                // rather than taken from the error.
                val spsInfo = runCatching { spsParser.parseSPS(nalUnit) }.getOrElse {
                    Log.w(TAG, "Skipping SPS due to parse error: 与服务器连接异常")
                    return
                }

                if (spsInfo.width < 128 || spsInfo.height < 128) {
                    Log.w(TAG, "Skipping implausible SPS resolution: ${spsInfo.width}x${spsInfo.height}")
                    return
                }

                // Only an SPS that passes every check replaces the stored bytes and the pending
                // info.
                sps = nalUnit
                pendingSPSInfo = spsInfo
                Log.w(
                    TAG,
                    "Queued SPS pending IDR: candidate=${spsInfo.resolutionString}, current=${currentSPSInfo?.resolutionString ?: "unknown"}"
                )
                // 此处不应用尺寸与重配，等待 IDR 再应用
            }

            8 -> {
                // The PPS is stored without validation. If an SPS is present and the codec is
                // unconfigured, this configures it with the current width and height, which are
                // still the defaults before the first IDR.
                pps = nalUnit
                Log.d(TAG, "PPS received, size: ${nalUnit.size}")

                // 检查是否需要配置 MediaCodec
                checkAndConfigureCodec()
            }

            else -> {
                Log.d(TAG, "Unknown NAL unit type: $nalType")
                // 未知类型，直接忽略
            }
        }
    }

    /**
     * 检查并配置 MediaCodec
     */
    private fun checkAndConfigureCodec(forceReconfigure: Boolean = false) {
        // Local copies let the null checks smart-cast, because the fields are mutable.
        val currentSps = sps
        val currentPps = pps

        // This does nothing when the codec is already configured and no rebuild is forced, so a
        // repeated PPS leaves the codec alone.
        if (currentSps != null && currentPps != null && (forceReconfigure || !codecManager.isConfigured)) {

            Log.d(
                TAG,
                "Configuring MediaCodec: force=$forceReconfigure, resolution=${videoWidth}x${videoHeight}"
            )
            if (codecManager.configureCodec(
                    currentSps,
                    currentPps,
                    videoWidth,
                    videoHeight,
                    forceReconfigure
                )
            ) {
                Log.i(
                    TAG,
                    "MediaCodec configured successfully with resolution: ${videoWidth}x${videoHeight}"
                )
                // The decoder name is reported only after a configuration succeeds.
                onDecoderInfo?.invoke(codecManager.getDecoderName())
            } else {
                Log.e(TAG, "Failed to configure MediaCodec")
            }
        }
    }

    fun release() {
        // Calling release twice is harmless. Teardown is queued ahead of stop so that the parser
        // and codec are cleared on the decoding thread.
        if (!decodingThread.isRunning) return

        decodingThread.post {
            nalParser.clear()
            codecManager.release()
        }

        decodingThread.stop()
        Log.d(TAG, "H264Decoder released")
    }

    /**
     * Returns the width and height now in force, or the defaults before any SPS is applied.
     */
    val resolution: Pair<Int, Int> get() = Pair(videoWidth, videoHeight)
}
