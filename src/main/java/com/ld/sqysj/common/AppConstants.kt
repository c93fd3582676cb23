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
}
