/*
 * Keeps two lists on the UI thread. The first is the current user's upload tasks, seeded from
 * UploadTaskManager and then kept current through its listener callbacks. The second is the cloud
 * files of the selected tab, fetched through Retrofit each time the tab changes or an upload
 * completes. Uploads from the file picker, the app picker and retry all go through checkAndUpload,
 * which hashes on IO and lets the server validate the file before the upload starts. The user id
 * is read once in onCreate and used by every request. The listener is removed in onDestroy.
 */
package com.ld.sqysj

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.format.Formatter
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ld.sqysj.manager.AppCacheManager
import com.ld.sqysj.manager.UploadStatus
import com.ld.sqysj.manager.UploadTask
import com.ld.sqysj.manager.UploadTaskListener
import com.ld.sqysj.manager.UploadTaskManager
import com.ld.sqysj.manager.UploadType
import com.ld.sqysj.network.RetrofitManager
import com.ld.sqysj.network.model.BaseResponse
import com.ld.sqysj.network.model.CloudFile
import com.ld.sqysj.network.model.DeviceListResponse
import com.ld.sqysj.network.model.FileValidationRequest
import com.ld.sqysj.utils.CustomToast
import com.ld.sqysj.utils.FileHashUtils
import java.io.File
import java.text.Collator
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 我的网盘：上传本地文件或已安装的应用，查看本用户的上传任务（取消、删除、重试），按类型浏览云盘文件，
 * 并把文件推送到多台设备或推送/安装到一台设备。
 */
class CloudDiskActivity : AppCompatActivity(), UploadTaskListener {

    /** 一个已安装的应用（由 [AppCacheManager] 构建）。 */
    data class AppInfo(
        val packageName: String,
        val name: String,
        val versionName: String,
        val size: Long,
        val icon: Drawable,
        val apkPath: String
    )

    /**
     * Maps each tab view id to the server's file type. mapOf keeps insertion order, and the map
     * drives both the tab clicks and the highlight colors.
     */
    private val tabs = mapOf(R.id.tab_app to "apk", R.id.tab_image to "img", R.id.tab_doc to "doc")
    /**
     * Stays 0 when app_prefs holds no user_id, and checkAndUpload refuses id 0.
     */
    private var userId = 0
    /**
     * Matches the first tab. It also decides whether file rows offer install or push.
     */
    private var fileType = "apk"
    private val tasks = mutableListOf<UploadTask>()
    private val files = mutableListOf<CloudFile>()
    private val taskAdapter = TaskAdapter()
    private val fileAdapter = FileAdapter()

