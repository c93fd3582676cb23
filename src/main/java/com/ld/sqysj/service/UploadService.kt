/*
 * Runs file uploads in a foreground service. Callers start it through startApkUpload or
 * startSmallFileUpload, which pack the task data into an intent; onStartCommand passes that intent
 * to handleUploadRequest. That method enters the foreground, registers an UploadTask with
 * UploadTaskManager and launches an IO coroutine. The coroutine waits on a one-permit semaphore so
 * uploads run one at a time, hashes the file, has the server validate size and hash, then uploads
 * through CloudStoreApi while updating the shared task object and the progress notification.
 * Cancellation comes back through onTaskUpdated, and a counter of active requests decides when the
 * service leaves the foreground and stops.
 */
package com.ld.sqysj.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.ld.sqysj.SplashActivity
import com.ld.sqysj.WebViewActivity
import com.ld.sqysj.manager.UploadStatus
import com.ld.sqysj.manager.UploadTask
import com.ld.sqysj.manager.UploadTaskListener
import com.ld.sqysj.manager.UploadTaskManager
import com.ld.sqysj.manager.UploadType
import com.ld.sqysj.network.CloudStoreApi
import com.ld.sqysj.network.RetrofitManager
import com.ld.sqysj.network.model.FileValidationRequest
import com.ld.sqysj.utils.FileHashUtils
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call

/**
 * Implements UploadTaskListener so that task changes made anywhere, including cancellation from
 * the UI, reach onTaskUpdated. The listener is registered in onCreate and removed in onDestroy.
 */
class UploadService : Service(), UploadTaskListener {
    
    /**
     * Started-only service: binding returns no interface, and all work arrives through start
     * intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null
    
    /**
     * 通知管理器
     */
    private var notificationManager: NotificationManager? = null
    
