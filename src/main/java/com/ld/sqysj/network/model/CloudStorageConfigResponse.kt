package com.ld.sqysj.network.model

/**
 * 云存储配置响应
 */
data class CloudStorageConfigResponse(
    val id: Int,
    val config_info: String
)
