package com.ld.sqysj.network.model

/**
 * 设备分组
 */
data class GroupInfo(
    val id: Int = 0,
    val group_name: String = ""
)
