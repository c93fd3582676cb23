/*
 * Lets the user pick devices and hand them over to another user identified by a mobile number.
 * Tapping the selection area opens a picker screen for a result, and the returned parcelable list
 * replaces selectedDevices and refreshes the labels and the confirm button. Confirming checks the
 * selection and the number's presence and format, then shows a dialog that cannot be cancelled and
 * whose confirm button stays disabled until the exact word from its hint is typed. The transfer
 * posts JSON with the device ids, target number, stored user id and a fixed tag, toggles a loading
 * state, and closes the screen only when the response body code is 200.
 */
package com.ld.sqysj

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.ld.sqysj.network.RetrofitManager
import com.ld.sqysj.network.model.BaseResponse
import com.ld.sqysj.network.model.DeviceInfo
import com.ld.sqysj.utils.CustomToast

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeviceTransferActivity : AppCompatActivity() {

    private lateinit var ivBack: ImageView
    private lateinit var tvRecord: TextView
    private lateinit var llSelectDevice: LinearLayout
    private lateinit var tvSelectedDevices: TextView
    private lateinit var tvSelectedCount: TextView
    private lateinit var etTargetPhone: EditText
    private lateinit var btnConfirmTransfer: Button
    private lateinit var progressBar: ProgressBar

    // 选中的设备列表
    private val selectedDevices = mutableListOf<DeviceInfo>()

    companion object {
        // Ties the picker launch in setupListeners to the branch in onActivityResult, so both
        // places must use this same value.
        private const val REQUEST_SELECT_DEVICES = 1001
        private const val TAG = "DeviceTransferActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 强制竖屏显示
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The layout must be set before initViews, because findViewById only finds views inside
        // the content view.
        setContentView(R.layout.activity_device_transfer)

        // initViews must run before setupListeners, since the listeners attach to lateinit views
        // that only initViews assigns; reading one earlier throws
        // UninitializedPropertyAccessException.
        initViews()
        setupListeners()
    }

    /**
     * Binds every view before calling updateUI, which reads tvSelectedDevices, tvSelectedCount,
     * etTargetPhone and btnConfirmTransfer, so no assignment may move below that call.
     */
    private fun initViews() {
        ivBack = findViewById(R.id.iv_back)
        tvRecord = findViewById(R.id.tv_record)
        llSelectDevice = findViewById(R.id.ll_select_device)
        tvSelectedDevices = findViewById(R.id.tv_selected_devices)
        tvSelectedCount = findViewById(R.id.tv_selected_count)
        etTargetPhone = findViewById(R.id.et_target_phone)
        btnConfirmTransfer = findViewById(R.id.btn_confirm_transfer)
        progressBar = findViewById(R.id.progress_bar)

        // 初始化UI状态
        updateUI()
    }

    private fun setupListeners() {
        // 返回按钮
        ivBack.setOnClickListener {
            finish()
        }

        // 转赠记录按钮
        tvRecord.setOnClickListener {
            // Opens the record screen with no extras and keeps this screen on the back stack.
            val intent = Intent(this, ConsumptionRecordActivity::class.java)
            startActivity(intent)
        }

        // 选择设备区域
        llSelectDevice.setOnClickListener {
            val intent = Intent(this, DeviceTransferSelectActivity::class.java)
            // The picked list comes back in onActivityResult under REQUEST_SELECT_DEVICES.
            startActivityForResult(intent, REQUEST_SELECT_DEVICES)
        }

        // 确认转移按钮
        btnConfirmTransfer.setOnClickListener {
            confirmTransfer()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only an OK result for the picker request with non-null data changes state; a cancelled
        // picker leaves the previous selection as it was.
        if (requestCode == REQUEST_SELECT_DEVICES && resultCode == RESULT_OK && data != null) {
            // 使用 Android 13+ 推荐的方法
            val selectedList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 and newer use the typed overload, older versions the deprecated untyped
                // one; both read the same "selected_devices" key.
                data.getParcelableArrayListExtra("selected_devices", DeviceInfo::class.java)
            } else {
                @Suppress("DEPRECATION")
                data.getParcelableArrayListExtra("selected_devices")
            }

            // A missing extra gives null and skips the block; any non-null list, even an empty
            // one, replaces the whole selection instead of merging into it.
            selectedList?.let {
                selectedDevices.clear()
                selectedDevices.addAll(it)
                updateUI()
            }
        }
    }

    /**
     * 更新UI显示
     */
    private fun updateUI() {
        // An empty selection shows the prompt in gray, while any selection lists the names in
        // black.
        if (selectedDevices.isEmpty()) {
            // 未选择设备状态
            tvSelectedDevices.text = "请选择要转移的设备"
            tvSelectedDevices.setTextColor(resources.getColor(android.R.color.darker_gray, null))
            tvSelectedCount.text = "已选中 0/0 台设备"
        } else {
            // 已选择设备状态
            val deviceNames = selectedDevices.map {
                // Each device shows its designation, or its phone_id when the designation is null
                // or blank; a blank name with phone_id 42 shows "42".
                it.device_designation?.takeIf { name -> name.isNotBlank() } ?: it.phone_id.toString()
            }.joinToString(", ")

            // 如果设备名称太长，截取部分显示
            val displayText = if (deviceNames.length > 30) {
                "${deviceNames.substring(0, 30)}..."
            } else {
                deviceNames
            }

            // Joined text longer than 30 characters keeps its first 30 and gains "...", so a
            // 45-character list shows 33 characters.
            tvSelectedDevices.text = displayText
            tvSelectedDevices.setTextColor(resources.getColor(android.R.color.black, null))
            tvSelectedCount.text = "已选中 ${selectedDevices.count()}/${selectedDevices.count()} 台设备"
        }

        // 更新确认按钮状态
        updateConfirmButtonState()

        // 监听手机号输入变化
        etTargetPhone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Re-checks the button after every edit of the phone field, so typing or clearing a
            // number toggles it with no other call.
            override fun afterTextChanged(s: Editable?) {
                updateConfirmButtonState()
            }
        })
    }

    /**
     * 更新确认按钮状态
     */
    private fun updateConfirmButtonState() {
        // Only the trimmed field being non-empty is checked here; the number's format is checked
        // later in confirmTransfer, so an enabled button can still lead to a format toast.
        val hasDevices = selectedDevices.isNotEmpty()
        val hasPhone = etTargetPhone.text.toString().trim().isNotEmpty()

        btnConfirmTransfer.isEnabled = hasDevices && hasPhone
    }

    /**
     * 确认转移
     */
    private fun confirmTransfer() {
        // The checks run in order and return at the first failure, so only one toast appears per
        // tap and the dialog opens only when all pass.
        val targetPhone = etTargetPhone.text.toString().trim()

        // 验证选择设备
        if (selectedDevices.isEmpty()) {
            CustomToast.showShort(this, "请选择要转移的设备")
            return
        }

        // 验证手机号
        if (targetPhone.isEmpty()) {
            CustomToast.showShort(this, "请输入接收方手机号")
            return
        }

        // 验证手机号格式
        if (!isValidPhoneNumber(targetPhone)) {
            CustomToast.showShort(this, "请输入正确的手机号码")
            return
        }

        // 显示确认对话框
        showTransferConfirmDialog(targetPhone)
    }

    /**
     * 显示转移确认对话框
     */
    private fun showTransferConfirmDialog(targetPhone: String) {
        // Uses the same designation-or-phone_id fallback as updateUI, one bullet line per device.
        val deviceList = selectedDevices.joinToString("\n") {
            val name = it.device_designation?.takeIf { n -> n.isNotBlank() } ?: it.phone_id.toString()
            "• $name"
        }

        // 创建自定义对话框布局
        val dialogLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // These padding values are raw pixels, so their visual size changes with screen
            // density.
            setPadding(60, 40, 60, 40)

            // 标题
            val titleText = TextView(context).apply {
                text = "确认转移"
                textSize = 18f
                setTextColor(resources.getColor(android.R.color.black, null))
                gravity = android.view.Gravity.CENTER
                setPadding(0, 0, 0, 20)
                setTypeface(null, android.graphics.Typeface.BOLD)
            }
            addView(titleText)

            // 消息内容
            val messageText = TextView(context).apply {
                // The message repeats the target number and the full device list, without the
                // 30-character cut applied on the main screen.
                text = "确认要将以下设备转移给 $targetPhone 吗？\n\n$deviceList\n\n注意：转移操作不可逆，请确认信息无误。"
                textSize = 14f
                setTextColor(resources.getColor(android.R.color.black, null))
                setPadding(0, 0, 0, 20)
                setLineSpacing(4f, 1.2f)
            }
            addView(messageText)

            // 输入框提示
            val hintText = TextView(context).apply {
                text = "请在下方输入框中输入\"同意\"以确认转移："
                textSize = 13f
                setTextColor(resources.getColor(android.R.color.holo_red_dark, null))
                setPadding(0, 0, 0, 10)
                setTypeface(null, android.graphics.Typeface.BOLD)
            }
            addView(hintText)

            // 输入框
            val inputEditText = EditText(context).apply {
                hint = "请输入\"同意\""
                textSize = 16f
                setPadding(20, 20, 20, 20)
                background = resources.getDrawable(android.R.drawable.edit_text, null)
                // Full width lets the field span the dialog, and the 30-pixel bottom margin
                // separates it from the buttons.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 0, 0, 30)
                }
            }
            // The field is the fourth child after title, message and hint; the getChildAt(3)
            // lookup below relies on that order, so adding or moving an earlier child breaks the
            // cast.
            addView(inputEditText)
        }

        // 创建对话框
        val dialog = AlertDialog.Builder(this)
            .setView(dialogLayout)
            .setCancelable(false)
            .setPositiveButton("确认转移", null)  // 先设为null，稍后手动设置
            .setNegativeButton("取消", null)
            .create()

        // getButton returns the buttons only once show has built the dialog's views, so show must
        // come before the lookups below.
        dialog.show()

        // 获取按钮引用
        val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)

        // 设置initial状态
        positiveButton.isEnabled = false
        // The positive button starts disabled and gray, so transfer needs the typed confirmation
        // first.
        positiveButton.setTextColor(positiveButton.resources.getColor(android.R.color.darker_gray, null))

        // 设置按钮点击事件
        positiveButton.setOnClickListener {
            // Because the listener is set directly on the button, the dialog does not close by
            // itself and must be dismissed by hand; this happens before the request so only the
            // progress bar shows during it.
            dialog.dismiss()
            executeTransfer(targetPhone)
        }

        negativeButton.setOnClickListener {
            dialog.dismiss()
        }

        // 监听输入框变化
        val inputEditText = dialogLayout.getChildAt(3) as EditText  // 获取输入框（第4个子View）

        inputEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The match is exact after trimming, so surrounding spaces are accepted but any
                // other extra character keeps the button disabled and gray.
                val inputText = s.toString().trim()
                if (inputText == "同意") {
                    // 输入正确，启用按钮并设置为蓝色
                    positiveButton.isEnabled = true
                    positiveButton.setTextColor(resources.getColor(android.R.color.holo_blue_dark, null))
                } else {
                    // 输入错误，禁用按钮并设置为灰色
                    positiveButton.isEnabled = false
                    positiveButton.setTextColor(resources.getColor(android.R.color.darker_gray, null))
                }
            }
        })
    }

    /**
     * 执行转移操作
     */
    private fun executeTransfer(targetPhone: String) {
        // 显示加载
        showLoading(true)

        // 获取当前用户ID
        val sharedPreferences = getSharedPreferences("app_prefs", MODE_PRIVATE)
        // If no user_id is stored, 0 is sent as the user id.
        val userId = sharedPreferences.getInt("user_id", 0)

        // 准备请求参数
        val phoneIds = selectedDevices.map { it.phone_id }
        // Gson writes phone_id as a JSON array with one entry per selected device, in selection
        // order, and tag_side as the fixed number 4.
        val requestData = mapOf(
            "phone_id" to phoneIds,
            "target_user_Phone" to targetPhone,
            "user_id" to userId,
            "tag_side" to 4
        )

        // 转换为JSON字符串
        val jsonString = Gson().toJson(requestData)
        // The JSON string is sent as the raw body with the application/json media type.
        val requestBody = jsonString.toRequestBody("application/json".toMediaTypeOrNull())

        Log.d(TAG, "转移请求参数: $requestData")

        // 调用API
        RetrofitManager.apiService.transferDevices(requestBody)
            .enqueue(object : Callback<BaseResponse<Any>> {
                override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                    // Loading is cleared first on every path, so the progress bar hides and the
                    // button recovers whether the call succeeds or not.
                    showLoading(false)

                    if (response.isSuccessful) {
                        val result = response.body()
                        // Success needs an HTTP 2xx and a body code of 200; a null body or another
                        // code shows the server msg, or the default text when msg is null.
                        if (result?.code == 200) {
                            // 转移成功
                            CustomToast.showShort(this@DeviceTransferActivity, "设备转移成功")
                            // The screen closes only on success; on any failure the selection and
                            // number stay so the user can retry.
                            finish()
                        } else {
                            // 转移失败
                            val errorMsg = result?.msg ?: "转移失败"
                            CustomToast.showShort(this@DeviceTransferActivity, errorMsg)
                            Log.e(TAG, "转移失败: $errorMsg")
                        }
                    } else {
                        CustomToast.showShort(this@DeviceTransferActivity, "网络请求失败")
                        Log.e(TAG, "网络请求失败: ${response.message()}")
                    }
                }

                // Reached when no HTTP response arrives at all; the screen stays open with its
                // inputs kept.
                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    showLoading(false)
                    CustomToast.showShort(this@DeviceTransferActivity, "网络连接失败")
                    Log.e(TAG, "网络连接失败", t)
                }
            })
    }

    /**
     * 验证手机号格式
     */
    private fun isValidPhoneNumber(phone: String): Boolean {
        // Accepts exactly 11 digits starting with 1 and a second digit from 3 to 9: "13812345678"
        // passes, "12812345678" fails on its second digit, and a 10-digit number fails on length.
        return phone.matches("^1[3-9]\\d{9}$".toRegex())
    }

    /**
     * 显示/隐藏加载状态
     */
    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        // Showing always disables the button, which blocks a second submission while the request
        // runs; hiding restores the same rule as updateConfirmButtonState.
        btnConfirmTransfer.isEnabled = !show && selectedDevices.isNotEmpty() && etTargetPhone.text.toString().trim().isNotEmpty()
    }
}
