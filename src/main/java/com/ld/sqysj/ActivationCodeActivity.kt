/*
 * Lets the user paste activation codes, one per line, and either activate them as new devices or
 * spend them renewing devices picked in DeviceSelectActivity. Tapping the activate button parses
 * and checks the codes, then fills progressList with one ActivationProgress per code. In renew
 * mode each code is paired by position with a selected device. It then shows a non-cancelable
 * dialog and starts a background thread that sends one blocking request per code, 300 ms apart,
 * and posts each outcome back to the UI thread. When every code has an outcome, the button is
 * re-enabled and the dialog's confirm button appears.
 */
package com.ld.sqysj

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ld.sqysj.common.AppConstants
import com.ld.sqysj.network.RetrofitManager
import com.ld.sqysj.network.model.DeviceInfo
import com.ld.sqysj.utils.CustomToast

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * 激活码激活页面
 * 支持批量输入激活码，每行一个
 * 显示激活进度和结果
 */
class ActivationCodeActivity : AppCompatActivity() {

    /**
     * REQUEST_CODE_SELECT_DEVICE tags the device picker launch so onActivityResult reads selected
     * devices only from that result.
     */
    companion object {
        private const val TAG = "ActivationCodeActivity"
        private const val REQUEST_CODE_SELECT_DEVICE = 1001
    }

    private lateinit var etActivationCodes: EditText
    private lateinit var btnActivate: Button
    private lateinit var tvCodeCount: TextView
    
    // 设备续费相关控件
    private lateinit var rgDeviceType: RadioGroup
    private lateinit var rbNewDevice: RadioButton
    private lateinit var rbRenewDevice: RadioButton
    private lateinit var llSelectRenewDevice: LinearLayout
    private lateinit var tvSelectPrompt: TextView
    private lateinit var llSelectedDeviceListContainer: LinearLayout
    private lateinit var tvSelectedDeviceDetail: TextView
    private lateinit var llRenewTips: LinearLayout
    
    // 存储选中的设备信息（用于续费）
    private var selectedDevicesForRenew = mutableListOf<DeviceInfo>()
    
    // 数据类：激活进度
    data class ActivationProgress(
        val code: String,
        var status: String = "", // "success" 或错误信息
        var isSuccess: Boolean = false,
        var deviceInfo: DeviceInfo? = null // 关联的设备信息（用于续费模式）
    )
    
    /**
     * Rebuilt at the start of each run, and the adapter is bound to this same list instance; entry
     * i always belongs to codes[i], and the worker thread relies on that index match to update
     * rows.
     */
    private val progressList = mutableListOf<ActivationProgress>()
    private lateinit var progressAdapter: ActivationProgressAdapter
    /**
     * Built once in initProgressDialog and reused for every run, so its views keep the previous
     * run's text until showActivationDialog resets them.
     */
    private lateinit var progressDialog: AlertDialog
    private lateinit var progressRecyclerView: RecyclerView
    private lateinit var tvSuccessCount: TextView
    private lateinit var tvFailCount: TextView
    private var progressBar: ProgressBar? = null
    private var tvProgress: TextView? = null
    private var tvErrorInfo: TextView? = null
    
    // 续费模式标志
    private var isRenewMode = false

