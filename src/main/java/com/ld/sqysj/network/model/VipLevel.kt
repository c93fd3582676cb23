package com.ld.sqysj.network.model

/**
 * VIP套餐等级；device_json 为配置 JSON 字符串，如 {"memory":"4G","storage":"64G"}
 */
data class VipLevel(
    val id: Int = 0,
    val vip_name: String = "",
    val device_json: String = ""
)
