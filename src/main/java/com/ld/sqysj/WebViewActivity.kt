package com.ld.sqysj

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.ld.sqysj.common.AppConstants
import com.ld.sqysj.manager.UpdateInfo
import com.ld.sqysj.manager.UpdateManager
import com.ld.sqysj.manager.UploadTaskManager
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.Collator
import java.util.Locale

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

    /** UploadService's word that a file reached the cloud disk; the page hears `android-cloud-disk-changed`. */
    private val cloudDiskChanged = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (h5BridgePageTrusted) dispatch("android-cloud-disk-changed", JSONObject())
        }
    }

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
        val filter = IntentFilter("com.ld.sqysj.action.H5_CLOUD_DISK_CHANGED")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(cloudDiskChanged, filter, RECEIVER_NOT_EXPORTED)
        else registerReceiver(cloudDiskChanged, filter)
        intent.getStringExtra(EXTRA_URL)?.let {
            navigated(it)
            webView.loadUrl(it)
        }
    }

    override fun onDestroy() {
        fusionAuth.cancel()
        unregisterReceiver(cloudDiskChanged)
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

    /** Lists the launchable apps, searchable by name; the one tapped goes up to [userId]'s cloud disk. */
    private fun showUploadPicker(userId: Int) {
        val picker = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
        picker.setContentView(R.layout.dialog_native_upload_picker)
        picker.findViewById<View>(R.id.native_upload_picker_close).setOnClickListener { picker.dismiss() }
        val adapter = AppAdapter { app ->
            picker.dismiss()
            val apk = File(packageManager.getApplicationInfo(app.packageName, 0).sourceDir)
            UploadTaskManager.startApkUpload(this, userId, Uri.fromFile(apk), "${app.name}.apk")
        }
        picker.findViewById<RecyclerView>(R.id.native_upload_apps).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        picker.show()
        lifecycleScope.launch {
            val all = withContext(Dispatchers.IO) {
                val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                packageManager.queryIntentActivities(launcher, 0)
                    .map { NativeApp(it.activityInfo.applicationInfo.loadLabel(packageManager).toString(), it.activityInfo.packageName) }
                    .filter(NonBlankAppFilter).distinctBy(PackageNameMapper)
                    .sortedWith(Comparator(NameComparator(Collator.getInstance(Locale.CHINA))))
            }
            picker.findViewById<View>(R.id.native_upload_picker_loading).visibility = View.GONE
            adapter.apps = all
            picker.findViewById<EditText>(R.id.native_upload_search).doAfterTextChanged { text ->
                adapter.apps = all.filter { it.name.contains(text.toString().trim(), ignoreCase = true) }
            }
        }
    }

    private inner class AppAdapter(private val pick: (NativeApp) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var apps = listOf<NativeApp>()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItemCount() = apps.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.item_app, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val app = apps[position]
            val view = holder.itemView
            view.findViewById<ImageView>(R.id.iv_app_icon).setImageDrawable(packageManager.getApplicationIcon(app.packageName))
            view.findViewById<TextView>(R.id.tv_app_name).text = app.name
            view.findViewById<TextView>(R.id.tv_app_info).text = app.packageName
            view.setOnClickListener { pick(app) }
        }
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

        /** Opens the app picker for the page's user; UploadService drops an upload for user id 0. */
        @JavascriptInterface
        fun pickAppToUpload(userId: Int) = onTrustedPage { showUploadPicker(userId) }

        /** The user's upload tasks, newest first, as a JSON array. */
        @JavascriptInterface
        fun uploadTasks(userId: Int): String {
            val tasks = if (h5BridgePageTrusted) UploadTaskManager.tasksForUser(userId) else emptyList()
            return JSONArray(tasks.map {
                JSONObject().put("id", it.id).put("fileName", it.fileName).put("type", it.type).put("status", it.status)
                    .put("progress", it.progress).put("message", it.message).put("totalBytes", it.totalBytes)
                    .put("uploadedBytes", it.uploadedBytes).put("bytesPerSecond", it.bytesPerSecond).put("startTime", it.startTime)
            }).toString()
        }

        /** False for another user's task or one that has ended. */
        @JavascriptInterface
        fun cancelUploadTask(userId: Int, taskId: String) = h5BridgePageTrusted && UploadTaskManager.cancelTask(userId, taskId)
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
