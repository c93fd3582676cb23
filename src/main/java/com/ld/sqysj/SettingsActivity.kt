/*
 * A settings screen that opens the password-change and about pages and handles logout behind a
 * confirmation dialog. onCreate must inflate the layout before initViews looks up the views.
 * initViews must also run before setupClickListeners, because the listeners are attached to the
 * lateinit fields it assigns. Confirming logout wipes the app_prefs preferences, starts
 * LoginActivity as the root of a fresh task and finishes this screen.
 */
package com.ld.sqysj

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.ld.sqysj.utils.CustomToast

/**
 * SettingsActivity - 设置界面
 * 支持修改密码、关于我们、注销登录等功能
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * These are assigned in initViews. Reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ivBack: ImageView
    private lateinit var cardChangePassword: LinearLayout
    private lateinit var cardAbout: LinearLayout
    private lateinit var cardLogout: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 强制锁定竖屏
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_settings)

        initViews()
        setupClickListeners()
    }

    private fun initViews() {
        ivBack = findViewById(R.id.iv_back)
        cardChangePassword = findViewById(R.id.card_change_password)
        cardAbout = findViewById(R.id.card_about)
        cardLogout = findViewById(R.id.card_logout)
    }

    private fun setupClickListeners() {
        // 返回按钮
        ivBack.setOnClickListener {
            finish()
        }

        // 修改密码
        cardChangePassword.setOnClickListener {
            val intent = Intent(this, ChangePasswordActivity::class.java)
            startActivity(intent)
        }

        // 关于我们
        cardAbout.setOnClickListener {
            val intent = Intent(this, AboutActivity::class.java)
            startActivity(intent)
        }

        // 注销登录
        cardLogout.setOnClickListener {
            // 显示确认对话框
            AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("确定要注销账号吗？该操作不可恢复。")
                .setPositiveButton("确定") { dialog, _ ->
                    dialog.dismiss()
                    
                    CustomToast.showShort(this, "注销成功")
                    
                    // 清空本地存储
                    val sharedPrefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                    // clear followed by apply removes every key from app_prefs in memory at once
                    // and writes the change to disk asynchronously.
                    val editor = sharedPrefs.edit()
                    editor.clear()
                    editor.apply()
                    
                    // 跳转到登录页
                    val intent = Intent(this, LoginActivity::class.java)
                    // NEW_TASK combined with CLEAR_TASK finishes every activity in the current
                    // task, so pressing Back on the login page cannot return to screens of the
                    // previous session.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    finish()
                }
                .setNegativeButton("取消") { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
        }
    }

    /**
     * Back closes only this screen, just like the back icon.
     */
    override fun onBackPressed() {
        finish()
    }
}
