package com.ld.sqysj.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString.Companion.toByteString

/**
 * Stand-in for a cloud phone's screen stream (a device, not rebuilt), served on the device host
 * [StubDeviceHost]. It accepts the stream's WebSocket at `/ws/<phone_identify>?config=…` and at
 * `/session/<id>` after `/api/session/create`; sends the encoder's name and an H.264 Annex-B
 * SPS/PPS/IDR sequence whose SPS states the size that was asked for (`max_size` as the long side,
 * portrait until the phone is turned; the keyframe holds a slice header only: no picture is drawn);
 * answers the latency ping; and records the touch, key and clipboard messages it gets. A phone whose
 * rental has run out ([StubStore.Device.overTime]) gets the device-expired message.
 */
object StubStream {
    /** The touch (2), key (0) and clipboard (8, 9) messages that each phone got, by phone_identify. */
    val received = ConcurrentHashMap<String, CopyOnWriteArrayList<JsonObject>>()

    /** Each stream opened, as `host/path` (the route is the host). */
    val connections = CopyOnWriteArrayList<String>()

    private class Stream(val socket: WebSocket, val maxSize: Int)

    private val streams = ConcurrentHashMap<String, Stream>()
    private val sessions = ConcurrentHashMap<String, Pair<String, Int>>()
    private val turned = ConcurrentHashMap.newKeySet<String>()

    val routes = mapOf<String, (RecordedRequest) -> MockResponse>(
        "/ws/" to { request ->
            val config = request.requestUrl?.queryParameter("config")
                ?.let { JsonParser.parseString(it).asJsonObject }
            stream(request, request.requestUrl!!.encodedPath.removePrefix("/ws/"), config?.get("max_size")?.asInt ?: 0)
        },
        "/session/" to { request ->
            val session = sessions[request.requestUrl!!.encodedPath.removePrefix("/session/")]
            if (session == null) MockResponse().setResponseCode(404) else stream(request, session.first, session.second)
        },
        "/api/session/create" to { request ->
            val body = JsonParser.parseString(request.body.readUtf8()).asJsonObject
            val id = UUID.randomUUID().toString()
            sessions[id] = body.get("udid").asString to (body.get("height")?.asInt ?: 0)
            json(mapOf("code" to 0, "msg" to "success", "data" to mapOf("id" to id)))
        },
    )

    /** Turns the phone: the stream starts again with width and height swapped. */
    fun turn(phoneIdentify: String) {
        if (!turned.add(phoneIdentify)) turned.remove(phoneIdentify)
        streams[phoneIdentify]?.let { sendPicture(it.socket, phoneIdentify, it.maxSize) }
    }

