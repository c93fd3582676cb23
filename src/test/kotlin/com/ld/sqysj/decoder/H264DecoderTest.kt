/*
 * Tests the H.264 path: reading picture size from an SPS, splitting a byte stream into NAL units,
 * and how H264Decoder handles SPS units as they arrive. The sps helper writes SPS fields bit by
 * bit with StubStream.Bits and wraps the result as a NAL unit with header 0x67. It can produce the
 * High-profile chroma and scaling-matrix branches, interlaced frames and picture order count type
 * 1, which StubStream.sps does not. The decoder test collects callbacks in a blocking queue and
 * polls them in order.
 */
package com.ld.sqysj.decoder

import android.graphics.SurfaceTexture
import android.view.Surface
import com.ld.sqysj.decoder.parser.NALUnitParser
import com.ld.sqysj.decoder.parser.SPSParser
import com.ld.sqysj.stub.StubStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class H264DecoderTest {
    /**
     * A four-byte start code, prefixed to each unit that the tests feed.
     */
    private val start = byteArrayOf(0, 0, 0, 1)
    private val pps = byteArrayOf(0x68, 0xCE.toByte(), 0x3C, 0x80.toByte())
    private val idr = byteArrayOf(0x65, 0x88.toByte(), 0x84.toByte(), 0xA8.toByte())

    // An SPS of other kinds than the stand-in's Baseline frames: profiles past Main carry the chroma
    // format and a scaling matrix; a non-zero offsetForNonRefPic writes picture order count type 1 with it.
    private fun sps(width: Int, height: Int, profileIdc: Int = 66, chromaFormatIdc: Int = 1, frameMbsOnly: Boolean = true,
                    offsetForNonRefPic: Int = 0) = StubStream.nal(0x67, StubStream.Bits().apply {
        u(8, profileIdc)
        u(16, 31) // constraint flags, level 3.1
        ue(0) // seq_parameter_set_id
        // Profiles 66, 77 and 88 skip the chroma, bit-depth and scaling-matrix fields.
        if (profileIdc !in listOf(66, 77, 88)) {
            ue(chromaFormatIdc)
            if (chromaFormatIdc == 3) u(1, 0) // separate_colour_plane_flag
            ue(0) // bit depths
            ue(0)
            // qpprime_y_zero_transform_bypass_flag.
            u(1, 0)
            // A scaling matrix: the first list falls back to the default at its first delta, the
            // second has all 16 deltas, the others are absent.
            u(2, 0b11)
            // The next scale is 8 + (-8) = 0 at the first delta, which tells the parser to fall
            // back to the default list.
            se(-8)
            u(1, 1)
            repeat(16) { se(1) }
            // With two lists written, 6 of the 8 lists remain absent, or 10 of the 12 when
            // chroma_format_idc is 3.
            repeat(if (chromaFormatIdc == 3) 10 else 6) { u(1, 0) }
        }
        ue(0) // log2_max_frame_num_minus4
        if (offsetForNonRefPic != 0) {
            // pic_order_cnt_type 1 and delta_pic_order_always_zero_flag 0.
            ue(1)
            u(1, 0)
            // With -(1 shl 24), the signed Exp-Golomb code has 25 leading zero bits, which puts
            // zero bytes into the payload.
            se(offsetForNonRefPic)
            se(0) // offset_for_top_to_bottom_field
            ue(1) // one reference frame offset
            se(2)
        } else {
            // pic_order_cnt_type 2 has no further fields.
            ue(2)
        }
        ue(1) // max_num_ref_frames
        u(1, 0)
        // Without frame_mbs_only, each map unit covers 32 rows, and the vertical crop unit
        // doubles.
        val fields = if (frameMbsOnly) 1 else 2
        val cropUnitX = if (chromaFormatIdc == 1 || chromaFormatIdc == 2) 2 else 1
        val cropUnitY = (if (chromaFormatIdc == 1) 2 else 1) * fields
        val widthInMbs = (width + 15) / 16
        // For 1920x1080 interlaced: (1080+31)/32 = 34 map units, which is 1088 rows; the bottom
        // crop is (1088-1080)/4 = 2.
        val heightInMapUnits = (height + 16 * fields - 1) / (16 * fields)
        ue(widthInMbs - 1)
        ue(heightInMapUnits - 1)
        u(1, if (frameMbsOnly) 1 else 0)
        if (!frameMbsOnly) u(1, 0)
        u(2, 0b11) // direct_8x8_inference_flag, frame_cropping_flag
        ue(0)
        // For 1366 wide with chroma_format_idc 3: 86 macroblocks is 1376 pixels, and the right
        // crop is 10 / 1 = 10.
        ue((widthInMbs * 16 - width) / cropUnitX)
        ue(0)
        ue((heightInMapUnits * 16 * fields - height) / cropUnitY)
        u(1, 0) // no VUI
    }.rbsp())

    @Test
    fun theSpsSizeIsReadThroughEscapesExpGolombCodesAndCropping() {
        val escaped = sps(640, 360, offsetForNonRefPic = -(1 shl 24))
        // The escaped 0,0,3 sequence must be present, so the parser has to drop the escape byte
        // before it reads the fields.
        assertTrue(escaped.toList().windowed(3).contains(listOf<Byte>(0, 0, 3)))
        val cases = mapOf(
            escaped to (640 to 360),
            sps(1280, 720, profileIdc = 100) to (1280 to 720),
            sps(720, 486, profileIdc = 122, chromaFormatIdc = 2) to (720 to 486),
            sps(1366, 768, profileIdc = 244, chromaFormatIdc = 3) to (1366 to 768),
            sps(1920, 1080, profileIdc = 100, frameMbsOnly = false) to (1920 to 1080),
        )
        for ((sps, size) in cases) {
            assertEquals(SPSParser.SPSInfo(size.first, size.second), SPSParser().parseSPS(sps))
        }
        // An SPS cut off after six bytes must fail to parse rather than give a size.
        val cut = runCatching { SPSParser().parseSPS(StubStream.sps(608, 1080).copyOf(6)) }
        assertTrue(cut.isFailure)
    }

    @Test
    fun nalUnitsAreSplitAtThreeAndFourByteStartCodes() {
        val sps = StubStream.sps(608, 1080)
        // The leading 9,9 before the first start code and the trailing 0,0 must not appear in any
        // unit; both four-byte and three-byte start codes separate units.
        val stream = byteArrayOf(9, 9) + start + sps + byteArrayOf(0, 0, 1) + pps + start + idr + byteArrayOf(0, 0)
        val units = mutableListOf<ByteArray>()
        val parser = NALUnitParser()
        parser.processRawData(stream) { units += it }
        assertEquals(listOf(sps, pps, idr).map { it.toList() }, units.map { it.toList() })
        assertEquals(listOf(7, 8, 5), units.map { parser.getNalUnitType(it) })
    }

    @Test
    fun onlyAValidSpsIsAppliedAndOnlyAtTheNextKeyframe() {
        val events = LinkedBlockingQueue<String>()
        val decoder = H264Decoder(
            Surface(SurfaceTexture(0)),
            onResolutionChanged = { width, height -> events += "${width}x$height" },
            onNewFrame = { events += "frame" },
            onDecoderInfo = { events += "codec" },
        )
        // Joins the units, each behind a four-byte start code, into a single onFrame call.
        fun feed(vararg units: ByteArray) = decoder.onFrame(units.fold(ByteArray(0)) { all, unit -> all + start + unit })
        // Returns null if no event arrives within five seconds.
        fun next() = events.poll(5, TimeUnit.SECONDS)
        decoder.start()
        val valid = StubStream.sps(608, 1080)
        // Nothing in this batch produces an event. It holds an SPS with the forbidden bit set, one
        // with nal_ref_idc 0, one with an unlisted profile, a 64x64 SPS, and then a PPS and an
        // IDR.
        feed(
            byteArrayOf(0xE7.toByte()) + valid.copyOfRange(1, valid.size), // forbidden bit
            byteArrayOf(0x07) + valid.copyOfRange(1, valid.size), // not a reference
            sps(608, 1080, profileIdc = 99),
            StubStream.sps(64, 64),
            pps,
            idr,
        )
        feed(valid, pps)
        // The valid SPS and PPS configure the codec, but the size is not reported until a keyframe
        // arrives.
        assertEquals("codec", next())
        feed(idr)
        assertEquals(listOf("608x1080", "codec", "frame"), listOf(next(), next(), next()))
        // A picture a quarter of the size at most is taken for a broken SPS.
        feed(StubStream.sps(288, 512), pps, idr)
        // 288x512 = 147456 pixels, less than a quarter of 608x1080 = 656640, so no resize is
        // reported and the frame is still decoded.
        assertEquals("frame", next())
        decoder.release()
    }
}
