/*
 * Shows the account screen and acts as a hub that sends taps on its buttons to other screens.
 * onCreate binds tvUsername in initViews before loadUserProfile runs, because the network
 * callbacks write to that view. loadUserProfile reads the user id saved in the "app_prefs"
 * preferences, requests that user's info asynchronously, and shows either a masked phone number or
 * the fallback "用户<id>". Logout removes the saved id and restarts the task at LoginActivity, and
 * leaving through back needs two presses within two seconds.
 */
package com.ld.sqysj

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ld.sqysj.network.RetrofitManager
import com.ld.sqysj.network.model.BaseResponse
import com.ld.sqysj.network.model.UserInfo
import com.ld.sqysj.utils.CustomToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileActivity : AppCompatActivity() {

    /**
     * Assigned only in initViews, so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tvUsername: TextView
    /**
     * Holds the time of the last back press in milliseconds; starting at 0 means the first press
     * always shows the hint instead of exiting.
     */
    private var lastBackPressTime = 0L

    companion object {
        private const val TAG = "ProfileActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 强制竖屏显示
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        
        setContentView(R.layout.activity_profile)

        initViews()
        setupClickListeners()
        setupBottomNavigation()
        
        // 加载用户信息
        loadUserProfile()
    }

    private fun initViews() {
        tvUsername = findViewById(R.id.tv_username)
    }

    private fun setupClickListeners() {
        // 购买设备
        findViewById<android.view.View>(R.id.btn_buy_device).setOnClickListener {
            startActivity(Intent(this, PurchaseActivity::class.java))
        }

        // 续费设备
        findViewById<android.view.View>(R.id.btn_renew_device).setOnClickListener {
            // 跳转到批量续费页面
            startActivity(Intent(this, BatchRenewActivity::class.java))
        }

        // 我的网盘
        findViewById<android.view.View>(R.id.btn_cloud_disk).setOnClickListener {
            val intent = Intent(this, CloudDiskActivity::class.java)
            startActivity(intent)
        }

        // 消费记录
        findViewById<android.view.View>(R.id.layout_consumption_record).setOnClickListener {
            startActivity(Intent(this, ConsumptionRecordActivity::class.java))
        }

        // 激活码
        findViewById<android.view.View>(R.id.layout_activation_code).setOnClickListener {
            startActivity(Intent(this, ActivationCodeActivity::class.java))
        }

        // 转让云手机
        findViewById<android.view.View>(R.id.layout_transfer_cloud_phone).setOnClickListener {
            // 跳转到设备转让页面
            val intent = Intent(this, DeviceTransferActivity::class.java)
            startActivity(intent)
        }

        // QQ群
        findViewById<android.view.View>(R.id.layout_qq_group).setOnClickListener {
            // 复制QQ群号码到剪贴板
            val qqGroup = "123456"
            // Copies the group number to the system clipboard under the label "QQ群号"; the code
            // opens nothing else here.
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("QQ群号", qqGroup)
            clipboard.setPrimaryClip(clip)
            
            CustomToast.showShort(this, "QQ群号已复制到剪贴板")
        }

        // 设置
        findViewById<android.view.View>(R.id.layout_settings).setOnClickListener {
            // 跳转到设置页面
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // 退出登录
        findViewById<android.view.View>(R.id.btn_logout).setOnClickListener {
            // 清除登录信息
            val sharedPrefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            // Removes only user_id, so a stored "phone" entry stays; apply writes to disk in the
            // background without blocking the click.
            sharedPrefs.edit().remove("user_id").apply()
            
            CustomToast.showShort(this, "已退出登录")

            // 跳转到登录页面
            val intent = Intent(this, LoginActivity::class.java)
            // NEW_TASK together with CLEAR_TASK drops every activity in the task, so pressing back
            // on the login screen cannot return to this profile.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }

    override fun onBackPressed() {
        val currentTime = System.currentTimeMillis()
        // For example, with the last press at 0 and a press at 10000, the difference is over 2000,
        // so the hint shows and 10000 is stored; a press at 11500 (difference 1500) exits, and a
        // difference of exactly 2000 also exits.
        if (currentTime - lastBackPressTime > 2000) {
            lastBackPressTime = currentTime
            CustomToast.showShort(this, "再按一次退出应用")
        } else {
            super.onBackPressed()
        }
    }

    private fun setupBottomNavigation() {
        // 设备列表 - 首页
        findViewById<android.view.View>(R.id.nav_home).setOnClickListener {
            // 跳转到设备列表时，清除返回栈
            val intent = Intent(this, DeviceListActivity::class.java).apply {
                // Clears the task the same way logout does, so DeviceListActivity becomes the only
                // screen and the switch has no animation.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            }
            startActivity(intent)
            // Passing 0 for both animations removes the transition that would otherwise play when
            // finish() runs.
            overridePendingTransition(0, 0) // 无动画
            finish() // 结束当前Activity
        }

        // 发现页 - 跳转到购买页面
        findViewById<android.view.View>(R.id.nav_discovery).setOnClickListener {
            // Opens the same screen as the buy button but keeps this activity, so back returns
            // here.
            startActivity(Intent(this, PurchaseActivity::class.java))
        }
    }

    /**
     * 获取当前登录用户的ID
     */
    private fun getSavedUserId(): Int {
        val sharedPrefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // Returns 0 when no id is stored, and 0 is treated as "not logged in" in this file.
        return sharedPrefs.getInt("user_id", 0) // 默认值为0
    }

    /**
     * 获取当前登录用户的手机号
     */
    private fun getUserPhone(): String {
        // Builds a display label: "未登录" when there is no id, the masked stored phone when one
        // exists, and otherwise "用户<id>".
        val sharedPrefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val userId = sharedPrefs.getInt("user_id", 0)

        if (userId == 0) {
            return "未登录"
        }

        // 尝试从本地存储获取用户信息
        val storedPhone = sharedPrefs.getString("phone", null)
        
        if (!storedPhone.isNullOrEmpty()) {
            // 显示手机号（脱敏处理）
            return formatPhoneNumber(storedPhone)
        }
        
        // 如果本地没有手机号信息，则显示用户ID
        return "用户$userId"
    }

    /**
     * 加载用户信息
     */
    private fun loadUserProfile() {
        val userId = getSavedUserId()
        Log.d(TAG, "加载用户信息: userId=$userId")

        // 0 is the default getSavedUserId returns when no ID is stored, so it means not logged in and
        // no request is sent.
        if (userId == 0) {
            // 用户未登录，显示默认用户名
            tvUsername.text = "未登录"
            return
        }

        // 调用获取用户信息API
        RetrofitManager.apiService.getUserInfo(userId)
            .enqueue(object : Callback<BaseResponse<UserInfo>> {
                // Retrofit on Android runs this callback on the main thread, which is why it can
                // set tvUsername directly.
                override fun onResponse(
                    call: Call<BaseResponse<UserInfo>>,
                    response: Response<BaseResponse<UserInfo>>
                ) {
                    if (response.isSuccessful) {
                        val baseResponse = response.body()
                        // HTTP success is not enough; the response body must also carry code 200
                        // before its data is shown.
                        if (baseResponse != null && baseResponse.code == 200) {
                            val userInfo = baseResponse.data
                            // 显示用户手机号（脱敏处理）
                            userInfo?.let {
                                // If data is null, the label keeps its current text and no toast
                                // appears.
                                tvUsername.text = formatPhoneNumber(it.phone)
                            }
                        } else {
                            Log.e(TAG, "获取用户信息失败: ${baseResponse?.msg}")
                            CustomToast.showShort(this@ProfileActivity, "获取用户信息失败")
                            // 显示用户ID
                            tvUsername.text = "用户$userId"
                        }
                    } else {
                        // Handles HTTP statuses outside the 2xx range, which Retrofit still passes
                        // to onResponse.
                        Log.e(TAG, "获取用户信息失败: ${response.code()}")
                        CustomToast.showShort(this@ProfileActivity, "获取用户信息失败")
                        // 显示用户ID
                        tvUsername.text = "用户$userId"
                    }
                }

                // Called when the request could not complete or its response could not be parsed,
                // and it uses the same "用户<id>" fallback.
                override fun onFailure(call: Call<BaseResponse<UserInfo>>, t: Throwable) {
                    Log.e(TAG, "获取用户信息失败", t)
                    CustomToast.showShort(this@ProfileActivity, "网络错误，请重试")
                    // 显示用户ID
                    tvUsername.text = "用户$userId"
                }
            })
    }

    /**
     * 格式化手机号，显示脱敏后的号码
     * 将中间4位替换为*，例如：138****1234
     */
    private fun formatPhoneNumber(phone: String?): String {
        // Null and empty input get a fixed placeholder.
        if (phone.isNullOrEmpty()) {
            return "未知用户"
        }

        // 只处理11位的手机号
        if (phone.length == 11) {
            // For example, "13912345678" gives the prefix "139" and the suffix "5678", so the
            // result is "139****5678".
            val prefix = phone.substring(0, 3)
            // substring(7) keeps indexes 7 to 10, so exactly four middle digits (indexes 3 to 6)
            // are hidden; input of any other length, such as one with a country code, is returned
            // unmasked.
            val suffix = phone.substring(7)
            return "$prefix****$suffix"
        }

        // 其他格式的号码，直接返回
        return phone
    }
}
