package com.ld.sqysj.network.model

/**
 * 公告条目
 */
data class AnnouncementItem(
    val announcementContent: String = ""
)
