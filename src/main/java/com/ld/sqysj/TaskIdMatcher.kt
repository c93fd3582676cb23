/*
 * Tests whether another upload task has the same id as the stored one.
 */
package com.ld.sqysj

import com.ld.sqysj.manager.UploadTask

/**
 * 任务ID匹配器
 * 用于检查任务ID是否与指定任务相同
 */
class TaskIdMatcher(private val task: UploadTask) : Function1<UploadTask, Boolean> {
    override fun invoke(other: UploadTask): Boolean = other.id == task.id
}
