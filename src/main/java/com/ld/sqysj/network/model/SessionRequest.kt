package com.ld.sqysj.network.model

import com.google.gson.annotations.SerializedName

/**
 * 创建投屏会话请求（设备主机的 /api/session/create）
 */
data class SessionRequest(
    // 云手机标识（phone_identify）
    @SerializedName("udid")
    val phoneIdentify: String,
    @SerializedName("maxFPS")
    val maxFps: Int,
    val videoBitRate: Int,
    // 画面最长边
    @SerializedName("height")
    val maxSize: Int,
    val audioBitRate: Int
)
