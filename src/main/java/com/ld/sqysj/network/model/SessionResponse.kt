package com.ld.sqysj.network.model

/**
 * 投屏会话，id 用于 ws://<consul_id>/session/<id>
 */
data class SessionResponse(
    val id: String
)
