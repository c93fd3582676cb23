/*
 * An about screen, locked to portrait, that shows the installed version name, opens the agreement
 * pages in WebViewActivity and starts a forced update check. onCreate inflates the layout and then
 * calls three steps in a fixed order: bind the views, attach the click handlers, then fill in the
 * version text. Update results come back through a callback from UpdateManager. This screen shows
 * its own dialog only when no update info is returned.
 */
package com.ld.sqysj

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ld.sqysj.manager.UpdateManager

class AboutActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "AboutActivity"
    }

    private lateinit var ivBack: ImageView
    private lateinit var tvAppName: TextView
    private lateinit var tvVersion: TextView
    private lateinit var cardCheckUpdate: LinearLayout
    private lateinit var tvUserAgreement: TextView
    private lateinit var tvPrivacyPolicy: TextView
    private lateinit var tvDisclaimer: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 设置为竖屏模式
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        
        setContentView(R.layout.activity_about)

        // This must run before the next two calls because they read the lateinit view fields, and
        // reading one before assignment throws UninitializedPropertyAccessException.
        initViews()
        setupClickListeners()
        loadAppInfo()
    }

    private fun initViews() {
        ivBack = findViewById(R.id.iv_back)
        tvAppName = findViewById(R.id.tv_app_name)
        tvVersion = findViewById(R.id.tv_version)
        cardCheckUpdate = findViewById(R.id.card_check_update)
        tvUserAgreement = findViewById(R.id.tv_user_agreement)
        tvPrivacyPolicy = findViewById(R.id.tv_privacy_policy)
        tvDisclaimer = findViewById(R.id.tv_disclaimer)
    }

    /**
     * Each handler only launches work (finish, update check or page opening); none of them keeps
     * state in this activity.
     */
    private fun setupClickListeners() {
        // 返回按钮
        ivBack.setOnClickListener {
            finish()
        }

        // 检查更新
        cardCheckUpdate.setOnClickListener {
            checkForUpdate()
        }

        // 用户协议
        tvUserAgreement.setOnClickListener {
            openWebPage("https://www.app.example/yhxy.html")
        }

        // 隐私政策
        tvPrivacyPolicy.setOnClickListener {
            openWebPage("https://www.app.example/yszc.html")
        }

        // 免责声明
        tvDisclaimer.setOnClickListener {
            openWebPage("https://www.app.example/mzsm.html")
        }
    }

    /**
     * Reads the versionName of this app's own package with flags 0. A null versionName falls back
     * to "未知", so versionName "1.2.0" displays "Version 1.2.0" and null displays "Version 未知".
     */
    private fun loadAppInfo() {
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val versionName = packageInfo.versionName ?: "未知"
            tvVersion.text = "Version $versionName"
            
            Log.d(TAG, "当前应用版本: $versionName")
        } catch (e: PackageManager.NameNotFoundException) {
            // A lookup failure still leaves a readable label instead of the layout's default text.
            Log.e(TAG, "获取应用版本信息失败", e)
            tvVersion.text = "Version 未知"
        }
    }

    /**
     * Opens the given URL inside WebViewActivity rather than an external browser, passing both the
     * URL and a display title as extras.
     */
    private fun openWebPage(url: String) {
        try {
            val intent = Intent(this, WebViewActivity::class.java)
            // These extra keys must match the ones the receiving activity reads, or it gets no URL
            // or title.
            intent.putExtra("extra_url", url)
            // The title comes from the page file name in the URL: a URL ending in yszc.html gets
            // "隐私政策", and any URL matching none of the three names gets "协议详情".
            intent.putExtra("extra_title", when {
                url.contains("yhxy.html") -> "用户协议"
                url.contains("yszc.html") -> "隐私政策"
                url.contains("mzsm.html") -> "免责声明"
                else -> "协议详情"
            })
            startActivity(intent)
            Log.d(TAG, "打开网页: $url")
        } catch (e: Exception) {
            Log.e(TAG, "打开网页失败: $url", e)
            AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("打开网页失败")
                .setPositiveButton("确定", null)
                .show()
        }
    }

    /**
     * Runs a forced check. Any outcome without update info (latest or failed) shows the "already
     * latest" dialog. The download starts only from the update dialog's confirm action.
     */
    private fun checkForUpdate() {
        Log.d(TAG, "用户手动检查版本更新...")
        
        // 强制检查：UpdateManager shows the update dialog itself.
        UpdateManager.checkForUpdate(this, true) { _, updateInfo ->
            if (updateInfo != null) {
                Log.d(TAG, "发现新版本: ${updateInfo.version_num}")
            } else {
                Log.d(TAG, "当前已是最新版本")
                AlertDialog.Builder(this)
                    .setTitle("版本检查")
                    .setMessage("当前已是最新版本")
                    .setPositiveButton("确定", null)
                    .show()
            }
        }
    }

    /**
     * Back press closes the screen the same way as the back arrow, through finish().
     */
    override fun onBackPressed() {
        finish()
    }
}
