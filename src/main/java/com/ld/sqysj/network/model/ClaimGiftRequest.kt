package com.ld.sqysj.network.model

import com.google.gson.annotations.SerializedName

/**
 * 领取新人福利请求
 */
data class ClaimGiftRequest(
    @SerializedName("user_id")
    val userId: Int
)
