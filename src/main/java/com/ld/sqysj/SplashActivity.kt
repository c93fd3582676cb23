/*
 * Launch screen that resolves the start URL through GroupBuyInvite, opens it in the H5 WebView,
 * then finishes in every case.
 */
package com.ld.sqysj

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val url = GroupBuyInvite.launchUrl(this, intent)
            // The flag is true only for invite purchase URLs built by launchUrl.
            WebViewActivity.startH5(
                this, url, url.contains("/purchase?groupbuy=1&")
            )
        } catch (_: IOException) {
            // On an invite error, only this toast appears and no page opens.
            Toast.makeText(this, "邀请来源读取失败，请重新打开好友邀请链接", Toast.LENGTH_LONG).show()
        }
        finish()
    }
}
