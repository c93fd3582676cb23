package com.ld.sqysj.network.model

import com.google.gson.annotations.SerializedName

/**
 * config_info arrives as one String: a JSON array of [AnnouncementItem].
 */
data class AnnouncementConfigResponse(
    val id: Int = 0,
    @SerializedName("config_info")
    val configInfo: String? = null
)
