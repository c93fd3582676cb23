/*
 * Runs one phone-number authorization attempt at a time for a WebView page and reports the outcome
 * back as JSON. start checks the page origin, the busy state and the SIM, records an Attempt as
 * current, then fetches a scheme code and auth token from that origin's server on a background
 * thread. Back on the UI thread the SDK is initialized with them, and token-auth success opens the
 * login scene styled by ui. The verify, failure and template-finish callbacks all lead to finish,
 * which reports only while the attempt is still current. cancel clears current so that a later
 * start can run.
 */
package com.ld.sqysj

import android.app.Activity
import android.graphics.Color
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import com.alicom.fusion.auth.AlicomFusionAuthCallBack
import com.alicom.fusion.auth.AlicomFusionAuthUICallBack
import com.alicom.fusion.auth.AlicomFusionBusiness
import com.alicom.fusion.auth.AlicomFusionLog
import com.alicom.fusion.auth.HalfWayVerifyResult
import com.alicom.fusion.auth.error.AlicomFusionEvent
import com.alicom.fusion.auth.numberauth.FusionNumberAuthModel
import com.alicom.fusion.auth.smsauth.AlicomFusionVerifyCodeView
import com.alicom.fusion.auth.token.AlicomFusionAuthToken
import com.alicom.fusion.auth.upsms.AlicomFusionUpSMSView
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/* Each request id binds the SDK callbacks to exactly one WebView authorization attempt. */
class AndroidFusionAuth(private val activity: Activity, private val origin: () -> String?, private val report: (JSONObject) -> Unit) {
    /**
     * Attempts are compared by identity with current. started stops a repeated token-auth success
     * from opening the scene twice. call is volatile because the worker thread writes it and
     * cancel reads it from another thread.
     */
    private class Attempt(val id: String, val origin: String) {
        var started = false
        var sdk: AlicomFusionBusiness? = null
        @Volatile var call: Call? = null
    }

    /**
     * Null when idle. It is read on the worker thread, hence volatile, and callbacks compare
     * against it so that stale attempts do nothing.
     */
    @Volatile private var current: Attempt? = null
    /**
     * callTimeout bounds the whole token request, including reading the body, at 15 seconds.
     */
    private val http = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()

    fun start(id: String) {
        /* Validate/resolve the WebView origin before assigning current. */
        val pageOrigin = origin() ?: return
        // A second start while an attempt is current is rejected with BUSY and does not replace or
        // disturb the existing attempt.
        if (current != null) return report(JSONObject().put("requestId", id).put("status", "failed").put("errorCode", "BUSY"))
        val telephony = activity.getSystemService(TelephonyManager::class.java)
        // A null TelephonyManager also counts as not ready, since null is never equal to
        // SIM_STATE_READY.
        if (telephony?.simState != TelephonyManager.SIM_STATE_READY) {
            Log.i("FusionAuth", "stage=unavailable reason=sim_not_ready")
            return report(JSONObject().put("requestId", id).put("status", "unavailable"))
        }
        // Setting current before the thread starts is what fetchAuth's identity checks compare
        // against.
        val attempt = Attempt(id, pageOrigin)
        current = attempt
        /* Only the same origin, resolved when starting, may obtain the one-time token. */
        Thread {
            try {
                val auth = fetchAuth(attempt)
                // The attempt may have been cancelled, or the page may have moved to another
                // origin, while the request ran. The SDK is only initialized if neither happened;
                // an attempt whose page moved is finished, unreported, so later starts can run.
                activity.runOnUiThread { if (current === attempt && origin() == pageOrigin) initialize(attempt, auth) else finish(attempt, "failed", "AUTH_REQUEST_FAILED") }
            } catch (_: Exception) { finish(attempt, "failed", "AUTH_REQUEST_FAILED") }
        }.start()
    }