    /**
     * Registered as a property so registration happens before the activity starts, as the Activity
     * Result API needs.
     */
    private val pickFile = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) checkAndUpload(userId, uri, displayName(uri))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_disk)
        userId = getSharedPreferences("app_prefs", MODE_PRIVATE).getInt("user_id", 0)

        findViewById<RecyclerView>(R.id.rv_tasks).apply {
            layoutManager = LinearLayoutManager(this@CloudDiskActivity)
            adapter = taskAdapter
        }
        findViewById<RecyclerView>(R.id.rv_files).apply {
            layoutManager = LinearLayoutManager(this@CloudDiskActivity)
            adapter = fileAdapter
        }
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_upload_file).setOnClickListener { pickFile.launch("*/*") }
        findViewById<View>(R.id.btn_upload_app).setOnClickListener { pickApp() }
        tabs.forEach { (id, type) ->
            findViewById<View>(id).setOnClickListener {
                fileType = type
                loadCloudFiles()
            }
        }

        // The list is seeded before the listener is added. Later updates replace entries by id, so
        // a task seeded here is not duplicated.
        tasks.addAll(UploadTaskManager.tasksForUser(userId))
        UploadTaskManager.addListener(this)
        loadCloudFiles()
    }

    override fun onDestroy() {
        UploadTaskManager.removeListener(this)
        super.onDestroy()
    }

    /**
     * A new task takes the same path as an update: drop by id, then re-add if present.
     */
    override fun onTaskAdded(task: UploadTask) = onTaskUpdated(task)

    // Called on the upload threads. A removed task also comes here, and is then no longer among
    // the user's tasks.
    override fun onTaskUpdated(task: UploadTask) = runOnUiThread {
        // Presence is checked against the manager's current list, so a removed task is dropped and
        // not added back.
        val present = UploadTaskManager.tasksForUser(userId).any(TaskIdMatcher(task))
        tasks.removeAll(TaskIdMatcher(task))
        if (present) tasks.add(task)
        tasks.sortWith(UploadTaskStartTimeComparator())
        taskAdapter.notifyDataSetChanged()
        // Every COMPLETED update for a listed task reloads the file list of the current tab.
        if (present && task.status == UploadStatus.COMPLETED) loadCloudFiles()
    }

    /**
     * Cancel and remove only ask the manager; the list changes when its callback arrives. Retry
     * starts a fresh check with the same uri and name, keeping the APK flag from the task's type.
     */
    private fun onTaskAction(task: UploadTask, action: TaskAction) {
        when (action) {
            TaskAction.CANCEL -> UploadTaskManager.cancelTask(userId, task.id)
            TaskAction.REMOVE -> UploadTaskManager.removeTask(task.id)
            TaskAction.RETRY -> checkAndUpload(userId, task.fileUri, task.fileName, task.type == UploadType.APK)
        }
    }

    private fun pickApp() {
        // The dialog cannot be cancelled and is dismissed in the callback whatever the result.
        val loading = AlertDialog.Builder(this).setMessage("正在加载应用列表...").setCancelable(false).show()
        AppCacheManager.preloadApps(this) { success, message ->
            loading.dismiss()
            // The app list can finish loading after the activity is destroyed; in that case no
            // dialog is shown.
            if (isDestroyed) return@preloadApps
            // Shows the toast, then stops; showShort's Unit is the lambda's result.
            if (!success) return@preloadApps CustomToast.showShort(this, message)
            val apps = AppCacheManager.getCachedApps(this)
                .sortedWith(Comparator(AppInfoNameOrder(Collator.getInstance(Locale.CHINA))))
            val adapter = object : ArrayAdapter<AppInfo>(this, R.layout.item_app, apps) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val view = convertView ?: layoutInflater.inflate(R.layout.item_app, parent, false)
                    val app = apps[position]
                    view.findViewById<ImageView>(R.id.iv_app_icon).setImageDrawable(app.icon)
                    view.findViewById<TextView>(R.id.tv_app_name).text = app.name
                    view.findViewById<TextView>(R.id.tv_app_info).text = "V${app.versionName} | ${size(app.size)}"
                    return view
                }
            }
            AlertDialog.Builder(this).setTitle("选择应用")
                .setAdapter(adapter) { _, which ->
                    val app = apps[which]
                    // Uploads the installed APK as a file uri named "<name>.apk", with the APK
                    // flag forced on.
                    checkAndUpload(userId, Uri.fromFile(File(app.apkPath)), "${app.name}.apk", true)
                }
                .show()
        }
    }

    /**
     * The tabs are recolored before the request, so the highlight follows the tap at once.
     */
    private fun loadCloudFiles() {
        tabs.forEach { (id, type) ->
            findViewById<TextView>(id).setTextColor(
                getColor(if (type == fileType) android.R.color.holo_blue_light else android.R.color.darker_gray)
            )
        }
        // Captured so the callback can tell whether the user has switched tabs in the meantime.
        val type = fileType
        RetrofitManager.apiService.getCloudFiles(userId, type)
            .enqueue(object : Callback<BaseResponse<List<CloudFile>>> {
                override fun onResponse(
                    call: Call<BaseResponse<List<CloudFile>>>,
                    response: Response<BaseResponse<List<CloudFile>>>
                ) {
                    // An answer for a tab that the user has left is stale.
                    if (type != fileType) return
                    val body = response.body()
                    // A null body, such as from an HTTP error, also fails this check and shows the
                    // default message.
                    if (body?.code != 200) {
                        CustomToast.showShort(this@CloudDiskActivity, body?.msg ?: "获取云盘文件失败")
                        return
                    }
                    // The list is replaced whole; null data leaves it empty.
                    files.clear()
                    files.addAll(body.data.orEmpty())
                    fileAdapter.notifyDataSetChanged()
                }

                // On a network failure the old list stays on screen.
                override fun onFailure(call: Call<BaseResponse<List<CloudFile>>>, t: Throwable) {
                    CustomToast.showShort(this@CloudDiskActivity, "网络连接失败")
                }
            })
    }

    /** Lets the user pick one of the devices, then installs (apps) or pushes the file to it. */
    private fun pickDevice(file: CloudFile, install: Boolean) {
        RetrofitManager.apiService.getAllPhones(userId).enqueue(object : Callback<BaseResponse<DeviceListResponse>> {
            override fun onResponse(
                call: Call<BaseResponse<DeviceListResponse>>,
                response: Response<BaseResponse<DeviceListResponse>>
            ) {
                // A dialog cannot be shown on a finishing or destroyed activity.
                if (isFinishing || isDestroyed) return
                val body = response.body()
                if (body?.code != 200) {
                    CustomToast.showShort(this@CloudDiskActivity, body?.msg ?: "获取设备列表失败")
                    return
                }
                // Only devices in nonExpiredIDsData are listed; when it is null, the dialog has no
                // items.
                val devices = body.data.nonExpiredIDsData.orEmpty()
                AlertDialog.Builder(this@CloudDiskActivity).setTitle("选择设备")
                    .setItems(devices.map { it.nick_name.ifEmpty { "我的设备" } }.toTypedArray()) { _, which ->
                        val deviceId = devices[which].phone_id
                        // Runs on IO within lifecycleScope, which cancels it when the activity is
                        // destroyed.
                        lifecycleScope.launch(Dispatchers.IO) {
                            if (install) performInstallationToTarget(file.id, userId, deviceId)
                            else performFilePushToTarget(file.id, userId, deviceId)
                        }
                    }
                    .show()
            }

            override fun onFailure(call: Call<BaseResponse<DeviceListResponse>>, t: Throwable) {
                CustomToast.showShort(this@CloudDiskActivity, "网络连接失败")
            }
        })
    }

    /**
     * Formats bytes with the platform's locale-aware units.
     */
    private fun size(bytes: Long) = Formatter.formatFileSize(this, bytes)

    private inner class TaskAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = tasks.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.item_upload_task, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val task = tasks[position]
            val view = holder.itemView
            // PREPARING and UPLOADING count as running; running tasks offer cancel, all others
            // offer retry.
            val running = task.status == UploadStatus.PREPARING || task.status == UploadStatus.UPLOADING
            view.findViewById<TextView>(R.id.tv_task_name).text = task.fileName
            view.findViewById<ProgressBar>(R.id.progress_bar).progress = task.progress
            view.findViewById<TextView>(R.id.tv_task_status).text =
                "${task.message} ${task.progress}% ${size(task.uploadedBytes)}/${size(task.totalBytes)} ${size(task.bytesPerSecond)}/s"
            view.findViewById<Button>(R.id.btn_task_action).apply {
                text = if (running) "取消" else "重试"
                // A completed task shows no action button.
                visibility = if (task.status == UploadStatus.COMPLETED) View.GONE else View.VISIBLE
                setOnClickListener { onTaskAction(task, if (running) TaskAction.CANCEL else TaskAction.RETRY) }
            }
            view.findViewById<Button>(R.id.btn_task_remove).apply {
                // Only tasks that are not running can be removed.
                visibility = if (running) View.GONE else View.VISIBLE
                setOnClickListener { onTaskAction(task, TaskAction.REMOVE) }
            }
        }
    }

    private inner class FileAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = files.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.item_cloud_file, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val file = files[position]
            val view = holder.itemView
            // The label follows the current tab, not the file: every file under "apk" offers
            // install.
            val install = fileType == "apk"
            view.findViewById<TextView>(R.id.tv_file_name).text = file.file_name
            // A null size shows as 0 and a null date as blank.
            view.findViewById<TextView>(R.id.tv_file_info).text = "${size(file.file_size ?: 0L)}  ${file.created_at.orEmpty()}"
            // Pushing to several devices goes through FilePushSelectActivity with the file's id,
            // name and path.
            view.findViewById<View>(R.id.btn_push_devices).setOnClickListener {
                startActivity(
                    Intent(this@CloudDiskActivity, FilePushSelectActivity::class.java)
                        .putExtra(FilePushSelectActivity.EXTRA_FILE_ID, file.id)
                        .putExtra(FilePushSelectActivity.EXTRA_FILE_NAME, file.file_name)
                        .putExtra(FilePushSelectActivity.EXTRA_FILE_PATH, file.file_path)
                )
            }
            view.findViewById<Button>(R.id.btn_push_device).apply {
                text = if (install) "安装到设备" else "推送到设备"
                setOnClickListener { pickDevice(file, install) }
            }
        }
    }
}

