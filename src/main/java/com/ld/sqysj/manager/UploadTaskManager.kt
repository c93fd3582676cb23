/*
 * Keeps every upload task in memory, keyed by id, and reports each store or change to registered
 * listeners. The start methods only create a random id and hand it to UploadService. The map gets
 * a task only when addTask is later called with it. Listeners run one after another on the
 * caller's thread.
 */
package com.ld.sqysj.manager

import android.content.Context
import android.net.Uri
import android.util.Log
import com.ld.sqysj.service.UploadService
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * 上传任务管理器
 * 负责管理所有上传任务的生命周期、监听器和状态更新
 */
object UploadTaskManager {
    private const val TAG = "UploadTaskManager"
    
    // 存储所有上传任务
    private val uploadTasks = ConcurrentHashMap<String, UploadTask>()
    
    // 监听器集合
    private val listeners = mutableSetOf<UploadTaskListener>()
    
    /**
     * 添加任务监听器
     */
    fun addListener(listener: UploadTaskListener) {
        listeners.add(listener)
    }
    
    /**
     * 移除任务监听器
     */
    fun removeListener(listener: UploadTaskListener) {
        listeners.remove(listener)
    }
    
    /**
     * 开始APK上传任务
     */
    fun startApkUpload(context: Context, userId: Int, fileUri: Uri, fileName: String): String {
        // The id goes back to the caller before uploadTasks holds any task for it, so cancelTask
        // returns false for it until addTask runs.
        val taskId = UUID.randomUUID().toString()
        UploadService.startApkUpload(context, taskId, userId, fileUri, fileName)
        return taskId
    }
    
    /**
     * 开始小文件上传任务
     */
    fun startSmallFileUpload(context: Context, userId: Int, fileUri: Uri, fileName: String): String {
        val taskId = UUID.randomUUID().toString()
        UploadService.startSmallFileUpload(context, taskId, userId, fileUri, fileName)
        return taskId
    }
    
    /**
     * 添加任务
     */
    fun addTask(task: UploadTask) {
        // Storing under the id replaces any earlier task with that id. addTask and updateTask
        // differ only in which callback fires.
        uploadTasks[task.id] = task
        notifyTaskAdded(task)
    }
    
    /**
     * 更新任务
     */
    fun updateTask(task: UploadTask) {
        uploadTasks[task.id] = task
        notifyTaskUpdated(task)
    }
    
    /**
     * 获取用户的所有任务（按时间倒序）
     */
    fun tasksForUser(userId: Int): List<UploadTask> {
        // Newest first: tasks with startTime 2000 and 1000 are returned in that order.
        return uploadTasks.values
            .filter { it.userId == userId }
            .sortedByDescending { it.startTime }
    }
    
    /**
     * 取消任务
     */
    fun cancelTask(userId: Int, taskId: String): Boolean {
        val task = uploadTasks[taskId] ?: return false
        // Only the owning user can cancel, and only while the task is not COMPLETED, FAILED or
        // CANCELLED. A second cancel therefore returns false.
        if (task.userId == userId && task.status !in setOf(UploadStatus.COMPLETED, UploadStatus.FAILED, UploadStatus.CANCELLED)) {
            // Changes the stored object in place, so holders of the same reference see CANCELLED
            // before listeners are told.
            task.status = UploadStatus.CANCELLED
            task.message = "上传已取消"
            updateTask(task)
            return true
        }
        return false
    }
    
    /**
     * 移除任务
     */
    fun removeTask(taskId: String) {
        // Removal has no callback of its own, so listeners get onTaskUpdated with the removed
        // task. An unknown id notifies no one.
        uploadTasks.remove(taskId)?.let { removedTask ->
            notifyTaskUpdated(removedTask)
        }
    }
    
    /**
     * 通知监听器任务已添加
     */
    private fun notifyTaskAdded(task: UploadTask) {
        // A listener that throws is logged and skipped, and the remaining listeners are still
        // called.
        listeners.forEach { listener ->
            try {
                listener.onTaskAdded(task)
            } catch (e: Exception) {
                Log.e(TAG, "Error notifying task added", e)
            }
        }
    }
    
    /**
     * 通知监听器任务已更新
     */
    private fun notifyTaskUpdated(task: UploadTask) {
        listeners.forEach { listener ->
            try {
                listener.onTaskUpdated(task)
            } catch (e: Exception) {
                Log.e(TAG, "Error notifying task updated", e)
            }
        }
    }
}