    private fun fetchAuth(attempt: Attempt): Pair<String, AlicomFusionAuthToken> {
        // Throws if the attempt was cancelled before the worker ran. Both callers catch it and
        // finish with AUTH_REQUEST_FAILED.
        check(current === attempt)
        // The URL and Origin header use the origin captured at start, so navigation after start
        // cannot redirect the token request.
        val request = Request.Builder().url("${attempt.origin}/api/clientUser/fusionAuth/token")
            .header("Origin", attempt.origin)
            .post("{}".toRequestBody("application/json".toMediaType())).build()
        val call = http.newCall(request)
        attempt.call = call
        /* Publish before execute so an immediate cancel cannot miss the active call. */
        if (current !== attempt) call.cancel()
        // execute blocks. A cancel from another thread makes it throw, which the callers turn into
        // a failure.
        call.execute().use {
            check(it.isSuccessful)
            val data = JSONObject(it.body?.string().orEmpty())
            // check throws on a non-2xx status, on a JSON code other than 200, on a scheme that is
            // not FA plus 18 digits (20 characters in all), on an empty token, or when the attempt
            // is no longer current. A missing key throws JSONException.
            check(data.optInt("code") == 200)
            val node = data.getJSONObject("data")
            val scheme = node.getString("scheme_code")
            val auth = node.getString("auth_token")
            check(Regex("^FA[0-9]{18}$").matches(scheme) && auth.isNotEmpty() && current === attempt)
            return scheme to AlicomFusionAuthToken().apply { setAuthToken(auth) }
        }
    }

    /**
     * Runs on the UI thread only after start has confirmed that the attempt is current and the
     * origin is unchanged.
     */
    private fun initialize(attempt: Attempt, auth: Pair<String, AlicomFusionAuthToken>) {
        AlicomFusionLog.setLogEnable(false)
        val sdk = AlicomFusionBusiness()
        // The SDK is stored on the attempt before init, so cancel can destroy it even if a
        // callback arrives early.
        attempt.sdk = sdk
        sdk.initWithToken(activity.applicationContext, auth.first, auth.second)
        sdk.setAlicomFusionAuthCallBack(object : AlicomFusionAuthCallBack {
            // The SDK asks for a fresh token here, and it is refetched from the same origin. On
            // failure the attempt is finished and null is returned.
            override fun onSDKTokenUpdate(): AlicomFusionAuthToken? = try { fetchAuth(attempt).second }
                catch (_: Exception) { finish(attempt, "failed", "AUTH_REQUEST_FAILED"); null }
            // The scene opens only for the still-current attempt, and only once, because of
            // started.
            override fun onSDKTokenAuthSuccess() = activity.runOnUiThread { if (current === attempt && !attempt.started) { Log.i("FusionAuth", "stage=sdk_auth_success"); attempt.started = true; sdk.startSceneWithTemplateId(activity, "100001", ui(attempt)) } }
            override fun onSDKTokenAuthFailure(token: AlicomFusionAuthToken?, event: AlicomFusionEvent) = finish(attempt, "failed", event.errorCode)
            override fun onVerifySuccess(token: String, node: String?, event: AlicomFusionEvent) {
                Log.i("FusionAuth", "stage=verify_success token_chars=${token.length} token_bytes=${token.toByteArray().size} edge_space=${token != token.trim()}")
                // An empty token is reported as failed with EMPTY_PROOF. On success finish ignores
                // the error code and sends the token. The log records only lengths and whitespace,
                // never the token itself.
                finish(attempt, if (token.isNotEmpty()) "success" else "failed", "EMPTY_PROOF", token)
            }
            override fun onVerifyFailed(event: AlicomFusionEvent, node: String?) { logEvent("verify_failed", event); finish(attempt, "failed", event.errorCode) }
            // Codes in the set are reported as cancelled and any other code as failed. Either way
            // the code still passes through finish's format filter.
            override fun onTemplateFinish(event: AlicomFusionEvent) { logEvent("template_finish", event); val code = event.errorCode; finish(attempt, if (code in setOf("400005", "1700000", "1700001", "510001", "510004", "610001")) "cancelled" else "failed", code) }
            // This flow expects no half-way scene, so reaching one ends the attempt as failed.
            override fun onHalfWayVerifySuccess(node: String?, token: String?, event: AlicomFusionEvent, result: HalfWayVerifyResult) = finish(attempt, "failed", "UNEXPECTED_SCENE")
            /* Only numeric event codes are logged. */
            override fun onAuthEvent(event: AlicomFusionEvent) { event.errorCode.orEmpty().takeIf { it.matches(Regex("^[0-9]{6,7}$")) }?.let { Log.i("FusionAuth", "stage=event code=$it") } }
            // Returns an empty number, because this flow supplies none.
            override fun onGetPhoneNumberForVerification(node: String?, event: AlicomFusionEvent): String = ""
            override fun onVerifyInterrupt(event: AlicomFusionEvent) {}
        })
        sdk.setProtocolAction("com.fusion.auth")
    }

