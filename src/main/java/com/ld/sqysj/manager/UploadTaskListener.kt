/*
 * Callbacks through which UploadTaskManager reports tasks being stored or changed.
 */
package com.ld.sqysj.manager

/**
 * 上传任务监听器接口
 */
interface UploadTaskListener {
    fun onTaskAdded(task: UploadTask)
    fun onTaskUpdated(task: UploadTask)
}
