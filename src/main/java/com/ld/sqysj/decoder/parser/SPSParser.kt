package com.ld.sqysj.decoder.parser

/**
 * H.264 序列参数集（SPS）解析：读取画面尺寸
 *
 * Reads the SPS up to its cropping window (ITU-T H.264 7.3.2.1.1): the emulation-prevention bytes
 * are removed first, then the fields are read as bits and Exp-Golomb codes. Throws when the unit
 * ends before the size is read.
 */
class SPSParser {

    data class SPSInfo(val width: Int, val height: Int) {
        val isLandscape: Boolean get() = width > height
        val resolutionString: String get() = "${width}x$height"
        val orientationString: String get() = if (isLandscape) "横屏" else "竖屏"

        fun hasOrientationChanged(other: SPSInfo?): Boolean = other == null || other.isLandscape != isLandscape

        fun hasResolutionChanged(other: SPSInfo?): Boolean =
            other == null || other.width != width || other.height != height
    }

    /** [nalUnit] starts with the NAL header byte, without a start code. */
    fun parseSPS(nalUnit: ByteArray): SPSInfo {
        val r = BitReader(unescape(nalUnit))
        r.skip(8) // NAL header
        val profileIdc = r.bits(8)
        r.skip(16) // constraint flags, level_idc
        r.ue() // seq_parameter_set_id
        var chromaFormatIdc = 1
        var separateColourPlane = false
        if (profileIdc in HIGH_PROFILES) {
            chromaFormatIdc = r.ue()
            if (chromaFormatIdc == 3) separateColourPlane = r.bit()
            r.ue() // bit_depth_luma_minus8
            r.ue() // bit_depth_chroma_minus8
            r.skip(1) // qpprime_y_zero_transform_bypass_flag
            if (r.bit()) { // seq_scaling_matrix_present_flag
                for (i in 0 until if (chromaFormatIdc == 3) 12 else 8) {
                    if (r.bit()) skipScalingList(r, if (i < 6) 16 else 64)
                }
            }
        }
        r.ue() // log2_max_frame_num_minus4
        when (r.ue()) { // pic_order_cnt_type
            0 -> r.ue() // log2_max_pic_order_cnt_lsb_minus4
            1 -> {
                r.skip(1) // delta_pic_order_always_zero_flag
                r.se() // offset_for_non_ref_pic
                r.se() // offset_for_top_to_bottom_field
                repeat(r.ue()) { r.se() } // offset_for_ref_frame[]
            }
        }
        r.ue() // max_num_ref_frames
        r.skip(1) // gaps_in_frame_num_value_allowed_flag
        val widthInMbs = r.ue() + 1
        val heightInMapUnits = r.ue() + 1
        val frameMbsOnly = r.bit()
        if (!frameMbsOnly) r.skip(1) // mb_adaptive_frame_field_flag
        r.skip(1) // direct_8x8_inference_flag
        val fieldFactor = if (frameMbsOnly) 1 else 2
        var width = widthInMbs * 16
        var height = heightInMapUnits * 16 * fieldFactor
        if (r.bit()) { // frame_cropping_flag
            // Crop units (Table 6-1): chroma samples for 4:2:0 and 4:2:2, luma samples otherwise.
            val chromaArrayType = if (separateColourPlane) 0 else chromaFormatIdc
            val cropUnitX = if (chromaArrayType == 1 || chromaArrayType == 2) 2 else 1
            val cropUnitY = (if (chromaArrayType == 1) 2 else 1) * fieldFactor
            width -= cropUnitX * (r.ue() + r.ue())
            height -= cropUnitY * (r.ue() + r.ue())
        }
        return SPSInfo(width, height)
    }

    private fun skipScalingList(r: BitReader, size: Int) {
        var lastScale = 8
        var nextScale = 8
        for (j in 0 until size) {
            if (nextScale != 0) nextScale = (lastScale + r.se() + 256) % 256
            // A next scale of 0 means the default matrix and ends the deltas.
            if (nextScale == 0) return
            lastScale = nextScale
        }
    }

    /** Drops each emulation-prevention byte: 00 00 03 becomes 00 00. */
    private fun unescape(data: ByteArray): ByteArray {
        val out = ByteArray(data.size)
        var n = 0
        var zeros = 0
        for (b in data) {
            if (zeros >= 2 && b.toInt() == 3) {
                zeros = 0
                continue
            }
            zeros = if (b.toInt() == 0) zeros + 1 else 0
            out[n++] = b
        }
        return out.copyOf(n)
    }

    private class BitReader(private val data: ByteArray) {
        private var pos = 0

        fun bit(): Boolean {
            if (pos >= data.size * 8) throw IllegalArgumentException("SPS ends at bit $pos")
            val value = (data[pos / 8].toInt() shr (7 - pos % 8)) and 1
            pos++
            return value == 1
        }

        fun bits(n: Int): Int {
            var value = 0
            repeat(n) { value = (value shl 1) or (if (bit()) 1 else 0) }
            return value
        }

        fun skip(n: Int) = repeat(n) { bit() }

        /** Unsigned Exp-Golomb: n leading zeros, a one, then n bits. */
        fun ue(): Int {
            var zeros = 0
            while (!bit()) {
                if (++zeros > 31) throw IllegalArgumentException("Exp-Golomb code too long")
            }
            return ((1L shl zeros) - 1 + bits(zeros).toLong()).toInt()
        }

        /** Signed Exp-Golomb: 1, 2, 3, 4 … read as 1, -1, 2, -2 … */
        fun se(): Int {
            val k = ue().toLong() and 0xFFFFFFFFL
            return if (k % 2 == 1L) ((k + 1) / 2).toInt() else (-(k / 2)).toInt()
        }
    }

    private companion object {
        // Profiles whose SPS carries chroma_format_idc, bit depths and scaling matrices.
        val HIGH_PROFILES = setOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)
    }
}
