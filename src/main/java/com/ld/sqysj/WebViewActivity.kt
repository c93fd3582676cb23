package com.ld.sqysj

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.ld.sqysj.common.AppConstants

/** The H5 shell: shows the app's H5 pages in [webView]. */
class WebViewActivity : AppCompatActivity() {
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        webView = findViewById(R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Links stay inside the shell.
        webView.webViewClient = WebViewClient()
        intent.getStringExtra(EXTRA_URL)?.let(webView::loadUrl)
    }

    companion object {
        private const val EXTRA_URL = "extra_url"

        fun startH5(context: Context, url: String, groupBuyInvite: Boolean) {
            context.startActivity(Intent(context, WebViewActivity::class.java).putExtra(EXTRA_URL, url))
        }

        /** Opens [route] of the H5 origin; also from a Service, hence a new task. */
        fun h5RouteIntent(context: Context, route: String): Intent? =
            Intent(context, WebViewActivity::class.java)
                .putExtra(EXTRA_URL, AppConstants.server("https://h5.example").trimEnd('/') + route)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
