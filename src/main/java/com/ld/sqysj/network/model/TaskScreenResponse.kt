package com.ld.sqysj.network.model

/**
 * 设备主机 task_screen 接口的回复：截图 base64 位于 data.images["000"]
 */
data class TaskScreenResponse(
    val success: Boolean = false,
    val data: TaskScreenData? = null
)

data class TaskScreenData(
    val images: Map<String, String>? = null
)
