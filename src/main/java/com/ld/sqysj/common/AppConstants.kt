package com.ld.sqysj.common

object AppConstants {
    
    /**
     * WebSocket服务器基地址
     */
    const val WEBSOCKET_BASE_URL = "ws://203.0.113.10:8081/ws/"


    /**
     * Device host:port followed by a percent-encoded JSON config query.
     */
    const val ConnectAddress =
        "10.1.1.3:5555?config=%7B%22audio%22%3Atrue%2C%22video_bit_rate%22%3A2000000%2C%22audio_bit_rate%22%3A128000%2C%22max_fps%22%3A45%2C%22height%22%3A1440%7D"

    /**
     * The server at [address]. The setting `sqysj.server` (a system property) names one origin
     * that stands in for every server the app names: the same path is then asked of it, over ws
     * where the address is a WebSocket.
     */
    fun server(address: String): String {
        val origin = System.getProperty("sqysj.server")?.trimEnd('/') ?: return address
        val rest = address.substringAfter("://")
        val path = if ('/' in rest) rest.substring(rest.indexOf('/')) else ""
        return (if (address.startsWith("ws")) "ws" + origin.substring(origin.indexOf("://")) else origin) + path
    }
}