/**
 * Hashes the file, has the server check it ([UploadValidationCallback]), which then starts its
 * upload task. The cloud disk and [LocalFilesActivity] both upload this way.
 */
internal fun AppCompatActivity.checkAndUpload(
    userId: Int,
    uri: Uri,
    fileName: String,
    isApk: Boolean = fileName.endsWith(".apk", ignoreCase = true)
) {
    // The upload service refuses user 0 (it would stop before it runs in the foreground).
    if (userId == 0) return CustomToast.showShort(this, "用户ID无效")
    // The dialog is handed to whichever path ends the check: the unhashable report, the validation
    // callback or the connection error.
    val dialog = AlertDialog.Builder(this).setMessage("正在校验文件...").setCancelable(false).show()
    // Runs on IO because hashing reads the whole file.
    lifecycleScope.launch(Dispatchers.IO) {
        try {
            val fileSize = FileHashUtils.getFileSize(this@checkAndUpload, uri)
            // A null hash switches to the main thread, reports the file and ends the coroutine.
            val fileHash = FileHashUtils.calculateSHA256(this@checkAndUpload, uri)
                ?: return@launch withContext(Dispatchers.Main) { reportUnhashableFile(dialog) }
            // Retrofit delivers UploadValidationCallback on the main thread.
            RetrofitManager.apiService
                .validateFileUpload(FileValidationRequest(userId = userId, fileSize = fileSize, fileHash = fileHash))
                .enqueue(UploadValidationCallback(dialog, isApk, this@checkAndUpload, userId, uri, fileName))
        } catch (e: Exception) {
            // Any exception from reading the size, hashing or building the request ends in the
            // connection-error dialog on the main thread.
            withContext(Dispatchers.Main) { showServerConnectionError(dialog, this@checkAndUpload) }
        }
    }
}

/** The name that the picked document shows, else the last part of its address. */
internal fun Context.displayName(uri: Uri): String =
    contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        // Reads only the first row. If the cursor is empty or the query returns null, the name
        // falls back to the uri's last segment, then to "file".
        if (it.moveToFirst()) it.getString(0) else null
    } ?: uri.lastPathSegment ?: "file"
