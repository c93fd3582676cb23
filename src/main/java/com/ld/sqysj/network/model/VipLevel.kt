package com.ld.sqysj.network.model

/** A VIP level; device_json is a JSON object with the level's "memory" and "storage". */
data class VipLevel(
    val id: Int,
    val vip_name: String,
    val device_json: String
)
