package com.ld.sqysj.manager

import android.net.Uri

/**
 * 上传任务数据类
 */
data class UploadTask(
    val id: String,
    val userId: Int,
    val fileName: String,
    val fileUri: Uri,
    val type: UploadType,
    var status: UploadStatus,
    var progress: Int,
    var message: String,
    var totalBytes: Long = 0L,      // 文件总大小（字节）
    var uploadedBytes: Long = 0L,   // 已上传字节数
    var bytesPerSecond: Long = 0L,  // 上传速度（字节/秒）
    val startTime: Long = System.currentTimeMillis()
)