    private fun stream(request: RecordedRequest, phoneIdentify: String, maxSize: Int): MockResponse {
        connections += request.getHeader("Host") + request.requestUrl!!.encodedPath
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            private var expiredSent = false

            override fun onOpen(webSocket: WebSocket, response: Response) {
                streams[phoneIdentify] = Stream(webSocket, maxSize)
                webSocket.send("""{"msg_type":200,"encoder":"stub.h264"}""")
                sendPicture(webSocket, phoneIdentify, maxSize)
                checkExpiry(webSocket)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val message = JsonParser.parseString(text).asJsonObject
                when (message.get("msg_type")?.asInt) {
                    1001 -> webSocket.send(
                        StubCall.gson.toJson(
                            mapOf("now" to System.currentTimeMillis() / 1000, "timestamp" to message.get("timestamp").asLong)
                        )
                    )
                    0, 2, 8, 9 -> received.getOrPut(phoneIdentify) { CopyOnWriteArrayList() } += message
                }
                checkExpiry(webSocket)
            }

            private fun checkExpiry(webSocket: WebSocket) {
                val device = StubStore.devices.firstOrNull { it.phoneIdentify == phoneIdentify } ?: return
                if (!expiredSent && !device.isLive) {
                    expiredSent = true
                    webSocket.send("""{"msg_type":401,"message":"云手机已到期，请续费后继续使用"}""")
                }
            }
        })
    }

    // max_size is the long side (1280 when none was asked for), the short side 9/16 of it.
    private fun sendPicture(webSocket: WebSocket, phoneIdentify: String, maxSize: Int) {
        val long = if (maxSize > 0) maxSize else 1280
        val short = (long * 9 / 16 + 1) / 2 * 2
        val (width, height) = if (phoneIdentify in turned) long to short else short to long
        val start = byteArrayOf(0, 0, 0, 1)
        webSocket.send((start + sps(width, height) + start + pps() + start + idr()).toByteString())
    }

    /** A Baseline SPS NAL unit (emulation prevention applied) for a [width]×[height] picture, cropped from whole macroblocks. */
    fun sps(width: Int, height: Int): ByteArray {
        val (columns, rows) = (width + 15) / 16 to (height + 15) / 16
        return nal(0x67, Bits().apply {
            u(8, 66) // profile_idc: Baseline
            u(8, 0) // constraint flags
            u(8, 31) // level 3.1
            ue(0) // seq_parameter_set_id
            ue(0) // log2_max_frame_num_minus4
            ue(2) // pic_order_cnt_type
            ue(1) // max_num_ref_frames
            u(1, 0)
            ue(columns - 1)
            ue(rows - 1)
            u(3, 0b111) // frame_mbs_only, direct_8x8_inference and frame_cropping flags
            ue(0) // the crop, in 4:2:0 chroma samples: left, right, top, bottom
            ue((columns * 16 - width) / 2)
            ue(0)
            ue((rows * 16 - height) / 2)
            u(1, 0) // no VUI
        }.rbsp())
    }

    private fun pps() = nal(0x68, Bits().apply {
        ue(0) // pps id
        ue(0) // sps id
        u(2, 0) // CAVLC, no field order
        ue(0) // one slice group
        ue(0) // reference indices
        ue(0)
        u(3, 0) // no weighted prediction
        se(0) // QP, QS, chroma QP offsets
        se(0)
        se(0)
        u(3, 0b100) // deblocking control present
    }.rbsp())

    private fun idr() = nal(0x65, Bits().apply {
        ue(0) // first_mb_in_slice
        ue(7) // I slice
        ue(0) // pps id
        u(4, 0) // frame_num
        ue(0) // idr_pic_id
        u(2, 0) // dec_ref_pic_marking
        se(0) // slice_qp_delta
        ue(1) // deblocking off
    }.rbsp())

    // Inserts an emulation-prevention byte wherever two zero bytes are followed by a byte up to 3.
    internal fun nal(header: Int, rbsp: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(header)
        var zeros = 0
        for (byte in rbsp) {
            if (zeros >= 2 && (byte.toInt() and 0xFF) <= 3) {
                out.write(3)
                zeros = 0
            }
            out.write(byte.toInt())
            zeros = if (byte.toInt() == 0) zeros + 1 else 0
        }
        return out.toByteArray()
    }

    internal class Bits {
        private val out = ByteArrayOutputStream()
        private var byte = 0
        private var count = 0

        fun u(n: Int, value: Int) = bits(n, value.toLong())

        fun ue(value: Int) = ue(value.toLong())

        fun ue(value: Long) {
            val code = value + 1
            val length = 64 - java.lang.Long.numberOfLeadingZeros(code)
            bits(length - 1, 0)
            bits(length, code)
        }

        fun se(value: Int) = ue(if (value > 0) 2L * value - 1 else -2L * value)

        fun rbsp(): ByteArray {
            bits(1, 1)
            while (count != 0) bits(1, 0)
            return out.toByteArray()
        }

        private fun bits(n: Int, value: Long) {
            for (i in n - 1 downTo 0) {
                byte = (byte shl 1) or (value shr i and 1).toInt()
                if (++count == 8) {
                    out.write(byte)
                    byte = 0
                    count = 0
                }
            }
        }
    }

    private fun json(value: Any?) =
        MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(StubCall.gson.toJson(value))
}