    private fun ui(attempt: Attempt) = object : AlicomFusionAuthUICallBack {
        override fun onPhoneNumberVerifyUICustomView(template: String?, node: String?, model: FusionNumberAuthModel) {
            // The corner radius is 4 dp converted to pixels, for example 12 px at density 3.
            val orange = android.graphics.drawable.GradientDrawable().apply { setColor(Color.rgb(255, 121, 0)); cornerRadius = 4f * activity.resources.displayMetrics.density }
            val background = android.graphics.drawable.GradientDrawable().apply { setColor(Color.WHITE) }
            // The three agreement links are built from the origin captured at start, not from the
            // page's current origin.
            model.builder
                .setNavText("一键登录").setNavColor(Color.WHITE).setNavTextColor(Color.BLACK).setStatusBarColor(Color.WHITE).setStatusBarUIFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                .setPageBackgroundDrawable(background)
                .setLogoHidden(true)
                .setNumberColor(Color.BLACK).setNumberSizeDp(24).setNumFieldOffsetY(128)
                .setSloganHidden(false).setSloganTextColor(Color.GRAY).setSloganTextSizeDp(12).setSloganOffsetY(174)
                .setSwitchAccText("其他登录方式").setSwitchAccTextColor(Color.rgb(255, 121, 0)).setSwitchOffsetY(214)
                .setLogBtnText("一键登录").setLogBtnTextColor(Color.WHITE).setLogBtnTextSizeDp(16).setLogBtnBackgroundDrawable(orange).setLogBtnHeight(48).setLogBtnMarginLeftAndRight(32).setLogBtnOffsetY_B(96)
                .setPrivacyOffsetY_B(32).setPrivacyMargin(24).setPrivacyTextSizeDp(11).setAppPrivacyColor(Color.GRAY, Color.rgb(59, 130, 246))
                .setAppPrivacyOne("《用户协议》", "${attempt.origin}/agreement")
                .setAppPrivacyTwo("《隐私政策》", "${attempt.origin}/agreement?doc=privacy")
                .setAppPrivacyThree("《免责声明》", "${attempt.origin}/agreement?doc=disclaimer")
                .setPrivacyState(false).setPackageName(activity.packageName)
            // Choosing another login method finishes with status switch-login and no error code.
            model.setSwitchLoginBack { finish(attempt, "switch-login") }
        }
        override fun onSMSSendVerifyUICustomView(template: String?, node: String?, view: AlicomFusionUpSMSView, phone: String?, code: String?) {}
        override fun onSMSCodeVerifyUICustomView(template: String?, node: String?, autoInput: Boolean, view: AlicomFusionVerifyCodeView) {}
    }

    /**
     * Hops to the UI thread so that current, cancel and report are handled on one thread. A
     * non-current attempt is dropped silently. Otherwise the attempt is cancelled first, so any
     * later callback for it is ignored. The report is sent only if the page is still on the
     * attempt's origin and the activity is alive.
     */
    private fun finish(attempt: Attempt, status: String, errorCode: String? = null, proof: String = "") = activity.runOnUiThread {
        Log.i("FusionAuth", "stage=finish status=$status current=${current === attempt} trusted=${origin() == attempt.origin}")
        if (current !== attempt) return@runOnUiThread; cancel()
        // An error code must be 1 to 64 letters, digits or the characters _ . -. For example,
        // AUTH_REQUEST_FAILED passes, but a code containing a space is dropped, and the report
        // then carries only requestId and status.
        if (origin() != attempt.origin || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
        /* Never echo opaque SDK errors into WebView/origin JavaScript. */
        report(JSONObject().put("requestId", attempt.id).put("status", status).apply { if (status == "success") put("token", proof) else errorCode?.takeIf { it.matches(Regex("^[A-Za-z0-9_.-]{1,64}$")) }?.let { put("errorCode", it) } })
    }

    /**
     * Codes that are not 6 or 7 digits are logged as empty.
     */
    private fun logEvent(stage: String, event: AlicomFusionEvent) = Log.i("FusionAuth", "stage=$stage code=${event.errorCode.orEmpty().takeIf { it.matches(Regex("^[0-9]{6,7}$")) }.orEmpty()} inner=${event.innerCode.orEmpty().takeIf { it.matches(Regex("^[0-9]{6,7}$")) }.orEmpty()}")

    /**
     * With an id, it cancels only when that id matches the current attempt. Without one, it
     * cancels whatever attempt is current.
     */
    fun cancel(id: String? = null) {
        val attempt = current ?: return
        if (id != null && attempt.id != id) return
        // Clearing current first makes in-flight callbacks and fetchAuth's checks treat the
        // attempt as stale before the call and the SDK are torn down.
        current = null
        attempt.call?.cancel()
        attempt.sdk?.destory()
        attempt.sdk = null
    }
}
