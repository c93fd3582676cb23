package com.ld.sqysj.decoder.parser

/**
 * 将 H.264 Annex-B 字节流拆分为 NAL 单元（不含起始码）
 *
 * Each WebSocket message carries whole NAL units, so the unit after the last start code ends with
 * the message and nothing is held back between calls.
 */
class NALUnitParser {

    fun processRawData(data: ByteArray, onNalUnit: (ByteArray) -> Unit) {
        var start = -1
        var i = 0
        while (i + 2 < data.size) {
            if (data[i].toInt() == 0 && data[i + 1].toInt() == 0 && data[i + 2].toInt() == 1) {
                if (start >= 0) emit(data, start, i, onNalUnit)
                i += 3
                start = i
            } else {
                i++
            }
        }
        // Bytes before the first start code belong to no unit and are dropped.
        if (start >= 0) emit(data, start, data.size, onNalUnit)
    }

    // Zero bytes before a start code (trailing_zero_8bits, or the first byte of a 4-byte start
    // code) are not part of the unit.
    private fun emit(data: ByteArray, from: Int, to: Int, onNalUnit: (ByteArray) -> Unit) {
        var end = to
        while (end > from && data[end - 1].toInt() == 0) end--
        if (end > from) onNalUnit(data.copyOfRange(from, end))
    }

    fun getNalUnitType(nalUnit: ByteArray): Int = nalUnit[0].toInt() and 0x1F

    /**
     * Nothing is buffered between calls, so there is nothing to drop.
     */
    fun clear() {}
}
