/*
 * Shows an HTTPS page in a WebView below a back button that closes the activity, taking the
 * address and the button label from the url and name intent extras.
 */
package com.ld.sqysj

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout

class FusionProtocolActivity : Activity() {
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing url becomes empty, which the HTTPS check below rejects.
        val url = intent.getStringExtra("url").orEmpty()
        /* Reject any non-HTTPS target before WebView loading begins. */
        if (!url.startsWith("https://")) return finish()
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(Button(this).apply { text = "返回 · ${intent.getStringExtra("name").orEmpty()}"; setOnClickListener { finish() } })
        webView = WebView(this).apply { settings.javaScriptEnabled = true; settings.domStorageEnabled = true; settings.allowFileAccess = false; webViewClient = WebViewClient() }
        root.addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        webView.loadUrl(url)
    }

    /**
     * webView is never set when onCreate returns early, so destroy is guarded by isInitialized.
     */
    override fun onDestroy() { if (::webView.isInitialized) webView.destroy(); super.onDestroy() }
}
