/*
 * Checks a remote config for a newer app version, prompts the user, then downloads and installs
 * the package. checkForUpdate runs fetchLatest on a new thread and posts the result to the main
 * looper through mainHandler, where isNewerVersion compares it with the installed versionName and
 * showUpdateDialog is shown. Choosing to update leads to startDownload, which enqueues a
 * DownloadManager job and hands it to showProgressDialog; that dialog polls the job and calls
 * installApk on success. If the external files directory or the download request fails,
 * openInBrowser hands the link to another app instead. ignoredInSession is process-wide state that
 * the dialog sets and later checks read.
 */
package com.ld.sqysj.manager

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.ld.sqysj.R
import com.ld.sqysj.common.AppConstants
import com.ld.sqysj.utils.CustomToast
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 应用内更新：通过接口拉取更新配置，按需弹窗提示并使用系统 DownloadManager 下载安装包，
 * 无法下载时回退到浏览器。
 */
object UpdateManager {

    private const val TAG = "UpdateManager"
    private const val UPDATE_CONFIG_URL = "https://h5.update.example/api/config/2"

    /**
     * Public so callers can compare them with the status string handed to the checkForUpdate
     * callback.
     */
    const val STATUS_AVAILABLE = "available"
    const val STATUS_LATEST = "latest"
    const val STATUS_IGNORED = "ignored"
    const val STATUS_FAILED = "failed"
    const val STATUS_UNSUPPORTED = "unsupported"

    // 本次运行期内用户忽略过更新，除非强制触发
    private var ignoredInSession = false

    /**
     * One client is shared by every fetchLatest call; a stalled connect fails after 10 s and a
     * stalled read after 15 s, and both end as STATUS_FAILED.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * The background fetch result and the download polls are posted here so they run on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 检测更新。
     * @param activity 用于展示弹窗、下载、安装的页面
     * @param force true 时忽略“本次运行期内忽略过”标记
     * @param callback 结果回调（主线程）：available(携带最新版本信息) / latest / ignored / failed
     */
    fun checkForUpdate(
        activity: Activity,
        force: Boolean,
        callback: ((status: String, info: UpdateInfo?) -> Unit)? = null
    ) {
        // A session ignore returns before any network call, and the callback then fires
        // synchronously on the caller's thread rather than through mainHandler.
        if (!force && ignoredInSession) {
            callback?.invoke(STATUS_IGNORED, null)
            return
        }
        Thread {
            // runCatching turns every exception from fetchLatest, including HTTP and parse errors,
            // into a failed Result that is handled on the main thread below.
            val result = runCatching { fetchLatest() }
            mainHandler.post {
                // If the activity went away during the request, nothing is shown and the callback
                // is never invoked.
                if (activity.isFinishing || activity.isDestroyed) return@post
                result.onSuccess { info ->
                    val current = currentVersion(activity)
                    // Example: installed "1.2.9" against remote "1.10" gives true, because 10 > 2
                    // in the second segment, so the dialog appears.
                    if (isNewerVersion(current, info.version_num)) {
                        // The dialog is shown before the callback fires, so STATUS_AVAILABLE
                        // reports that an update exists, not what the user chose.
                        showUpdateDialog(activity, info) { startDownload(activity, info) }
                        callback?.invoke(STATUS_AVAILABLE, info)
                    } else {
                        callback?.invoke(STATUS_LATEST, null)
                    }
                }.onFailure { e ->
                    Log.w(TAG, "检查更新失败", e)
                    callback?.invoke(STATUS_FAILED, null)
                }
            }
        }.start()
    }

