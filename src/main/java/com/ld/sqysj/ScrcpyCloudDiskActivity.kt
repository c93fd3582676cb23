/*
 * Shows one user's cloud-disk files in three tabs (apps, images, documents), loads each tab's list
 * over Retrofit into one shared mutable list, and lets the user send a chosen file to the device
 * whose id came with the launching Intent. The selected type in currentFileType drives both the
 * request path and the row layout. The adapter takes every row's view type from it rather than
 * from the file, so the list is emptied before each load and answers for a stale tab are dropped.
 * A row's button opens a confirmation dialog. A coroutine on the IO dispatcher then posts the file
 * id, the user id and a one-element device-id array through CloudStoreApi, and reports the server
 * code in a toast on the main thread.
 */
package com.ld.sqysj

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ld.sqysj.network.CloudStoreApi
import com.ld.sqysj.network.RetrofitManager
import com.ld.sqysj.network.model.BaseResponse
import com.ld.sqysj.network.model.CloudFile
import com.ld.sqysj.utils.CustomToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 用于scrcpy-client的cloudDisk-activity
 */
class ScrcpyCloudDiskActivity : AppCompatActivity() {

    /**
     * List of the current tab's files; its layout manager and adapter are set once in initViews.
     */
    private lateinit var rvFiles: RecyclerView
    private lateinit var tvTitle: TextView

    /**
     * Holds a reference to cloudFiles itself, which is why updateFileList clears and refills that
     * list instead of replacing it.
     */
    private lateinit var adapter: ScrcpyCloudFileAdapter
    /**
     * Backing list shared with the adapter; only updateFileList writes to it.
     */
    private val cloudFiles = mutableListOf<CloudFile>()

    // 类型常量定义
    private val TYPE_APP = "apk"    // 应用类型
    /**
     * These strings are sent as the type path of the file-list request and matched in
     * getItemViewType, so a new tab also needs a branch there.
     */
    private val TYPE_IMAGE = "img"   // 图片类型
    private val TYPE_DOC = "doc"     // 文档类型

    /**
     * Set by a tab's click before its load starts. loadCloudFiles and the adapter both read it, so
     * it must name the tab whose rows are in cloudFiles.
     */
    private var currentFileType = TYPE_APP // 默认显示应用

    /**
     * Holds the Intent keys and the launcher that fills them; onCreate reads the same keys back.
     */
    companion object {
        // 请求码
        private const val REQUEST_FILE_PICKER = 100
        private const val TAG = "ScrcpyCloudDiskActivity"

        // Intent参数键
        const val EXTRA_USER_ID = "extra_user_id"
        const val EXTRA_PHONE_ID = "extra_phone_id"

        // 启动Activity的静态方法
        fun startActivity(context: Context, userId: String, phoneId: String) {
            // Both ids are put as strings; the activity parses them to Int only when it builds a
            // request.
            val intent = Intent(context, ScrcpyCloudDiskActivity::class.java).apply {
                putExtra(EXTRA_USER_ID, userId)
                putExtra(EXTRA_PHONE_ID, phoneId)
            }
            context.startActivity(intent)
        }
    }

    // 参数信息变量
    private var userId: String = ""
    private var phoneId: String = ""

