package com.ld.sqysj.adapter

/**
 * 剩余时长信息数据类
 */
data class RemainingTimeInfo(
    val text: String,        // 显示文本
    val days: Int,           // 剩余天数
    val totalHours: Int      // 剩余总小时数
)