    /**
     * Holds the notification constants, the intent keys that handleUploadRequest reads back, and
     * the two static entry points used to start an upload.
     */
    companion object {
        /**
         * 日志标签
         */
        private const val TAG = "UploadService"
        
        /**
         * 通知渠道 ID
         */
        private const val CHANNEL_ID = "upload_channel"

        /**
         * 上传结果通知渠道 ID
         */
        private const val RESULT_CHANNEL_ID = "upload_result_channel"
        
        /**
         * 通知 ID
         */
        private const val NOTIFICATION_ID = 1001
        
        /**
         * 完成通知 ID 基准值
         */
        private const val COMPLETION_NOTIFICATION_ID = 1002
        
        /**
         * 通知渠道名称
         */
        private const val CHANNEL_NAME = "文件上传"
        
        /**
         * Intent Action: 开始上传
         */
        const val ACTION_START_UPLOAD = "start_upload"
        
        /**
         * Intent Action: 停止服务
         */
        const val ACTION_STOP_SERVICE = "stop_service"
        /**
         * Intent Extra: 任务 ID
         */
        const val EXTRA_TASK_ID = "task_id"
        /**
         * Intent Extra: 用户 ID
         */
        const val EXTRA_USER_ID = "user_id"
        /**
         * Intent Extra: 文件 URI
         */
        const val EXTRA_FILE_URI = "file_uri"
        /**
         * Intent Extra: 文件名
         */
        const val EXTRA_FILE_NAME = "file_name"
        /**
         * Intent Extra: 上传类型
         */
        const val EXTRA_UPLOAD_TYPE = "upload_type"

        /**
         * 启动 APK 文件上传
         *
         * 启动前台服务并执行 APK 文件上传任务
         *
         * @param context 上下文
         * @param taskId 任务 ID
         * @param userId 用户 ID
         * @param fileUri 文件 URI
         * @param fileName 文件名
         */
        fun startApkUpload(
            context: Context,
            taskId: String,
            userId: Int,
            fileUri: Uri,
            fileName: String
        ) {
            // On Android 14 and later, a data-sync foreground service cannot start without this
            // permission. The helper checks it first and returns after only logging, so the caller
            // gets no signal that nothing was started.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val hasDataSyncPermission = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC
                ) == PackageManager.PERMISSION_GRANTED
                if (!hasDataSyncPermission) {
                    Log.e(TAG, "FOREGROUND_SERVICE_DATA_SYNC permission not granted")
                    return
                }
            }
            // handleUploadRequest rejects the intent if any extra is missing or the user ID is 0,
            // so callers must pass a non-zero userId. The type string must equal an UploadType
            // constant name, because it is turned back into the enum with valueOf.
            val intent = Intent(context, UploadService::class.java).apply {
                action = ACTION_START_UPLOAD
                putExtra(EXTRA_TASK_ID, taskId)
                putExtra(EXTRA_USER_ID, userId)
                putExtra(EXTRA_FILE_URI, fileUri)
                putExtra(EXTRA_FILE_NAME, fileName)
                putExtra(EXTRA_UPLOAD_TYPE, "APK")
            }
            // On O and later, startForegroundService obliges the service to call startForeground
            // soon after. handleUploadRequest does this on both its valid and invalid paths. A
            // SecurityException is only logged.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: SecurityException) {
                Log.e(TAG, "Failed to start upload service", e)
            }
        }

        /**
         * 启动小文件上传
         *
         * 启动前台服务并执行小文件上传任务
         *
         * @param context 上下文
         * @param taskId 任务 ID
         * @param userId 用户 ID
         * @param fileUri 文件 URI
         * @param fileName 文件名
         */
        fun startSmallFileUpload(
            context: Context,
            taskId: String,
            userId: Int,
            fileUri: Uri,
            fileName: String
        ) {
            // Same permission gate and start path as startApkUpload; only the upload type extra
            // differs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val hasDataSyncPermission = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC
                ) == PackageManager.PERMISSION_GRANTED
                if (!hasDataSyncPermission) {
                    Log.e(TAG, "FOREGROUND_SERVICE_DATA_SYNC permission not granted")
                    return
                }
            }
            val intent = Intent(context, UploadService::class.java).apply {
                action = ACTION_START_UPLOAD
                putExtra(EXTRA_TASK_ID, taskId)
                putExtra(EXTRA_USER_ID, userId)
                putExtra(EXTRA_FILE_URI, fileUri)
                putExtra(EXTRA_FILE_NAME, fileName)
                // Selects the UploadType.SMALL_FILE branch in the job, which sends no file hash to
                // CloudStoreApi.
                putExtra(EXTRA_UPLOAD_TYPE, "SMALL_FILE")
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: SecurityException) {
                Log.e(TAG, "Failed to start upload service", e)
            }
        }
    }
    
    /**
     * 当前上传任务计数器
     */
    private val currentUploadCount = AtomicInteger(0)
    /**
     * 协程任务管理映射
     */
    private val uploadJobs = ConcurrentHashMap<String, Job>()
    /**
     * OkHttp Call 管理映射
     */
    private val uploadCalls = ConcurrentHashMap<String, Call>()
    /**
     * 上传信号量（限制并发数为 1）
     */
    private val uploadSemaphore = Semaphore(1, true)
    /**
     * 主线程 Handler
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * 最近一次启动命令的 ID
     */
    private var lastStartId = 0

    /**
     * The channels must exist before the first notification is posted. Registering as a listener
     * here means cancellations are seen for every task this instance starts.
     */
    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createNotificationChannel()
        UploadTaskManager.addListener(this)
    }
    
    /**
     * Cancels every job and OkHttp call still tracked. Jobs are launched ATOMIC, so each one still
     * runs its finally block and releases the semaphore permit.
     */
    override fun onDestroy() {
        super.onDestroy()
        uploadJobs.values.forEach { it.cancel() }
        uploadJobs.clear()
        uploadCalls.values.forEach { it.cancel() }
        uploadCalls.clear()
        UploadTaskManager.removeListener(this)
    }

    /**
     * Saves the latest startId so that stopSelf(lastStartId) stops the service only if no newer
     * start request has arrived. With START_STICKY, a restart by the system delivers a null
     * intent, which matches no branch and starts no upload.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        when (intent?.action) {
            ACTION_START_UPLOAD -> {
                intent?.let { handleUploadRequest(it) }
            }
            ACTION_STOP_SERVICE -> {
                stopSelf()
            }
        }
        return START_STICKY
    }
    
    private fun handleUploadRequest(intent: Intent) {
        val taskId = intent.getStringExtra(EXTRA_TASK_ID)
        // getIntExtra defaults to 0, so a missing user ID and an explicit 0 are both treated as
        // invalid below.
        val userId = intent.getIntExtra(EXTRA_USER_ID, 0)
        val fileUri = intent.getParcelableExtra<Uri>(EXTRA_FILE_URI)
        val fileName = intent.getStringExtra(EXTRA_FILE_NAME)
        val uploadType = intent.getStringExtra(EXTRA_UPLOAD_TYPE)
        
        if (taskId == null || userId == 0 || fileUri == null || fileName == null || uploadType == null) {
            Log.e(TAG, "Invalid upload request, user ID: $userId")
            // Started by startForegroundService, the service must enter the foreground before it
            // stops; while an upload runs it is there already.
            if (currentUploadCount.get() == 0) {
                startForeground(NOTIFICATION_ID, createNotification("正在准备上传", fileName.orEmpty(), 0))
                stopForeground(true)
                // A placeholder notification satisfies the foreground obligation and is removed
                // again. The service then stops only if this request was the most recent start.
                stopSelf(lastStartId)
            }
            return
        }
        
        // The counter is incremented only after startForeground succeeds, so the failure paths
        // below leave no count that no job would ever remove. On Q and later the data-sync type is
        // passed explicitly.
        try {
            val notif = createNotification("正在准备上传", fileName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(NOTIFICATION_ID, notif)
            }
            currentUploadCount.incrementAndGet()
        } catch (e: SecurityException) {
            Log.e(TAG, "启动前台服务失败", e)
            stopSelf()
            return
        } catch (e: Exception) {
            Log.e(TAG, "启动前台服务时发生未知错误", e)
            stopSelf()
            return
        }
        
        // This single task object is mutated by the job and by onProgress, and it is republished
        // through updateTask after each change. It starts as PREPARING with progress 0.
        val task = UploadTask(
            id = taskId,
            userId = userId,
            fileName = fileName,
            fileUri = fileUri,
            type = UploadType.valueOf(uploadType),
            status = UploadStatus.PREPARING,
            progress = 0,
            message = "准备上传..."
        )
        
        // Publishing the task lets other code see it and cancel it. A cancel arrives here as a
        // CANCELLED status in onTaskUpdated.
        UploadTaskManager.addTask(task)
        
        // These three values persist across calls of the onProgress closure for this one request.
        // lastTime is reset just before the upload starts, so the first speed sample is measured
        // from that moment.
        var lastTime = 0L
        var lastBytes = 0L
        var smoothedSpeed = 0L
        
        // Receives the OkHttp call currently in flight so a cancel can abort it. A null clears the
        // tracked call.
        val onCall: (Call?) -> Unit = { call ->
            trackCall(taskId, call)
        }
        // Throwing InterruptedException from inside the progress callback is how a cancelled task
        // stops the upload mid-transfer. The catch below turns it into the CANCELLED state.
        val onProgress: (Long, Long, String) -> Unit = { uploadedBytes, totalBytes, displayName ->
            if (task.status == UploadStatus.CANCELLED) {
                throw InterruptedException("上传已取消")
            }
            val now = System.currentTimeMillis()
            if (uploadedBytes >= lastBytes && now > lastTime) {
                // Speed is in bytes per second and is smoothed with a 70/30 weighting. For
                // example, 500,000 bytes in 250 ms gives 2,000,000; with a previous value of
                // 1,000,000 the result is (7,000,000 + 6,000,000) / 10 = 1,300,000. Samples with
                // no elapsed time are skipped to avoid division by zero, samples where the count
                // went backwards are skipped, and zero-rate samples leave the last speed
                // unchanged.
                val currentSpeed = (uploadedBytes - lastBytes) * 1000 / (now - lastTime)
                if (currentSpeed > 0) {
                    smoothedSpeed = if (smoothedSpeed == 0L) currentSpeed
                    else (smoothedSpeed * 7 + currentSpeed * 3) / 10
                }
                lastTime = now
                lastBytes = uploadedBytes
            }
            task.uploadedBytes = uploadedBytes
            task.totalBytes = totalBytes
            task.bytesPerSecond = smoothedSpeed
            task.progress = if (totalBytes > 0) {
                (uploadedBytes * 100 / totalBytes).toInt().coerceIn(0, 99)
            } else {
                // Progress is capped at 99 so that only the success branch shows 100. For example,
                // 734 of 1000 bytes gives 73, and 1000 of 1000 still gives 99. A total of 0 or
                // less shows 0, which createNotification draws as an indeterminate bar.
                0
            }
            task.message = displayName
            UploadTaskManager.updateTask(task)
            updateNotification("正在上传文件", fileName, task.progress)
        }
        
        // Each job gets its own scope, not tied to the service lifecycle; onDestroy cancels it
        // through uploadJobs. Started ATOMIC, a job cancelled before it is dispatched still runs,
        // so its finally ends the task and stops the service.
        val uploadJob = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.ATOMIC) {
            // Records whether a permit is owed back, so the finally block releases only a permit
            // that was actually taken.
            var permitAcquired = false
            try {
                // This blocks an IO thread until the single permit is free. The semaphore is fair,
                // so waiting uploads proceed in arrival order. An interrupt here surfaces as
                // InterruptedException and is treated as a cancellation.
                uploadSemaphore.acquire()
                permitAcquired = true
                
                // A task cancelled while it waited for the permit skips all work. The finally
                // block still clears tracking and counts the request down.
                if (task.status == UploadStatus.CANCELLED) {
                    return@launch
                }
                
                task.message = "正在校验文件..."
                UploadTaskManager.updateTask(task)
                // Progress 0 draws an indeterminate bar with the preparing subtext.
                withContext(Dispatchers.Main) {
                    updateNotification("正在校验文件", fileName, 0)
                }

                // The size is stored before hashing, so the task shows its total while the
                // possibly slow hash runs.
                val fileSize = FileHashUtils.getFileSize(this@UploadService, fileUri)
                task.totalBytes = fileSize
                UploadTaskManager.updateTask(task)

                val fileHash = FileHashUtils.calculateSHA256(this@UploadService, fileUri)
                if (fileHash == null) {
                    showUploadFailure(task, fileName, "无法计算文件哈希值")
                    return@launch
                }

                val validationRequest = FileValidationRequest(
                    userId = userId,
                    fileSize = fileSize,
                    fileHash = fileHash
                )

                Log.d(TAG, "后台服务文件校验: $fileName")

                // This is a synchronous request on the IO thread. Any exception, including one
                // caused by a cancelled call, is reported as a connection failure.
                val validationResponse = try {
                    RetrofitManager.apiService.validateFileUpload(validationRequest).execute()
                } catch (e: Exception) {
                    showUploadFailure(task, fileName, "文件校验失败: 与服务器连接异常")
                    return@launch
                }

                if (!validationResponse.isSuccessful) {
                    Log.e(TAG, "文件校验HTTP请求失败: $fileName, 状态码: ${validationResponse.code()}")
                    showUploadFailure(task, fileName, "文件校验失败: HTTP ${validationResponse.code()}")
                    return@launch
                }

                // A null body makes the code null. Null differs from 200, so it takes the
                // generic-failure branch with its default message.
                val validationBody = validationResponse.body()
                val validationCode = validationBody?.code
                if (validationCode != 200) {
                    if (validationCode == 422) {
                        Log.d(TAG, "文件已存在: $fileName")
                        // The code can only equal 422 when the body is non-null. The server's msg
                        // becomes the failure reason.
                        showUploadFailure(task, fileName, validationBody!!.msg)
                    } else {
                        val reason = validationBody?.msg ?: "文件校验失败"
                        Log.e(TAG, "文件校验失败: $fileName, 错误: $reason")
                        showUploadFailure(task, fileName, reason)
                    }
                    return@launch
                }

                Log.d(TAG, "文件校验通过，开始上传: $fileName")
                task.status = UploadStatus.UPLOADING
                task.message = "正在上传..."
                UploadTaskManager.updateTask(task)
                withContext(Dispatchers.Main) {
                    // Progress 1 switches the notification from the indeterminate bar to a
                    // determinate bar at 1%.
                    updateNotification("正在上传文件", fileName, 1)
                }
                
                lastTime = System.currentTimeMillis()
                // The when covers both UploadType values. Only the APK upload receives the
                // precomputed hash.
                val result = when (task.type) {
                    UploadType.APK -> {
                        CloudStoreApi.uploadApkFile(
                            this@UploadService,
                            userId,
                            fileUri,
                            fileName,
                            fileHash,
                            taskId,
                            onCall,
                            onProgress
                        )
                    }
                    UploadType.SMALL_FILE -> {
                        CloudStoreApi.uploadSmallFile(
                            this@UploadService,
                            userId,
                            fileUri,
                            fileName,
                            taskId,
                            onCall,
                            onProgress
                        )
                    }
                }
                
                // Only a result code of 200 counts as success. Anything else goes to
                // showUploadFailure with the result's msg, or a default when msg is absent.
                if (result.optInt("code") == 200) {
                    task.status = UploadStatus.COMPLETED
                    task.progress = 100
                    task.uploadedBytes = task.totalBytes
                    task.bytesPerSecond = 0L
                    task.message = "上传完成"
                    UploadTaskManager.updateTask(task)
                    // setPackage limits delivery of this broadcast to this app's own receivers.
                    sendBroadcast(Intent("com.ld.sqysj.action.H5_CLOUD_DISK_CHANGED").setPackage(packageName))
                    showCompletionNotification(fileName, true)
                } else {
                    val errorMsg = result.optString("msg", "上传失败")
                    showUploadFailure(task, fileName, errorMsg)
                }
            } catch (e: InterruptedException) {
                task.status = UploadStatus.CANCELLED
                task.message = "上传已取消"
            } catch (e: Exception) {
                // Once the task is CANCELLED, other exceptions are treated as part of the cancel
                // rather than as failures; cancelling an OkHttp call makes it throw an
                // IOException, for instance.
                if (task.status == UploadStatus.CANCELLED) {
                    task.message = "上传已取消"
                } else {
                    val reason = uploadFailureReason(e)
                    showUploadFailure(task, fileName, reason)
                    Log.e(TAG, "Upload failed: $fileName", e)
                }
            } finally {
                // Publishes the final state, drops tracking, and returns the permit so the next
                // queued upload can start.
                UploadTaskManager.updateTask(task)
                uploadJobs.remove(taskId)
                uploadCalls.remove(taskId)
                
                if (permitAcquired) {
                    uploadSemaphore.release()
                }
                
                // The task stays visible in its final state for 3 seconds before it is removed
                // from UploadTaskManager.
                mainHandler.postDelayed({
                    UploadTaskManager.removeTask(taskId)
                }, 3000)
                
                // Each started request adds one to the counter and each finished job removes one.
                // The service leaves the foreground and stops only when the last job ends. Result
                // notifications use other IDs, so they stay visible. Counted down on the main
                // thread, where requests are counted, and stopped by the last start id, so a request
                // that arrives meanwhile keeps the service.
                mainHandler.post {
                    if (currentUploadCount.decrementAndGet() <= 0) {
                        stopForeground(true)
                        stopSelf(lastStartId)
                    }
                }
            }
        }
        // A cancel that arrived before the job was stored would find no job in onTaskUpdated.
        // Checking the status after storing it covers that gap.
        uploadJobs[taskId] = uploadJob
        if (task.status == UploadStatus.CANCELLED) {
            uploadJob.cancel()
        }
    }

    /**
     * Maps exception text to a user-facing reason. A message such as "HTTP 409: File already
     * exists" matches case-insensitively; a null or blank message becomes the generic failure
     * text; any other text is shown as is.
     */
    private fun uploadFailureReason(error: Throwable): String {
        val message = error.message.orEmpty().trim()
        return when {
            message.contains("file already exists", ignoreCase = true) -> "文件已存在"
            message.isBlank() -> "上传失败"
            else -> message
        }
    }

    /**
     * Called from the IO coroutine. It marks the task FAILED, replaces a blank reason with the
     * default text, publishes the task, and posts a result notification.
     */
    private fun showUploadFailure(task: UploadTask, fileName: String, reason: String) {
        task.status = UploadStatus.FAILED
        task.message = if (reason.isBlank()) "上传失败" else reason
        UploadTaskManager.updateTask(task)
        showCompletionNotification(fileName, false, task.message)
    }
    
    /**
     * 创建通知渠道
     *
     * 为 Android 8.0 及以上版本创建通知渠道
     */
    private fun createNotificationChannel() {
        // Creates two channels: a high-importance progress channel and a default-importance
        // results channel, both without sound or vibration. Once a channel exists, creating it
        // again only updates its name and description, so importance and behavior changes here do
        // not reach existing installs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "显示文件上传进度"
                setShowBadge(true)
                enableLights(true)
                enableVibration(false)
                setSound(null, null)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            
            notificationManager?.createNotificationChannel(channel)
            
            notificationManager?.let { manager ->
                val resultChannel = NotificationChannel(
                    RESULT_CHANNEL_ID,
                    "文件上传结果",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = "显示文件上传结果"
                    setShowBadge(true)
                    enableLights(false)
                    enableVibration(false)
                    setSound(null, null)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                }
                manager.createNotificationChannel(resultChannel)
            }
        }
    }
    
    /**
     * Encodes state in progress: 0 is an indeterminate preparing bar, a negative value means
     * failed, 1 to 99 is a percentage bar, and 100 or more means done. The notification is ongoing
     * only for 0 to 99.
     */
    private fun createNotification(title: String, fileName: String, progress: Int): Notification {
        // Opens the cloud-disk page, or SplashActivity when no route intent is returned. Request
        // code 0 with FLAG_UPDATE_CURRENT makes all of this service's notifications share one
        // PendingIntent.
        val intent = WebViewActivity.h5RouteIntent(this, "/cloud-disk")
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent ?: Intent(this, SplashActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(if (progress == 100) "上传完成" else title)
            .setContentText(fileName)
            .setContentIntent(pendingIntent)
            .setOngoing(progress < 100 && progress >= 0)
            .setAutoCancel(false)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(0)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setShowWhen(true)

        when {
            progress == 0 -> {
                builder.setProgress(0, 0, true)
                    .setSubText("准备中...")
            }
            progress < 0 -> {
                builder.setProgress(0, 0, false)
                    .setContentTitle("上传失败")
                    .setSubText("点击查看详情")
                    .setSmallIcon(android.R.drawable.stat_notify_error)
                    .setAutoCancel(false)
                    .setOngoing(false)
            }
            progress < 100 -> {
                builder.setProgress(100, progress, false)
                    .setSubText("$progress%")
            }
            else -> {
                builder.setProgress(0, 0, false)
                    .setSubText("点击查看详情")
                    .setContentTitle("上传完成")
                    .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                    .setOngoing(false)
            }
        }

        return builder.build()
    }
    
    /**
     * Reuses NOTIFICATION_ID, so the foreground notification is replaced in place. It is called
     * from both the main thread and IO threads, and failures are only logged.
     */
    fun updateNotification(title: String, fileName: String, progress: Int) {
        try {
            val notification = createNotification(title, fileName, progress)
            notificationManager?.notify(NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            Log.e(TAG, "更新通知失败", e)
        }
    }
    
    /**
     * Result notifications go to the results channel under IDs separate from the foreground one,
     * so stopForeground(true) does not remove them.
     */
    private fun showCompletionNotification(fileName: String, isSuccess: Boolean, errorMessage: String = "") {
        try {
            val intent = WebViewActivity.h5RouteIntent(this, "/cloud-disk")
            val pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent ?: Intent(this, SplashActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            val notification = NotificationCompat.Builder(this, RESULT_CHANNEL_ID)
                .apply {
                    if (isSuccess) {
                        setSmallIcon(android.R.drawable.stat_sys_upload_done)
                        setContentTitle("上传完成")
                        setContentText(fileName)
                        setSubText("点击查看详情")
                    } else {
                        setSmallIcon(android.R.drawable.stat_notify_error)
                        setContentTitle("上传失败")
                        setContentText(if (errorMessage.isNotEmpty()) "$fileName: $errorMessage" else fileName)
                        setSubText(if (errorMessage.isNotEmpty()) errorMessage else "点击查看详情")
                    }
                }
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(0)
                .setShowWhen(true)
                .setOngoing(false)
                .build()
            
            // The ID depends only on the file name. Two uploads with the same name share one
            // result notification, and the later one replaces the earlier.
            val notificationId = COMPLETION_NOTIFICATION_ID + fileName.hashCode()
            notificationManager?.notify(notificationId, notification)
        } catch (e: Exception) {
            Log.e(TAG, "创建完成通知失败", e)
        }
    }
    
    private fun checkNotificationPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    override fun onTaskAdded(task: UploadTask) {
    }

    /**
     * Reacts only to CANCELLED. Cancelling a coroutine job does not interrupt blocking work such
     * as the semaphore wait or a synchronous request. The call is therefore cancelled first, and
     * the status check in onProgress ends the transfer loop.
     */
    override fun onTaskUpdated(task: UploadTask) {
        when (task.status) {
            UploadStatus.CANCELLED -> {
                uploadCalls[task.id]?.cancel()
                uploadJobs[task.id]?.cancel()
            }
            else -> Unit
        }
    }

    /**
     * Keeps at most one live call per task, replaced on each new call. A cancel therefore aborts
     * whichever request is currently running.
     */
    private fun trackCall(taskId: String, call: Call?) {
        if (call == null) {
            uploadCalls.remove(taskId)
        } else {
            uploadCalls[taskId] = call
        }
    }
}