    /**
     * Reads the ids before anything else and builds the adapter in initViews before the first
     * loadCloudFiles, which clears cloudFiles and notifies the adapter straight away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_scrcpy_cloud_disk)

        // 获取传递进来的参数
        userId = intent.getStringExtra(EXTRA_USER_ID) ?: ""
        // A missing extra becomes an empty string, which later fails the Int parse and blocks
        // loading and sending with a toast.
        phoneId = intent.getStringExtra(EXTRA_PHONE_ID) ?: ""

        Log.d(TAG, "接收到参数 - UserId: $userId, PhoneId: $phoneId")

        initViews()
        setupListeners()
        loadCloudFiles(currentFileType)
    }

    private fun initViews() {
        tvTitle = findViewById(R.id.tv_title)
        tvTitle.text = "云盘应用"

        rvFiles = findViewById(R.id.rv_files)
        rvFiles.layoutManager = LinearLayoutManager(this)
        // The adapter gets the activity's own cloudFiles list, not a copy.
        adapter = ScrcpyCloudFileAdapter(cloudFiles)
        rvFiles.adapter = adapter
    }

    /**
     * The tab views are looked up with a safe call, so a layout without one tab just skips that
     * listener; the back and upload buttons must exist.
     */
    private fun setupListeners() {
        // 返回按钮
        findViewById<View>(R.id.btn_back).setOnClickListener {
            finish()
        }

        // 上传按钮
        findViewById<View>(R.id.btn_upload).setOnClickListener {
            openFilePicker()
        }

        // 标签切换
        findViewById<View>(R.id.tab_app)?.setOnClickListener {
            // Each tab handler recolours the tabs, then sets currentFileType before
            // loadCloudFiles, so the request's typePath equals the selected type when its answer
            // is checked.
            switchTab(it as TextView)
            currentFileType = TYPE_APP
            loadCloudFiles(TYPE_APP)
        }

        findViewById<View>(R.id.tab_image)?.setOnClickListener {
            switchTab(it as TextView)
            currentFileType = TYPE_IMAGE
            loadCloudFiles(TYPE_IMAGE)
        }

        findViewById<View>(R.id.tab_doc)?.setOnClickListener {
            switchTab(it as TextView)
            currentFileType = TYPE_DOC
            loadCloudFiles(TYPE_DOC)
        }
    }

    /**
     * Gives the tapped tab the blue colour and every other tab found in the layout the gray one;
     * the tapped tab is matched by view equality, which for views is identity.
     */
    private fun switchTab(selectedTab: TextView) {
        val tabs = listOfNotNull(
            findViewById<TextView>(R.id.tab_app),
            findViewById<TextView>(R.id.tab_image),
            findViewById<TextView>(R.id.tab_doc)
        )

        tabs.forEach { tab ->
            tab.setTextColor(
                if (tab == selectedTab) {
                    resources.getColor(android.R.color.holo_blue_light, null)
                } else {
                    resources.getColor(android.R.color.darker_gray, null)
                }
            )
        }
    }

    /**
     * Loads the list for one type path; the callback keeps typePath and compares it with
     * currentFileType when the answer arrives. Example: tap Images and then Apps quickly; the
     * image answer finds currentFileType is apk and is ignored, and the app answer fills the list.
     */
    private fun loadCloudFiles(typePath: String) {
        // An empty or non-numeric userId parses to 0, the same as an explicit 0, and both stop the
        // load before any request is made.
        val userIdInt = userId.toIntOrNull() ?: 0
        if (userIdInt == 0) {
            CustomToast.showShort(this, "用户ID无效")
            return
        }
        // The previous tab's files go at once, so none is shown with this tab's layout.
        updateFileList(emptyList())

        // enqueue runs the request off the main thread, and Retrofit on Android delivers these
        // callbacks on the main thread, which is why they touch the adapter and show toasts
        // directly.
        RetrofitManager.apiService.getCloudFiles(userIdInt, typePath)
            .enqueue(object : Callback<BaseResponse<List<CloudFile>>> {
                override fun onResponse(
                    call: Call<BaseResponse<List<CloudFile>>>,
                    response: Response<BaseResponse<List<CloudFile>>>
                ) {
                    // The answer for a tab that is no longer selected is dropped.
                    if (typePath != currentFileType) return
                    if (response.isSuccessful) {
                        val responseBody = response.body()
                        // A null body has a null code here, so it falls into the error branch with
                        // the fallback message; a 200 code with null data shows an empty list.
                        if (responseBody?.code == 200) {
                            // 解析成功，更新UI
                            updateFileList(responseBody.data as List<CloudFile>? ?: emptyList())
                        } else {
                            // 请求成功但业务失败
                            val errorMsg = responseBody?.msg ?: "获取云盘文件失败"
                            CustomToast.showShort(this@ScrcpyCloudDiskActivity, errorMsg)
                        }
                    } else {
                        // 网络层面失败
                        CustomToast.showShort(
                            this@ScrcpyCloudDiskActivity,
                            "网络请求失败: ${response.code()}"
                        )
                    }
                }

                // A transport failure only logs and shows a toast; the list stays as it was
                // emptied at the start of the load.
                override fun onFailure(call: Call<BaseResponse<List<CloudFile>>>, t: Throwable) {
                    Log.e(TAG, "获取云盘文件失败", t)
                    CustomToast.showShort(this@ScrcpyCloudDiskActivity, "网络连接失败")
                }
            })
    }

