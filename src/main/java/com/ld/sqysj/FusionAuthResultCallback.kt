/*
 * Hands an auth result to the web page by dispatching an android-fusion-auth-result CustomEvent on
 * window, with the JSON as its detail.
 */
package com.ld.sqysj

import org.json.JSONObject

class FusionAuthResultCallback(private val activity: WebViewActivity) : (JSONObject) -> Unit {
    override fun invoke(detail: JSONObject) {
        activity.webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('android-fusion-auth-result', { detail: $detail }))", null)
    }
}
