/*
 * Lets a signed-in user set a new password after verifying their phone with an SMS code. onCreate
 * binds the views, wires the three click handlers, then fetches the profile for the stored user
 * id. That profile fills currentUserPhone, which both the send-code and confirm paths compare
 * against the typed number. Sending a code locks the send button for 60 seconds through
 * countDownTimer, and any failed send unlocks it early. Confirming validates every field, disables
 * the confirm button, posts an UpdateUserRequest, and closes the screen when the server answers
 * code 200.
 */
package com.ld.sqysj

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.textfield.TextInputEditText
import com.ld.sqysj.network.RetrofitManager
import com.ld.sqysj.network.model.BaseResponse
import com.ld.sqysj.network.model.UpdateUserRequest
import com.ld.sqysj.network.model.UserInfo
import com.ld.sqysj.utils.CustomToast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChangePasswordActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "ChangePasswordActivity"
    }

    private lateinit var ivBack: ImageView
    private lateinit var etPhone: EditText
    private lateinit var etNewPassword: TextInputEditText
    private lateinit var etConfirmPassword: TextInputEditText
    private lateinit var etVerificationCode: EditText
    private lateinit var btnSendCode: Button
    private lateinit var btnConfirmChange: Button

    /**
     * Holds the running timer so stopCountDown and onDestroy can cancel it. It is null until the
     * first send.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Stays empty until getUserInfo returns data. While it is empty, both phone-match checks are
     * skipped, so any 11-character number passes them.
     */
    private var currentUserPhone: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 强制竖屏显示
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_change_password)

        // Must run before setupClickListeners and the later calls, since they read lateinit view
        // fields that throw if read before assignment.
        initViews()
        setupClickListeners()
        // Runs last because it may call finish() when no user id is stored.
        loadCurrentUserInfo()
    }

    private fun initViews() {
        ivBack = findViewById(R.id.iv_back)
        etPhone = findViewById(R.id.et_phone)
        etNewPassword = findViewById(R.id.et_new_password)
        etConfirmPassword = findViewById(R.id.et_confirm_password)
        etVerificationCode = findViewById(R.id.et_verification_code)
        btnSendCode = findViewById(R.id.btn_send_code)
        btnConfirmChange = findViewById(R.id.btn_confirm_change)
    }

    private fun setupClickListeners() {
        ivBack.setOnClickListener {
            finish()
        }

        btnSendCode.setOnClickListener {
            sendVerificationCode()
        }

        btnConfirmChange.setOnClickListener {
            changePassword()
        }
    }

    private fun loadCurrentUserInfo() {
        val userId = getSavedUserId()
        // 0 is the default that getSavedUserId returns when "user_id" was never stored, and it is
        // treated as logged out.
        if (userId == 0) {
            CustomToast.showShort(this, "用户未登录")
            finish()
            return
        }

        Log.d(TAG, "获取当前用户信息: userId=$userId")

        RetrofitManager.apiService.getUserInfo(userId)
            .enqueue(object : Callback<BaseResponse<UserInfo>> {
                override fun onResponse(
                    call: Call<BaseResponse<UserInfo>>,
                    response: Response<BaseResponse<UserInfo>>
                ) {
                    if (response.isSuccessful) {
                        val baseResponse = response.body()
                        if (baseResponse?.code == 200) {
                            // A 200 body with null data leaves currentUserPhone empty and shows no
                            // message.
                            baseResponse.data?.let { userInfo ->
                                currentUserPhone = userInfo.phone
                                Log.d(TAG, "当前用户手机号: $currentUserPhone")
                            }
                        } else {
                            Log.e(TAG, "获取用户信息失败: ${baseResponse?.msg}")
                            CustomToast.showShort(this@ChangePasswordActivity, "获取用户信息失败")
                        }
                    } else {
                        Log.e(TAG, "获取用户信息失败: ${response.code()}")
                        CustomToast.showShort(this@ChangePasswordActivity, "获取用户信息失败")
                    }
                }

                override fun onFailure(call: Call<BaseResponse<UserInfo>>, t: Throwable) {
                    Log.e(TAG, "获取用户信息失败", t)
                    CustomToast.showShort(this@ChangePasswordActivity, "网络错误，请重试")
                }
            })
    }

    private fun sendVerificationCode() {
        val phone = etPhone.text.toString().trim()

        if (phone.isEmpty()) {
            CustomToast.showShort(this, "请输入手机号")
            return
        }

        // Only the length is checked: 11 characters after trimming. The characters themselves are
        // not checked to be digits.
        if (phone.length != 11) {
            CustomToast.showShort(this, "请输入正确的手机号")
            return
        }

        // 验证输入的手机号是否与当前登录账号一致
        if (currentUserPhone.isNotEmpty() && phone != currentUserPhone) {
            CustomToast.showShort(this, "手机号与当前登录账号不一致")
            return
        }

        Log.d(TAG, "发送验证码: phone=$phone")

        // 立即开始倒计时
        startCountDown()

        // The countdown is already running, so the send button is locked before any reply arrives.
        // Each failure branch below calls stopCountDown to unlock it early, while a success lets
        // the full minute run.
        RetrofitManager.apiService.generateCode(phone)
            .enqueue(object : Callback<BaseResponse<Any>> {
                override fun onResponse(
                    call: Call<BaseResponse<Any>>,
                    response: Response<BaseResponse<Any>>
                ) {
                    if (response.isSuccessful) {
                        val baseResponse = response.body()
                        if (baseResponse?.code == 200) {
                            Log.d(TAG, "验证码发送成功")
                            CustomToast.showShort(this@ChangePasswordActivity, "验证码已发送")
                        } else {
                            Log.e(TAG, "验证码发送失败: ${baseResponse?.msg}")
                            CustomToast.showShort(this@ChangePasswordActivity, "验证码发送失败: ${baseResponse?.msg}")

                            // 停止倒计时
                            stopCountDown()
                        }
                    } else {
                        Log.e(TAG, "验证码发送失败: ${response.code()}")
                        CustomToast.showShort(this@ChangePasswordActivity, "验证码发送失败")

                        // 停止倒计时
                        stopCountDown()
                    }
                }

                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    Log.e(TAG, "验证码发送失败", t)
                    CustomToast.showShort(this@ChangePasswordActivity, "网络错误，请重试")

                    // 停止倒计时
                    stopCountDown()
                }
            })
    }

    private fun changePassword() {
        val phone = etPhone.text.toString().trim()
        val newPassword = etNewPassword.text.toString().trim()
        val confirmPassword = etConfirmPassword.text.toString().trim()
        val verificationCode = etVerificationCode.text.toString().trim()

        // 验证输入
        if (phone.isEmpty()) {
            CustomToast.showShort(this, "请输入手机号")
            return
        }

        if (phone.length != 11) {
            CustomToast.showShort(this, "请输入正确的手机号")
            return
        }

        // 验证输入的手机号是否与当前登录账号一致
        if (currentUserPhone.isNotEmpty() && phone != currentUserPhone) {
            CustomToast.showShort(this, "手机号与当前登录账号不一致")
            return
        }

        if (newPassword.isEmpty()) {
            CustomToast.showShort(this, "请输入新密码")
            return
        }

        // Length is counted after trim, so surrounding spaces don't count. For example, " abc123 "
        // becomes "abc123", which is 6 characters and passes.
        if (newPassword.length < 6 || newPassword.length > 20) {
            CustomToast.showShort(this, "密码长度为6-20位")
            return
        }

        if (confirmPassword.isEmpty()) {
            CustomToast.showShort(this, "请确认新密码")
            return
        }

        if (newPassword != confirmPassword) {
            CustomToast.showShort(this, "两次输入的密码不一致")
            return
        }

        if (verificationCode.isEmpty()) {
            CustomToast.showShort(this, "请输入验证码")
            return
        }

        // The code must be exactly 4 characters after trimming. As with the phone, the characters
        // are not checked to be digits.
        if (verificationCode.length != 4) {
            CustomToast.showShort(this, "请输入4位验证码")
            return
        }

        // The id is read again from preferences at submit time, and 0 closes the screen instead of
        // sending the request.
        val userId = getSavedUserId()
        if (userId == 0) {
            CustomToast.showShort(this, "用户未登录")
            finish()
            return
        }

        Log.d(TAG, "修改密码: userId=$userId, phone=$phone")

        // 显示加载状态
        btnConfirmChange.isEnabled = false
        // Confirm stays disabled until a callback runs, so repeated taps cannot send duplicate
        // requests.
        btnConfirmChange.text = "修改中..."

        // Arguments are positional, so their order must match UpdateUserRequest's constructor
        // parameters.
        val request = UpdateUserRequest(userId, newPassword, phone, verificationCode)

        RetrofitManager.apiService.updateUser(request)
            .enqueue(object : Callback<BaseResponse<Any>> {
                override fun onResponse(
                    call: Call<BaseResponse<Any>>,
                    response: Response<BaseResponse<Any>>
                ) {
                    // The button is restored before branching, so every response outcome
                    // re-enables it, including success just before finish().
                    btnConfirmChange.isEnabled = true
                    btnConfirmChange.text = "确认修改"

                    if (response.isSuccessful) {
                        val baseResponse = response.body()
                        if (baseResponse?.code == 200) {
                            Log.d(TAG, "密码修改成功")
                            CustomToast.showShort(this@ChangePasswordActivity, "密码修改成功")

                            // 密码修改成功，显示成功提示后直接关闭当前页面
                            finish()
                        } else {
                            Log.e(TAG, "密码修改失败: ${baseResponse?.msg}")
                            CustomToast.showShort(this@ChangePasswordActivity, "密码修改失败: ${baseResponse?.msg}")
                        }
                    } else {
                        Log.e(TAG, "密码修改失败: ${response.code()}")
                        CustomToast.showShort(this@ChangePasswordActivity, "密码修改失败")
                    }
                }

                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    btnConfirmChange.isEnabled = true
                    btnConfirmChange.text = "确认修改"
                    Log.e(TAG, "密码修改失败", t)
                    CustomToast.showShort(this@ChangePasswordActivity, "网络错误，请重试")
                }
            })
    }

    private fun startCountDown() {
        btnSendCode.isEnabled = false
        // Counts 60000 ms in 1000 ms ticks. For example, millisUntilFinished of 59400 gives 59 by
        // integer division, shown as "59s后重发".
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val seconds = millisUntilFinished / 1000
                btnSendCode.text = "${seconds}s后重发"
            }

            // Unlocks the send button after the full minute if stopCountDown did not end the lock
            // sooner.
            override fun onFinish() {
                btnSendCode.isEnabled = true
                btnSendCode.text = "发送验证码"
            }
        }.start()
    }

    private fun stopCountDown() {
        // Does nothing when no timer was ever started, but the button is reset either way.
        countDownTimer?.cancel()
        btnSendCode.isEnabled = true
        btnSendCode.text = "发送验证码"
    }

    private fun getSavedUserId(): Int {
        // Reads the private "app_prefs" file and returns 0 when "user_id" is absent.
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        return prefs.getInt("user_id", 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops later onTick calls from writing to the button of a destroyed
        // activity.
        stopCountDown()
    }

    override fun onBackPressed() {
        // Closes the screen directly without calling super.
        finish()
    }
}
