package com.ld.sqysj

// 任务操作类型枚举
enum class TaskAction {
    /**
     * Reordering these constants changes their ordinal values.
     */
    CANCEL,   // 取消任务
    REMOVE,   // 删除任务
    RETRY     // 重试任务
}
