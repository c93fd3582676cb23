package com.ld.sqysj.network.model

/**
 * 创建会话回复：会话 id
 */
data class SessionResponse(
    val id: String = ""
)
