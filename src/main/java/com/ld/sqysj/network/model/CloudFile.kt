/*
 * Holds one cloud file record and its metadata as plain data, with no behaviour.
 */
package com.ld.sqysj.network.model

/**
 * Only id and user_id are non-nullable; every other field may be null.
 */
data class CloudFile(
    val id: Int,
    val user_id: Int,
    val file_name: String?,
    val file_path: String?,
    val file_size: Long?,
    val hash_file: String?,
    val type_file: String?,
    val package_name: String?,
    val version_code: Int?,
    val version_name: String?,
    val app_icon_url: String?,
    val created_at: String?,
    val updated_at: String?,
    val log_info: String?
)