    /**
     * Replaces every row and redraws them all, which also makes the adapter ask getItemViewType
     * again for the current tab.
     */
    private fun updateFileList(files: List<CloudFile>) {
        cloudFiles.clear()
        cloudFiles.addAll(files)
        adapter.notifyDataSetChanged()
    }

    /**
     * Opens the app's local file screen as a plain start; nothing comes back to this activity from
     * it.
     */
    private fun openFilePicker() {
        // 启动本地文件管理器选择文件
        val intent = Intent(this, LocalFilesActivity::class.java)
        startActivity(intent)
    }

    /**
     * Checks both ids before asking, so an invalid id never shows the dialog; the parsed values
     * are captured by the positive-button lambda.
     */
    private fun installApkToDevice(file: CloudFile) {
        // 记录原始参数值
        Log.d(TAG, "准备安装APK - 原始参数: userId='$userId', phoneId='$phoneId'")

        // 安全转换参数为正确的数据类型
        val userIdInt = userId.toIntOrNull() ?: 0
        // Same parse rule as loadCloudFiles: a missing, non-numeric or 0 value all become 0.
        val deviceId = phoneId.toIntOrNull() ?: 0

        Log.d(TAG, "转换后参数: userIdInt=$userIdInt, phoneIdInt=$deviceId")

        if (userIdInt == 0 || deviceId == 0) {
            CustomToast.showShort(this, "用户ID或设备ID无效")
            Log.e(TAG, "参数转换失败 - userIdInt=$userIdInt, phoneIdInt=$deviceId")
            return
        }

        // 确认对话框
        AlertDialog.Builder(this)
            .setTitle("安装应用")
            .setMessage("确定要安装应用\"${file.file_name}\"到当前设备吗？")
            .setPositiveButton("确定") { _, _ ->
                // 安全调用安装函数，确保参数类型正确
                performInstallation(file.id, userIdInt, deviceId, file.file_name ?: "未知应用")
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 直接调用安装APK接口
     */
    private fun performInstallation(fileId: Int, userId: Int, deviceId: Int, fileName: String) {
        Log.d(
            TAG,
            "开始安装应用 - fileId: $fileId, userId: $userId, deviceId: $deviceId, fileName: $fileName"
        )

        // The toast only signals that the request has started; the outcome arrives later from the
        // coroutine.
        CustomToast.showShort(this, "正在安装应用...")

        // The API call blocks, so it runs on the IO dispatcher. Results switch back to Main before
        // any toast is shown; leaving the screen cancels the wait for the result.
        lifecycleScope.launch(Dispatchers.IO) {
            // Any exception from building or sending the request, or from reading the response,
            // lands in the catch, which shows one generic connection message.
            try {
                // 请求参数：设备ID以整数数组传递
                val params = mapOf(
                    "file_id" to fileId,
                    "user_id" to userId,
                    "device_id" to arrayOf(deviceId)
                )

                Log.d(TAG, "安装请求参数: $params")
                Log.d(TAG, "开始发送安装请求...")

                // Called directly on the IO dispatcher; its result is read below with optInt and
                // optString, which return the given fallback when a field is absent.
                val response = CloudStoreApi.installAppToDevice(
                    this@ScrcpyCloudDiskActivity,
                    params
                )
                Log.d(TAG, "安装API响应: $response")

                withContext(Dispatchers.Main) {
                    // 解析服务器响应
                    val code = response.optInt("code", -1)
                    // A missing code becomes -1, so only an explicit 200 counts as success; a
                    // missing msg puts the fallback text into the failure toast.
                    val message = response.optString("msg", "未知错误")

                    Log.d(TAG, "解析响应 - code: $code, msg: $message")

                    if (code == 200) {
                        CustomToast.showShort(this@ScrcpyCloudDiskActivity, "应用安装成功！")
                    } else {
                        CustomToast.showShort(this@ScrcpyCloudDiskActivity, "安装失败: $message")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "安装应用异常", e)
                withContext(Dispatchers.Main) {
                    CustomToast.showShort(
                        this@ScrcpyCloudDiskActivity,
                        "安装失败:服务器连接失败"
                    )
                }
            }
        }
    }

    /**
     * 执行文件推送操作
     */
    private fun performFilePush(fileId: Int, userId: Int, deviceId: Int, fileName: String) {
        Log.d(
            TAG,
            "开始推送文件 - fileId: $fileId, userId: $userId, deviceId: $deviceId, fileName: $fileName"
        )

        // Same request shape and flow as performInstallation, through the same CloudStoreApi call;
        // only the log and toast wording differ.
        CustomToast.showShort(this, "正在推送文件...")

        // Runs in lifecycleScope like the install request, so leaving the screen cancels the wait
        // and no result toast appears.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 请求参数：设备ID以整数数组传递
                val params = mapOf(
                    "file_id" to fileId,
                    "user_id" to userId,
                    "device_id" to arrayOf(deviceId) // 直接传递整数数组
                )

                Log.d(TAG, "推送请求参数: $params")
                Log.d(TAG, "开始发送推送请求...")

                val response = CloudStoreApi.installAppToDevice(
                    this@ScrcpyCloudDiskActivity,
                    params
                )
                Log.d(TAG, "推送API响应: $response")

                withContext(Dispatchers.Main) {
                    // 解析服务器响应
                    val code = response.optInt("code", -1)
                    val message = response.optString("msg", "未知错误")

                    Log.d(TAG, "解析响应 - code: $code, msg: $message")

                    if (code == 200) {
                        CustomToast.showShort(this@ScrcpyCloudDiskActivity, "文件推送成功！")
                    } else {
                        CustomToast.showShort(this@ScrcpyCloudDiskActivity, "推送失败: $message")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "推送文件异常", e)
                withContext(Dispatchers.Main) {
                    CustomToast.showShort(
                        this@ScrcpyCloudDiskActivity,
                        "推送失败: 与服务器连接异常"
                    )
                }
            }
        }
    }

    // 格式化文件大小
    private fun formatFileSize(size: Long): String {
        // Zero and negative sizes return early, which also keeps log10 away from non-positive
        // input.
        if (size <= 0) return "0B"

        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        val fileSize = size.toDouble()
        // 以1024为底的对数决定单位
        val unitIndex = (Math.log10(fileSize) / Math.log10(1024.0)).toInt()

        // The unit index is the floor of the size's logarithm to base 1024. Example: 1536 gives a
        // ratio of about 1.06, so index 1 and 1536 / 1024 = 1.50, shown as 1.50KB; 5,000,000 gives
        // index 2 and 4.77MB; 1000 stays at index 0 as 1000.00B. The decimal separator follows the
        // default locale.
        return String.format("%.2f%s", fileSize / Math.pow(1024.0, unitIndex.toDouble()), units[unitIndex])
    }

    // 格式化日期
    private fun formatDate(dateString: String?): String {
        // Null or empty input returns an empty string without parsing.
        if (dateString.isNullOrEmpty()) return ""

        // The input pattern needs a full date-time with seconds and an offset such as +08:00 or Z.
        // Other text, for example with fractional seconds, throws and the raw string is shown
        // instead.
        return try {
            // 服务器返回的日期格式是ISO 8601格式，包含时区信息
            val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault())

            // 输出格式，用于显示给用户
            val outputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

            val date = inputFormat.parse(dateString) ?: Date()
            // Output uses the device's default time zone, so the shown clock time can differ from
            // the one in the string.
            outputFormat.format(date)
        } catch (e: Exception) {
            Log.e(TAG, "日期格式化失败", e)
            // 如果解析失败，直接显示原始字符串
            dateString
        }
    }

    /**
     * Inner class so rows can call the activity's formatters and send methods and read
     * currentFileType; the same view type applies to every row and follows the selected tab.
     */
    inner class ScrcpyCloudFileAdapter(private val files: MutableList<CloudFile>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val VIEW_TYPE_APP = 1
        private val VIEW_TYPE_IMAGE = 2
        private val VIEW_TYPE_DOC = 3

        /**
         * Ignores position: all rows take the layout of currentFileType, and an unknown type falls
         * back to the document layout.
         */
        override fun getItemViewType(position: Int): Int {
            return when (currentFileType) {
                TYPE_APP -> VIEW_TYPE_APP
                TYPE_IMAGE -> VIEW_TYPE_IMAGE
                TYPE_DOC -> VIEW_TYPE_DOC
                else -> VIEW_TYPE_DOC
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            // Any view type other than app or image gets the document layout, matching the
            // fallback in getItemViewType.
            return when (viewType) {
                VIEW_TYPE_APP -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_scrcpy_cloud_app, parent, false)
                    AppViewHolder(view)
                }

                VIEW_TYPE_IMAGE -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_scrcpy_cloud_image, parent, false)
                    ImageViewHolder(view)
                }

                else -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_scrcpy_cloud_doc, parent, false)
                    DocViewHolder(view)
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Reads from the list passed in, which is the activity's cloudFiles.
            val file = files[position]

