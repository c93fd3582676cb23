/*
 * Describes one version entry with its version number, download link, force_update flag and update
 * content text.
 */
package com.ld.sqysj.network.model

data class UpdateInfo(
    val id: Int,
    val version_num: String,
    val download_link: String,
    val force_update: Boolean,
    val up_date_content: String
)
