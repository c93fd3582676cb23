package com.ld.sqysj

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.ld.sqysj.common.AppConstants
import com.ld.sqysj.manager.UpdateInfo
import com.ld.sqysj.manager.UpdateManager
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject

/**
 * The H5 shell: shows the app's H5 pages in [webView]. A page on the H5 origin calls native code
 * through [H5Bridge] (`window.AndroidBridge`) and hears back through window events; any other
 * page, such as the agreements that `extra_url` opens, gets no answer.
 */
class WebViewActivity : AppCompatActivity() {
    lateinit var webView: WebView

    /** The main-frame page's origin, `scheme://host[:port]`; set on the UI thread at each navigation. */
    @Volatile var h5BridgeOrigin: String? = null
        private set

    /** True only while the main-frame page is on the H5 origin. */
    @Volatile var h5BridgePageTrusted = false
        private set

    private lateinit var fusionAuth: AndroidFusionAuth

    /** An installed app, as the app-upload picker lists it. */
    data class NativeApp(val name: String, val packageName: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        intent.getStringExtra(EXTRA_TITLE)?.let { title = it }
        webView = findViewById(R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Links stay inside the shell; each main-frame page sets what the bridge trusts.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) = navigated(url)
        }
        fusionAuth = AndroidFusionAuth(this, FusionAuthOriginProvider(this), FusionAuthResultCallback(this))
        webView.addJavascriptInterface(H5Bridge(), "AndroidBridge")
        intent.getStringExtra(EXTRA_URL)?.let {
            navigated(it)
            webView.loadUrl(it)
        }
    }

    override fun onDestroy() {
        fusionAuth.cancel()
        super.onDestroy()
    }

    private fun navigated(url: String?) {
        h5BridgeOrigin = origin(url)
        h5BridgePageTrusted = h5BridgeOrigin != null && h5BridgeOrigin == origin(AppConstants.server(H5_BASE))
    }

    /** Tells the page how its update check ended: available (with the release), latest, ignored or failed. */
    fun reportAppUpdate(status: String, update: UpdateInfo?) {
        if (h5BridgePageTrusted) dispatch("android-app-update", JSONObject(update?.let { Gson().toJson(it) } ?: "{}").put("status", status))
    }

    private fun dispatch(event: String, detail: JSONObject) =
        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('$event', { detail: $detail }))", null)

    /** Runs [work] on the UI thread if the page is trusted both when it calls and when the work runs. */
    private fun onTrustedPage(work: () -> Unit) {
        if (h5BridgePageTrusted) runOnUiThread { if (h5BridgePageTrusted) work() }
    }

    /** What the H5 page calls; the calls come on the WebView's bridge thread. */
    inner class H5Bridge {
        @JavascriptInterface
        fun startFusionAuth(requestId: String) = onTrustedPage { fusionAuth.start(requestId) }

        @JavascriptInterface
        fun cancelFusionAuth(requestId: String?) = onTrustedPage { fusionAuth.cancel(requestId) }

        /** The update dialog, download and install are native; the page hears `android-app-update`. */
        @JavascriptInterface
        fun checkAppUpdate(force: Boolean) = onTrustedPage {
            UpdateManager.checkForUpdate(this@WebViewActivity, force, AppUpdateReporter(this@WebViewActivity))
        }

        /** The invite that opened the shell was used: later starts open the base page. */
        @JavascriptInterface
        fun groupBuyInviteUsed() = onTrustedPage {
            if (intent.getBooleanExtra(EXTRA_GROUP_BUY_INVITE, false)) GroupBuyInvite.clearPending(this@WebViewActivity)
        }

        @JavascriptInterface
        fun shareInvite(link: String, text: String) = onTrustedPage {
            if (InviteShare.valid(h5BridgeOrigin, link, text)) {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                startActivity(Intent.createChooser(send, "邀请好友"))
            }
        }

        /** Hands the order's pay request to WeChat; the page hears `android-wechat-pay` (sent or failed). */
        @JavascriptInterface
        fun wechatPay(json: String) = onTrustedPage {
            val result = JSONObject()
            try {
                val params = WechatPaymentParams.fromJson(json)
                result.put("orderNum", params.orderNum)
                val api = WXAPIFactory.createWXAPI(this@WebViewActivity, params.appId, false)
                when {
                    !api.isWXAppInstalled -> result.put("status", "failed").put("message", "请先安装微信客户端")
                    api.registerApp(params.appId) && api.sendReq(params.toPayReq()) -> result.put("status", "sent")
                    else -> result.put("status", "failed").put("message", "调起微信支付失败")
                }
            } catch (e: Exception) {
                result.put("status", "failed").put("message", e.message)
            }
            dispatch("android-wechat-pay", result)
        }
    }

    companion object {
        private const val EXTRA_URL = "extra_url"
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_GROUP_BUY_INVITE = "group_buy_invite"
        private const val H5_BASE = "https://h5.example"

        private fun origin(url: String?): String? {
            val uri = Uri.parse(url.orEmpty())
            val host = uri.host ?: return null
            return "${uri.scheme}://$host" + if (uri.port != -1) ":${uri.port}" else ""
        }

        fun startH5(context: Context, url: String, groupBuyInvite: Boolean) {
            context.startActivity(
                Intent(context, WebViewActivity::class.java).putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_GROUP_BUY_INVITE, groupBuyInvite)
            )
        }

        /** Opens [route], a path on the H5 origin, from any context; null when it is no such path. */
        fun h5RouteIntent(context: Context, route: String): Intent? {
            if (!route.startsWith("/") || route.startsWith("//")) return null
            return Intent(context, WebViewActivity::class.java)
                .putExtra(EXTRA_URL, AppConstants.server(H5_BASE).trimEnd('/') + route)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }
}