            // A holder of any other class is left unbound, but onCreateViewHolder only creates
            // these three.
            when (holder) {
                is AppViewHolder -> bindAppViewHolder(holder, file)
                is ImageViewHolder -> bindImageViewHolder(holder, file)
                is DocViewHolder -> bindDocViewHolder(holder, file)
            }
        }

        private fun bindAppViewHolder(holder: AppViewHolder, file: CloudFile) {
            holder.tvAppName.text = file.file_name

            // 信息行：大小 + 版本
            val sizeText = formatFileSize(file.file_size ?: 0L)
            val versionText =
                if (file.version_name.isNullOrEmpty()) "" else "V${file.version_name}"
            // Example: a 2,097,152-byte file with version_name "beta" shows "2.00MB | Vbeta"; with
            // no version_name only "2.00MB" is shown.
            holder.tvAppInfo.text =
                if (versionText.isNotEmpty()) "$sizeText | $versionText" else sizeText

            holder.tvAppDate.text = formatDate(file.created_at)

            // 加载应用图标
            if (!file.app_icon_url.isNullOrEmpty()) {
                // The Glide request is tied to the activity and shows the placeholder while
                // loading and on error. The else branch resets a recycled row that still shows an
                // earlier icon.
                Glide.with(this@ScrcpyCloudDiskActivity)
                    .load(file.app_icon_url)
                    .placeholder(R.drawable.ic_app_placeholder)
                    .error(R.drawable.ic_app_placeholder)
                    .into(holder.ivAppIcon)
            } else {
                holder.ivAppIcon.setImageResource(R.drawable.ic_app_placeholder)
            }

            // 安装按钮点击事件
            holder.btnInstall.setOnClickListener {
                // Each bind replaces the listener, so a recycled row acts on the file it now
                // shows.
                installApkToDevice(file)
            }
        }

        private fun bindImageViewHolder(holder: ImageViewHolder, file: CloudFile) {
            holder.tvImageName.text = file.file_name
            holder.tvImageSize.text = formatFileSize(file.file_size ?: 0L)
            holder.tvImageDate.text = formatDate(file.created_at)

            // 预览图加载
            if (!file.file_path.isNullOrEmpty()) {
                // The file path is loaded as the image source and cropped to fill the thumbnail;
                // the else branch clears a recycled thumbnail the same way as for app icons.
                Glide.with(this@ScrcpyCloudDiskActivity)
                    .load(file.file_path)
                    .placeholder(R.drawable.ic_image_placeholder)
                    .error(R.drawable.ic_image_placeholder)
                    .centerCrop()
                    .into(holder.ivImageThumb)
            } else {
                holder.ivImageThumb.setImageResource(R.drawable.ic_image_placeholder)
            }

            // 下载按钮
            holder.btnDownload.setOnClickListener {
                // 推送文件到设备
                pushFileToDevice(file)
            }
        }

        private fun bindDocViewHolder(holder: DocViewHolder, file: CloudFile) {
            holder.tvDocName.text = file.file_name
            holder.tvDocSize.text = formatFileSize(file.file_size ?: 0L)
            holder.tvDocDate.text = formatDate(file.created_at)

            // 根据文件类型设置图标
            val iconRes = when {
                // The extension is the text after the last dot, lower-cased. A name with no dot
                // gives an empty string and a null name gives null, and both end at the generic
                // icon. Example: "Report.PDF" becomes "pdf" and gets the PDF icon.
                file.file_name?.substringAfterLast('.', "")
                    ?.lowercase() == "doc" -> R.drawable.ic_file_doc

                file.file_name?.substringAfterLast('.', "")
                    ?.lowercase() == "pdf" -> R.drawable.ic_file_pdf

                file.file_name?.substringAfterLast('.', "")
                    ?.lowercase() == "ppt" -> R.drawable.ic_file_ppt

                file.file_name?.substringAfterLast('.', "")
                    ?.lowercase() == "txt" -> R.drawable.ic_file_txt

                file.file_name?.substringAfterLast('.', "")
                    ?.lowercase() == "xls" -> R.drawable.ic_file_xls

                file.file_name?.substringAfterLast('.', "")
                    ?.lowercase() == "docx" -> R.drawable.ic_file_doc

                file.file_name?.substringAfterLast('.', "")
                    ?.lowercase() == "pptx" -> R.drawable.ic_file_ppt

                file.file_name?.substringAfterLast('.', "")
                    ?.lowercase() == "xlsx" -> R.drawable.ic_file_xls

                else -> R.drawable.ic_file_generic
            }
            // Set on every bind, so a recycled row never keeps the icon of its previous file.
            holder.ivDocIcon.setImageResource(iconRes)

            // 下载按钮
            holder.btnDownload.setOnClickListener {
                // 推送文件到设备
                pushFileToDevice(file)
            }
        }

        /**
         * 推送文件到当前设备
         */
        private fun pushFileToDevice(file: CloudFile) {
            // 记录原始参数值
            Log.d(TAG, "准备推送文件 - 原始参数: userId='$userId', phoneId='$phoneId'")

            // 安全转换参数为正确的数据类型
            val userIdInt = userId.toIntOrNull() ?: 0
            // Same checks as installApkToDevice, repeated here because pushes start from image and
            // document rows.
            val deviceIdInt = phoneId.toIntOrNull() ?: 0

            Log.d(TAG, "转换后参数: userIdInt=$userIdInt, phoneIdInt=$deviceIdInt")

            if (userIdInt == 0 || deviceIdInt == 0) {
                CustomToast.showShort(this@ScrcpyCloudDiskActivity, "用户ID或设备ID无效")
                Log.e(TAG, "参数转换失败 - userIdInt=$userIdInt, phoneIdInt=$deviceIdInt")
                return
            }

            // 确认对话框
            AlertDialog.Builder(this@ScrcpyCloudDiskActivity)
                .setTitle("推送文件")
                .setMessage("确定要推送文件\"${file.file_name}\"到当前设备吗？")
                .setPositiveButton("确定") { _, _ ->
                    // 安全调用推送函数
                    performFilePush(
                        file.id,
                        userIdInt,
                        deviceIdInt,
                        file.file_name ?: "未知文件"
                    )
                }
                .setNegativeButton("取消", null)
                .show()
        }

        /**
         * Counts the backing list, so it matches cloudFiles after each notifyDataSetChanged.
         */
        override fun getItemCount(): Int = files.size

        // 应用类型ViewHolder
        inner class AppViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Each holder looks up its views once when created; every id must exist in the layout
             * inflated for that view type, or assigning a null view to these non-null properties
             * throws.
             */
            val ivAppIcon: ImageView = view.findViewById(R.id.iv_app_icon)
            val tvAppName: TextView = view.findViewById(R.id.tv_app_name)
            val tvAppInfo: TextView = view.findViewById(R.id.tv_app_info)
            val tvAppDate: TextView = view.findViewById(R.id.tv_app_date)
            val btnInstall: Button = view.findViewById(R.id.btn_install)
        }

        // 图片类型ViewHolder
        inner class ImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Views of the image row layout, looked up once per holder.
             */
            val ivImageThumb: ImageView = view.findViewById(R.id.iv_image_thumb)
            val tvImageName: TextView = view.findViewById(R.id.tv_image_name)
            val tvImageSize: TextView = view.findViewById(R.id.tv_image_size)
            val tvImageDate: TextView = view.findViewById(R.id.tv_image_date)
            val btnDownload: Button = view.findViewById(R.id.btn_download)
        }

        // 文档类型ViewHolder
        inner class DocViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Views of the document row layout; any view type other than app or image is bound
             * through this holder.
             */
            val ivDocIcon: ImageView = view.findViewById(R.id.iv_doc_icon)
            val tvDocName: TextView = view.findViewById(R.id.tv_doc_name)
            val tvDocSize: TextView = view.findViewById(R.id.tv_doc_size)
            val tvDocDate: TextView = view.findViewById(R.id.tv_doc_date)
            /**
             * Both the image and the document layouts use btn_download, and both bind it to
             * pushFileToDevice.
             */
            val btnDownload: Button = view.findViewById(R.id.btn_download)
        }
    }
}