    /**
     * The order matters: initViews binds btnActivate and etActivationCodes before
     * setupClickListeners attaches to them, and the dialog is ready before the first click can
     * reach showActivationDialog.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Layouts and view ids throughout are looked up by resource name at runtime instead of
        // through generated R fields.
        setContentView(resources.getIdentifier("activity_activation_code", "layout", packageName))
        
        initViews()
        setupClickListeners()
        initProgressDialog()
    }

    /**
     * Binds the main screen's views, wires back and records navigation, and keeps the code counter
     * in step with the text box.
     */
    private fun initViews() {
        // 返回按钮
        findViewById<ImageView>(resources.getIdentifier("iv_back", "id", packageName))
            .setOnClickListener { finish() }
        
        // 记录按钮
        findViewById<ImageView>(resources.getIdentifier("iv_records", "id", packageName))
            .setOnClickListener {
                // Opens the records screen on top of this one; the current input and selection are
                // kept.
                startActivity(Intent(this, ActivationRecordsActivity::class.java))
            }
        
        // 激活码输入框
        etActivationCodes = findViewById(resources.getIdentifier("et_activation_codes", "id", packageName))
        btnActivate = findViewById(resources.getIdentifier("btn_activate", "id", packageName))
        
        // 激活码数量显示
        tvCodeCount = findViewById(resources.getIdentifier("tv_code_count", "id", packageName))
        
        // 输入框内容变化监听
        etActivationCodes.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Called after every edit, including programmatic setText, so clearing the box after a
            // run also resets the counter.
            override fun afterTextChanged(s: Editable?) {
                updateCodeCount()
            }
        })
        
        // 初始化设备续费控件
        initRenewControls()
    }
    
    /**
     * Must run after btnActivate is bound, because it ends by calling updateActivateButtonText,
     * which writes to that button.
     */
    private fun initRenewControls() {
        // 初始化单选按钮组
        rgDeviceType = findViewById(resources.getIdentifier("rg_device_type", "id", packageName))
        rbNewDevice = findViewById(resources.getIdentifier("rb_new_device", "id", packageName))
        rbRenewDevice = findViewById(resources.getIdentifier("rb_renew_device", "id", packageName))
        
        // 初始化续费相关控件
        llSelectRenewDevice = findViewById(resources.getIdentifier("ll_select_renew_device", "id", packageName))
        tvSelectPrompt = findViewById(resources.getIdentifier("tv_select_prompt", "id", packageName))
        llSelectedDeviceListContainer = findViewById(resources.getIdentifier("ll_selected_device_list_container", "id", packageName))
        tvSelectedDeviceDetail = findViewById(resources.getIdentifier("tv_selected_device_detail", "id", packageName))
        llRenewTips = findViewById(resources.getIdentifier("tv_renew_tips", "id", packageName))
        
        // 设置单选按钮监听器
        rgDeviceType.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                // Leaving renew mode hides the device views and drops the current selection, so
                // returning to renew mode starts with nothing selected.
                rbNewDevice.id -> {
                    isRenewMode = false
                    llSelectRenewDevice.visibility = View.GONE
                    llSelectedDeviceListContainer.visibility = View.GONE
                    llRenewTips.visibility = View.GONE
                    selectedDevicesForRenew.clear()
                    updateActivateButtonText()
                }
                // Entering renew mode shows the picker row and tips; the selected-device list
                // stays hidden until at least one device has been chosen.
                rbRenewDevice.id -> {
                    isRenewMode = true
                    llSelectRenewDevice.visibility = View.VISIBLE
                    llRenewTips.visibility = View.VISIBLE
                    // 更新显示当前已选设备
                    updateSelectedDeviceDisplay()
                    updateActivateButtonText()
                }
            }
        }
        
        // 设置选择设备点击监听
        llSelectRenewDevice.setOnClickListener {
            val intent = Intent(this, DeviceSelectActivity::class.java)
            // The picked devices come back through onActivityResult under
            // REQUEST_CODE_SELECT_DEVICE.
            startActivityForResult(intent, REQUEST_CODE_SELECT_DEVICE)
        }
        
        // 初始化时的状态
        updateActivateButtonText()
    }
    
    /**
     * Replaces the selection only for an OK result carrying a non-empty list; a cancelled picker
     * or an empty list leaves the earlier selection as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_SELECT_DEVICE && resultCode == RESULT_OK) {
            // API 33 and later use the type-checked overload, and older versions fall back to the
            // deprecated form; both yield null when the extra is absent.
            val selectedDevices = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                data?.getParcelableArrayListExtra("selected_devices", DeviceInfo::class.java)
            } else {
                @Suppress("DEPRECATION")
                data?.getParcelableArrayListExtra<DeviceInfo>("selected_devices")
            }
            
            if (!selectedDevices.isNullOrEmpty()) {
                selectedDevicesForRenew.clear()
                selectedDevicesForRenew.addAll(selectedDevices)
                
                Log.d(TAG, "接收到选中设备数量: ${selectedDevices.size}")
                selectedDevices.forEachIndexed { index, device ->
                    Log.d(TAG, "设备[$index]: ${device.nick_name}(ID: ${device.id}, 编码: ${device.device_designation})")
                }
                
                updateSelectedDeviceDisplay()
            }
        }
    }
    
    /**
     * With devices selected, the prompt shows their count and the detail view lists one bullet
     * line per device as nick_name followed by device_designation in brackets; with none selected,
     * the prompt and detail text are reset and the list is hidden.
     */
    private fun updateSelectedDeviceDisplay() {
        if (selectedDevicesForRenew.isNotEmpty()) {
            val count = selectedDevicesForRenew.size
            tvSelectPrompt.text = "已选择 $count 台设备"
            tvSelectPrompt.setTextColor(resources.getColor(android.R.color.black))
            
            // 构建设备详细信息
            val deviceDetails = selectedDevicesForRenew.joinToString("\n") { device ->
                "• ${device.nick_name} (${device.device_designation})"
            }
            tvSelectedDeviceDetail.text = deviceDetails
            
            // 显示设备列表容器
            llSelectedDeviceListContainer.visibility = View.VISIBLE
        } else {
            tvSelectPrompt.text = "点击选择设备"
            tvSelectPrompt.setTextColor(resources.getColor(android.R.color.darker_gray))
            tvSelectedDeviceDetail.text = ""
            llSelectedDeviceListContainer.visibility = View.GONE
        }
    }
    
    /**
     * The label depends only on the mode; during a run showActivationDialog overrides it, and it
     * is restored once all codes finish.
     */
    private fun updateActivateButtonText() {
        val text = if (isRenewMode) {
            "续费设备"
        } else {
            "开始激活"
        }
        btnActivate.text = text
    }

    /**
     * Counts non-blank lines, e.g. "A\n\n B \n" trims to "A\n\n B", splits into "A", "", " B" and
     * counts 2. A trailing "\r" from CRLF input is removed by trim, so the count matches the
     * parsing done on submit.
     */
    private fun updateCodeCount() {
        val text = etActivationCodes.text.toString().trim()
        val codes = text.split("\n").filter { it.trim().isNotEmpty() }
        val count = codes.size
        tvCodeCount.text = if (count == 0) "0条" else "${count}条"
        
        // 根据数量变化颜色
        val color = when {
            // Zero codes, 1 to 5, 6 to 10 and more than 10 each get their own colour.
            count == 0 -> "#999999"
            count <= 5 -> "#4CAF50"
            count <= 10 -> "#FF9800"
            else -> "#F44336"
        }
        tvCodeCount.setTextColor(Color.parseColor(color))
    }

    /**
     * Builds the progress dialog once; since the adapter holds progressList itself, later clears
     * and adds only need a notify call to show up.
     */
    private fun initProgressDialog() {
        // 创建自定义进度弹窗布局
        val dialogView = LayoutInflater.from(this).inflate(
            resources.getIdentifier("dialog_activation_progress", "layout", packageName), null
        )
        
        progressRecyclerView = dialogView.findViewById(
            resources.getIdentifier("rv_activation_progress", "id", packageName)
        )
        progressRecyclerView.layoutManager = LinearLayoutManager(this)
        progressAdapter = ActivationProgressAdapter(progressList)
        progressRecyclerView.adapter = progressAdapter
        
        tvSuccessCount = dialogView.findViewById(
            resources.getIdentifier("tv_success_count", "id", packageName)
        )
        tvFailCount = dialogView.findViewById(
            resources.getIdentifier("tv_fail_count", "id", packageName)
        )
        
        val btnConfirm = dialogView.findViewById<Button>(
            resources.getIdentifier("btn_confirm", "id", packageName)
        )
        
        progressDialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create()
            
        // 设置对话框显示大小
        progressDialog.setOnShowListener { dialog ->
            val window = (dialog as AlertDialog).window
            window?.let {
                val layoutParams = it.attributes
                layoutParams.width = (resources.displayMetrics.widthPixels * 0.9).toInt()
                layoutParams.height = (resources.displayMetrics.heightPixels * 0.6).toInt()
                it.attributes = layoutParams
            }
            
            // 设置总数显示
            val totalCountView = dialog.findViewById<TextView>(
                resources.getIdentifier("tv_total_count", "id", packageName)
            )
            totalCountView?.text = "总数: ${progressList.size}"
            Log.d(TAG, "对话框显示时设置总数: ${progressList.size}")
        }
            
        // Dismisses the dialog, and clears the input only if at least one code succeeded; a run
        // where every code failed leaves the codes in the box.
        btnConfirm.setOnClickListener {
            progressDialog.dismiss()
            // 激活完成后如果有成功的，清空输入框
            if (progressList.any { it.isSuccess }) {
                etActivationCodes.setText("")
            }
        }
    }

    /**
     * Validates input and mode before any request is made; every failed check shows a toast and
     * returns without opening the dialog.
     */
    private fun setupClickListeners() {
        btnActivate.setOnClickListener {
            val text = etActivationCodes.text.toString().trim()
            // The text was trimmed, so whitespace-only input is treated as empty. The split below
            // breaks on any run of CR/LF, e.g. "ABC\r\n\r\nDEF " becomes "ABC" and "DEF".
            if (text.isEmpty()) {
                CustomToast.showShort(this, "请输入激活码")
                return@setOnClickListener
            }
            
            // 解析激活码（每行一个）
            val codes = text.split(Regex("[\\n\\r]+"))
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.isBlank() }
            
            // 调试信息：打印原始输入和分割结果
            Log.d(TAG, "原始输入文本: '$text'")
            Log.d(TAG, "原始输入长度: ${text.length}")
            // Logs the raw bytes of the input so that hidden characters that would change the
            // split can be seen.
            Log.d(TAG, "原始输入字节: ${text.toByteArray().joinToString(",")}")
            Log.d(TAG, "分割后激活码数量: ${codes.size}")
            codes.forEachIndexed { index, code ->
                Log.d(TAG, "激活码[$index]: '$code' (长度: ${code.length})")
            }
            
            if (codes.isEmpty()) {
                CustomToast.showShort(this, "请输入有效的激活码")
                return@setOnClickListener
            }
            
            // 续费模式额外验证
            if (isRenewMode) {
                // Renew mode needs at least one selected device.
                if (selectedDevicesForRenew.isEmpty()) {
                    CustomToast.showShort(this, "请选择要续费的设备")
                    return@setOnClickListener
                }
                // Renew mode also needs exactly one code per selected device; codes and devices
                // are then paired in order, first code to first device.
                if (codes.size != selectedDevicesForRenew.size) {
                    CustomToast.showShort(this, "激活码数量(${codes.size})与设备数量(${selectedDevicesForRenew.size})不匹配")
                    return@setOnClickListener
                }
                Log.d(TAG, "续费模式验证通过，选中设备数量: ${selectedDevicesForRenew.size}")
            } else {
                Log.d(TAG, "新增设备模式")
            }
            
            // 显示进度弹窗
            showActivationDialog(codes)
        }
    }

    /**
     * Resets and refills the shared progress list, resets the dialog counters, shows the dialog
     * and hands the codes to the worker thread.
     */
    private fun showActivationDialog(codes: List<String>) {
        // 清空之前的进度
        Log.d(TAG, "showActivationDialog开始 - 清空前progressList.size=${progressList.size}")
        progressList.clear()
        Log.d(TAG, "showActivationDialog - 清空后progressList.size=${progressList.size}")
        
        // 准备激活码进度列表
        if (isRenewMode && selectedDevicesForRenew.isNotEmpty()) {
            // 续费模式：为每个激活码分配对应的设备
            Log.d(TAG, "续费模式设备分配 - 激活码数量: ${codes.size}, 设备数量: ${selectedDevicesForRenew.size}")
            // Pairs code i with selected device i, storing the device on the progress entry so the
            // worker can read it by the same index.
            codes.forEachIndexed { index, code ->
                val device = if (index < selectedDevicesForRenew.size) {
                    selectedDevicesForRenew[index]
                } else {
                    null
                }
                Log.d(TAG, "激活码[$index]: $code -> 设备: ${device?.nick_name}(ID:${device?.id})")
                // status stays empty and isSuccess false until the worker records an outcome for
                // this entry.
                progressList.add(ActivationProgress(code, deviceInfo = device))
            }
        } else {
            // 新增设备模式
            Log.d(TAG, "新增设备模式 - 添加激活码到progressList")
            codes.forEach {
                progressList.add(ActivationProgress(it))
                Log.d(TAG, "添加激活码: $it, 当前progressList.size=${progressList.size}")
            }
        }
        
        Log.d(TAG, "最终progressList.size=${progressList.size}")
        
        // 更新总数显示
        val tvTotalCount = progressDialog.findViewById<TextView>(
            resources.getIdentifier("tv_total_count", "id", packageName)
        )
        // Uses a safe call because the lookup on the dialog may return nothing here; the show
        // listener writes the same total once the dialog is shown.
        tvTotalCount?.text = "总数: ${progressList.size}"
        Log.d(TAG, "设置总数显示: codes.size=${codes.size}, progressList.size=${progressList.size}")
        
        tvSuccessCount.text = "成功: 0"
        tvFailCount.text = "失败: 0"
        
        // A full refresh is needed because the whole list was replaced, not single rows.
        progressAdapter.notifyDataSetChanged()
        Log.d(TAG, "notifyDataSetChanged调用完成, adapter.itemCount=${progressAdapter.itemCount}")
        
        progressDialog.show()
        // Starts the dialog at the top, since the list may have been scrolled during a previous
        // run.
        progressRecyclerView.scrollToPosition(0)
        
        // 隐藏确认按钮，在激活完成后再显示
        val btnConfirm = progressDialog.findViewById<Button>(
            resources.getIdentifier("btn_confirm", "id", packageName)
        )
        // Hidden until every code has an outcome; with the dialog non-cancelable, this keeps it
        // open for the whole run.
        btnConfirm?.visibility = View.GONE
        
        // Disabled so that a second run cannot clear and refill progressList while this run's
        // worker is still indexing into it.
        btnActivate.isEnabled = false
        btnActivate.text = if (isRenewMode) "续费中..." else "激活中..."
        
        // 开始逐个激活
        startActivation(codes)
    }

    /**
     * One background thread handles the codes in order with blocking execute calls. The success
     * and fail counters belong to that thread's lambda but are only changed inside runOnUiThread
     * blocks, which the main thread runs in the order they were posted, so every count update and
     * completion check happens on the UI thread.
     */
    private fun startActivation(codes: List<String>) {
        Thread {
            var successCount = 0
            var failCount = 0
            // Read once per run from preferences; every request in the run sends this same id.
            val userId = getSavedUserId()
            
            codes.forEachIndexed { index, code ->
                try {
                    // 构建请求体
                    val json = JSONObject().apply {
                        put("user_id", userId)
                        put("activate_code", code)
                        put("tag_side", 4) // 固定编号4
                        
                        // 续费模式添加renew_rent_id字段
                        if (isRenewMode && progressList[index].deviceInfo != null) {
                            val deviceInfo = progressList[index].deviceInfo!!
                            put("renew_rent_id", deviceInfo.id)
                            Log.d(TAG, "续费模式: 设备ID=${deviceInfo.id}, 设备名称=${deviceInfo.nick_name}, 设备编码=${deviceInfo.device_designation}")
                        } else {
                            Log.d(TAG, "新增设备模式")
                        }
                    }
                    // Sends the JSON object as an application/json request body.
                    val requestBody = json.toString().toRequestBody("application/json".toMediaType())
                    
                    // 调试信息：打印请求体内容
                    Log.d(TAG, "激活码[$index] 请求体内容: $json")
                    
                    val deviceInfo = progressList[index].deviceInfo
                    Log.d(TAG, "激活码[$index] 对应设备: ${deviceInfo?.nick_name}(ID: ${deviceInfo?.id})")
                    
                    // 调用激活接口或续费接口
                    val response = if (isRenewMode && progressList[index].deviceInfo != null) {
                        // 续费接口
                        Log.d(TAG, "调用续费接口: " + "http://api.example:8080/api/app/activateCode/renew")
                        // Renew request for this code's paired device; execute blocks this worker
                        // thread until the response arrives or an exception is thrown.
                        RetrofitManager.apiService.renewCodeWithBody(AppConstants.server("http://api.example:8080/api/app/activateCode/renew"), requestBody).execute()
                    } else {
                        // 新增激活接口
                        Log.d(TAG, "调用激活接口: " + "http://api.example:8080/api/app/activateCode/activate")
                        // Activation request used in new-device mode or for any entry without a
                        // device.
                        RetrofitManager.apiService.activateCodeWithBody(AppConstants.server("http://api.example:8080/api/app/activateCode/activate"), requestBody).execute()
                    }
                    
                    // Hands the response to the UI thread, where the result is read and the row
                    // and counters are updated.
                    runOnUiThread {
                        try {
                            Log.d(TAG, "激活码[$index] 响应状态码: ${response.code()}")
                            Log.d(TAG, "激活码[$index] 响应成功: ${response.isSuccessful}")
                            
                            if (response.isSuccessful) {
                                val baseResponse = response.body()
                                Log.d(TAG, "激活码[$index] 响应body: $baseResponse")
                                Log.d(TAG, "激活码[$index] 业务状态码: ${baseResponse?.code}")
                                Log.d(TAG, "激活码[$index] 响应消息: ${baseResponse?.msg}")
                                
                                // Success needs both an HTTP 2xx status and a business code of 200
                                // in the body; a 2xx reply with any other code is counted as a
                                // failure, using the body's msg or a fallback text as status.
                                if (baseResponse?.code == 200) {
                                    successCount++
                                    progressList[index].apply {
                                        status = "success"
                                        isSuccess = true
                                    }
                                } else {
                                    failCount++
                                    val errorMsg = baseResponse?.msg ?: "未知错误"
                                    progressList[index].status = errorMsg
                                }
                            } else {
                                Log.d(TAG, "激活码[$index] HTTP请求失败，状态码: ${response.code()}")
                                val errorBody = response.errorBody()?.string()
                                Log.d(TAG, "激活码[$index] 错误响应: $errorBody")
                                // For a non-2xx reply, the raw error body becomes the row's
                                // status; with no body it falls back to text holding the status
                                // code, e.g. a 500 reply becomes "请求失败(500)".
                                failCount++
                                progressList[index].status = errorBody ?: "请求失败(${response.code()})"
                            }
                        } catch (e: Exception) {
                            // An exception while reading the response still counts as one failure,
                            // so the totals can still reach codes.size.
                            Log.e(TAG, "激活码[$index] UI处理异常: ${e.message}", e)
                            failCount++
                            progressList[index].status = e.message ?: "处理异常"
                        }
                        
                        // 更新进度UI
                        updateProgressUI(successCount, failCount)
                        // Refreshes only this code's row; the other rows keep their state.
                        progressAdapter.notifyItemChanged(index)
                        
                        // 滚动到当前项
                        progressRecyclerView.postDelayed({
                            // Posted with a 100 ms delay so the scroll follows the row refresh
                            // requested just above.
                            progressRecyclerView.smoothScrollToPosition(index)
                        }, 100)
                        
                        // 检查是否全部完成
                        if (successCount + failCount == codes.size) {
                            // Every code adds exactly one to either success or fail, so the sum
                            // reaches codes.size only in the last code's callback; e.g. 3 codes
                            // with 2 successes and 1 failure trigger this once, at 3.
                            btnActivate.isEnabled = true
                            updateActivateButtonText()
                            
                            // 显示确认按钮
                            val btnConfirm = progressDialog.findViewById<Button>(
                                resources.getIdentifier("btn_confirm", "id", packageName)
                            )
                            btnConfirm?.visibility = View.VISIBLE
                        }
                    }
                } catch (e: Exception) {
                    // Covers exceptions from building or executing the request, such as network
                    // errors; the code is counted as failed with the exception message, and the
                    // same completion check runs.
                    Log.e(TAG, "激活码[$index] 网络请求异常: ${e.message}", e)
                    runOnUiThread {
                        failCount++
                        progressList[index].status = e.message ?: "网络错误"
                        
                        updateProgressUI(successCount, failCount)
                        progressAdapter.notifyItemChanged(index)
                        
                        progressRecyclerView.postDelayed({
                            progressRecyclerView.smoothScrollToPosition(index)
                        }, 100)
                        
                        if (successCount + failCount == codes.size) {
                            btnActivate.isEnabled = true
                            updateActivateButtonText()
                            
                            // 显示确认按钮
                            val btnConfirm = progressDialog.findViewById<Button>(
                                resources.getIdentifier("btn_confirm", "id", packageName)
                            )
                            btnConfirm?.visibility = View.VISIBLE
                        }
                    }
                }
                
                // 每个请求之间间隔300毫秒
                try {
                    // Pauses 300 ms after every code, the last one included, so 10 codes add at
                    // least 3 seconds; an interrupt is ignored and the loop goes on.
                    Thread.sleep(300)
                } catch (e: InterruptedException) {
                }
            }
        }.start()
    }

    /**
     * Only rewrites the two counters; the total is set when the dialog is shown.
     */
    private fun updateProgressUI(successCount: Int, failCount: Int) {
        tvSuccessCount.text = "成功: $successCount"
        tvFailCount.text = "失败: $failCount"
    }

    private fun checkActivationComplete(total: Int, success: Int, fail: Int) {
        if (success + fail == total) {
            runOnUiThread {
                btnActivate.isEnabled = true
                btnActivate.text = "激活设备"
                
                // 显示确认按钮
                val btnConfirm = progressDialog.findViewById<Button>(
                    resources.getIdentifier("btn_confirm", "id", packageName)
                )
                btnConfirm?.visibility = View.VISIBLE
            }
        }
    }

    // 获取用户ID
    private fun getSavedUserId(): Int {
        // Reads "user_id" from the private "app_prefs" file and returns 0 when no id has been
        // saved.
        val sharedPreferences = getSharedPreferences("app_prefs", MODE_PRIVATE)
        return sharedPreferences.getInt("user_id", 0)
    }
}
