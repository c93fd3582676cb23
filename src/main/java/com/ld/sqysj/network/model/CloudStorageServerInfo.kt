package com.ld.sqysj.network.model

/**
 * 云存储服务器信息
 */
data class CloudStorageServerInfo(
    val id: Int,
    val cloud_storage_server: String
)