    /** 同步拉取并解析最新更新配置（在后台线程调用） */
    private fun fetchLatest(): UpdateInfo {
        val request = Request.Builder().url(AppConstants.server(UPDATE_CONFIG_URL)).get().build()
        // use closes the response on every path, including the throws below.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("HTTP ${response.code}")
            }
            // A missing body becomes an empty string, which Gson parses to null, so it ends in the
            // "响应为空" error.
            val body = response.body?.string().orEmpty()
            val api = Gson().fromJson(body, ApiResponse::class.java)
                ?: throw IllegalStateException("响应为空")
            // 接口返回 200 表示成功
            if (api.code != 200) throw IllegalStateException("code=${api.code}")
            // The parse has two stages: the outer envelope first, then config_info as its own JSON
            // text.
            val configInfo = api.data?.config_info ?: throw IllegalStateException("缺少更新配置")
            // config_info 为 JSON 数组字符串，取第一个作为最新版本配置
            val infos = Gson().fromJson(configInfo, Array<UpdateInfo>::class.java)
            // An empty array or a literal null both end in an exception, so callers only ever
            // receive a non-null UpdateInfo.
            return infos?.firstOrNull() ?: throw IllegalStateException("更新配置为空")
        }
    }

    /** 当前应用 versionName，获取失败时为空串 */
    private fun currentVersion(context: Context): String {
        // Any lookup failure yields "", which parts reads as [0], so any remote version above zero
        // counts as newer.
        return runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        }.getOrElse { "" }
    }

    /** 取版本号“主干”数字段，去掉 `-` 后缀再按 `.` 拆成数字列表 */
    private fun parts(version: String): List<Int> =
        version.substringBefore('-').split('.').map { it.trim().toIntOrNull() ?: 0 }

    /** latest 是否高于 current（逐段数字比较） */
    private fun isNewerVersion(current: String, latest: String): Boolean {
        // parts drops everything from the first '-', splits on '.', and maps non-numeric segments
        // to 0; for example "2.3.1-beta" becomes [2,3,1] and "2.x" becomes [2,0].
        val c = parts(current)
        val l = parts(latest)
        // The shorter list is padded with zeros, so "1.2" and "1.2.0" compare equal.
        val max = maxOf(c.size, l.size)
        for (i in 0 until max) {
            val cv = c.getOrElse(i) { 0 }
            val lv = l.getOrElse(i) { 0 }
            // The first differing segment decides; equal versions fall through to false.
            if (lv != cv) return lv > cv
        }
        return false
    }

    /**
     * Builds a prompt that cannot be cancelled; the positive button always runs onUpdate, while
     * the negative button depends on force_update.
     */
    private fun showUpdateDialog(
        activity: Activity,
        latest: UpdateInfo,
        onUpdate: () -> Unit
    ) {
        // The suffix is cut here only for display; the remote version_num is shown as received.
        val current = currentVersion(activity).substringBefore('-')
        val message = buildString {
            append("当前版本：").append(current)
            append("\n最新版本：").append(latest.version_num)
            append("\n\n更新内容：\n")
            // Blank release notes are shown as "无".
            append(latest.up_date_content.ifBlank { "无" })
        }
        val builder = AlertDialog.Builder(activity)
            .setTitle("发现新版本")
            .setMessage(message)
            .setPositiveButton("立即更新") { _, _ -> onUpdate() }
            .setCancelable(false)
        // With force_update the only alternative to updating is finishing this activity, since
        // back presses and outside taps cannot dismiss the dialog.
        if (latest.force_update) {
            builder.setNegativeButton("退出应用") { _, _ -> activity.finish() }
        } else {
            builder.setNegativeButton("忽略本次更新") { dialog, _ ->
                ignoredInSession = true
                dialog.dismiss()
            }
        }
        builder.show()
    }

    // ---------------- 下载 ----------------

    private fun startDownload(activity: Activity, latest: UpdateInfo) {
        // The name embeds the version, so each release downloads to its own file.
        val fileName = "app_update_${latest.version_num}.apk"
        // 下载到应用外部私有目录
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        // getExternalFilesDir returns null when shared storage is unavailable, which sends the
        // user to the browser.
        val targetFile = if (dir != null) File(dir, fileName) else null
        if (targetFile == null) {
            // 外部目录不可用时回退为浏览器下载
            openInBrowser(activity, latest.download_link)
            return
        }
        // This path must match the destination set on the request below, since installApk later
        // opens targetFile directly; a leftover file at that path is removed first.
        if (targetFile.exists()) targetFile.delete()

        // Any exception from parsing the link, enqueueing, or building the progress dialog falls
        // back to the browser.
        try {
            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The system notification is hidden, so the in-app dialog is the only progress
            // display.
            val request = DownloadManager.Request(Uri.parse(latest.download_link))
                .setTitle("应用更新")
                .setDescription("正在下载版本 ${latest.version_num}")
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_HIDDEN
                )
                .setDestinationInExternalFilesDir(
                    activity, Environment.DIRECTORY_DOWNLOADS, fileName
                )
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)
            // This ID is used both for the progress query and for cancellation.
            val downloadId = dm.enqueue(request)
            showProgressDialog(activity, dm, downloadId, targetFile)
        } catch (e: Exception) {
            Log.w(TAG, "下载更新包失败，改走浏览器", e)
            openInBrowser(activity, latest.download_link)
        }
    }

    /** 显示下载进度弹窗，轮询 DownloadManager 状态，成功后直接安装 */
    private fun showProgressDialog(
        activity: Activity,
        dm: DownloadManager,
        downloadId: Long,
        targetFile: File
    ) {
        val dialogView = LayoutInflater.from(activity)
            .inflate(R.layout.dialog_download_progress, null)
        val progressBar = dialogView.findViewById<ProgressBar>(R.id.progress_bar)
        val tvProgress = dialogView.findViewById<TextView>(R.id.tv_progress)
        val tvStatus = dialogView.findViewById<TextView>(R.id.tv_status)
        progressBar.max = 100

        // Only Cancel can close the dialog, and it removes the download; the next poll then finds
        // no row and stops.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("下载更新包")
            .setView(dialogView)
            .setNegativeButton("取消") { _, _ ->
                runCatching { dm.remove(downloadId) }
            }
            .setCancelable(false)
            .create()
        dialog.show()

        val query = DownloadManager.Query().setFilterById(downloadId)
        // Each run re-posts itself only while the download is running (every 500 ms) or in another
        // non-final state such as pending or paused (every 1000 ms); success, failure or a missing
        // row ends the loop.
        val poll = object : Runnable {
            override fun run() {
                // Stops polling and closes the dialog once the activity is finishing or destroyed,
                // so views of a dead activity are not touched.
                if (activity.isFinishing || activity.isDestroyed) {
                    runCatching { if (dialog.isShowing) dialog.dismiss() }
                    return
                }
                // use closes the cursor on each tick; an empty cursor means the download no longer
                // exists.
                dm.query(query).use { cursor ->
                    if (!cursor.moveToFirst()) return
                    when (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                        DownloadManager.STATUS_RUNNING -> {
                            val so = cursor.getLong(
                                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                            )
                            val total = cursor.getLong(
                                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                            )
                            tvStatus.text = "正在下载..."
                            // The total size is -1 until it becomes known, so the bar stays
                            // unchanged until then.
                            if (total > 0) {
                                // Example: 3,000,000 of 12,000,000 bytes gives 300,000,000 /
                                // 12,000,000 = 25; multiplying before dividing keeps integer
                                // precision.
                                val percent = (so * 100 / total).toInt()
                                progressBar.progress = percent
                                tvProgress.text = "$percent%"
                            }
                            mainHandler.postDelayed(this, 500)
                        }
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            tvStatus.text = "下载完成"
                            progressBar.progress = 100
                            tvProgress.text = "100%"
                            // The 600 ms delay lets the "100%" state be seen before the installer
                            // opens.
                            mainHandler.postDelayed({
                                runCatching { if (dialog.isShowing) dialog.dismiss() }
                                installApk(activity, targetFile)
                            }, 600)
                        }
                        DownloadManager.STATUS_FAILED -> {
                            runCatching { if (dialog.isShowing) dialog.dismiss() }
                            // A failure ends polling with only a toast; there is no browser
                            // fallback here.
                            CustomToast.showShort(activity, "下载失败，请重试")
                        }
                        else -> mainHandler.postDelayed(this, 1000)
                    }
                }
            }
        }
        mainHandler.postDelayed(poll, 500)
    }

    private fun installApk(context: Context, apkFile: File) {
        // Guards against the file having been deleted or never written between download and
        // install.
        if (!apkFile.exists()) {
            CustomToast.showShort(context, "安装包不存在，请重试")
            return
        }
        // The authority must match a FileProvider declared for the app, and the file must lie in a
        // path that provider exposes, otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".fileprovider",
            apkFile
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK allows starting from a non-activity Context; the read grant lets the
            // installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }

    private fun openInBrowser(context: Context, link: String) {
        // runCatching catches a link that no app can handle as well as a malformed one, showing a
        // toast instead of crashing.
        runCatching {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }.onFailure {
            CustomToast.showShort(context, "无法打开下载链接，请手动复制链接下载")
        }
    }

    // ---------------- 数据结构（Gson） ----------------

    /** 接口最外层结构：{ code, data, msg } */
    private data class ApiResponse(
        val code: Int,
        val data: ConfigPayload?,
        val msg: String?
    )

    /** data 内层：config_info 为 JSON 数组字符串 */
    private data class ConfigPayload(
        val id: Int,
        val config_info: String
    )
}
