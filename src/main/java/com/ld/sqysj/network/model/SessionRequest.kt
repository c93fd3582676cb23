package com.ld.sqysj.network.model

/**
 * 创建会话请求
 */
data class SessionRequest(
    val phoneIdentify: String,
    val maxFps: Int,
    val videoBitRate: Int,
    val maxSize: Int,
    val audioBitRate: Int
)
