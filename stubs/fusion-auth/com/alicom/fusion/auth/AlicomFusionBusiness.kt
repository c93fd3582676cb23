/*
 * Stand-in for the carrier one-click sign-in SDK, which no registry serves: a plain replacement
 * with only the members that the app calls, written from those calls, so that the app's sign-in
 * code runs. It takes the auth token that the app's backend hands out, shows the number sign-in
 * page as a dialog and reports through the app's callbacks: sign-in (with a one-time token of its
 * own), closing the page, switching to another login, and failure where the phone has no cellular
 * network. The privacy links open the app's protocol page through the protocol action.
 */
package com.alicom.fusion.auth

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.alicom.fusion.auth.error.AlicomFusionEvent
import com.alicom.fusion.auth.numberauth.FusionNumberAuthModel
import com.alicom.fusion.auth.smsauth.AlicomFusionVerifyCodeView
import com.alicom.fusion.auth.token.AlicomFusionAuthToken
import com.alicom.fusion.auth.upsms.AlicomFusionUpSMSView
import java.util.UUID

interface AlicomFusionAuthCallBack {
    fun onSDKTokenUpdate(): AlicomFusionAuthToken?
    fun onSDKTokenAuthSuccess()
    fun onSDKTokenAuthFailure(token: AlicomFusionAuthToken?, event: AlicomFusionEvent)
    fun onVerifySuccess(token: String, node: String?, event: AlicomFusionEvent)
    fun onHalfWayVerifySuccess(node: String?, token: String?, event: AlicomFusionEvent, result: HalfWayVerifyResult)
    fun onVerifyFailed(event: AlicomFusionEvent, node: String?)
    fun onTemplateFinish(event: AlicomFusionEvent)
    fun onAuthEvent(event: AlicomFusionEvent)
    fun onGetPhoneNumberForVerification(node: String?, event: AlicomFusionEvent): String
    fun onVerifyInterrupt(event: AlicomFusionEvent)
}

interface AlicomFusionAuthUICallBack {
    fun onPhoneNumberVerifyUICustomView(template: String?, node: String?, model: FusionNumberAuthModel)
    fun onSMSSendVerifyUICustomView(template: String?, node: String?, view: AlicomFusionUpSMSView, phone: String?, code: String?)
    fun onSMSCodeVerifyUICustomView(template: String?, node: String?, autoInput: Boolean, view: AlicomFusionVerifyCodeView)
}

class HalfWayVerifyResult

object AlicomFusionLog {
    fun setLogEnable(enable: Boolean) {}
}

class AlicomFusionBusiness {
    private var token: AlicomFusionAuthToken? = null
    private var callBack: AlicomFusionAuthCallBack? = null
    private var protocolAction: String? = null
    private var page: AlertDialog? = null

    fun initWithToken(context: Context, schemeCode: String, token: AlicomFusionAuthToken) {
        this.token = token
    }

    /** Checks the auth token once the callback is set, and answers on the main thread. */
    fun setAlicomFusionAuthCallBack(callBack: AlicomFusionAuthCallBack) {
        this.callBack = callBack
        Handler(Looper.getMainLooper()).post {
            val token = token ?: return@post
            if (this.callBack !== callBack) return@post
            if (token.token.isNotEmpty()) callBack.onSDKTokenAuthSuccess()
            else callBack.onSDKTokenAuthFailure(token, AlicomFusionEvent("TOKEN_REJECTED"))
        }
    }

    fun setProtocolAction(action: String) {
        protocolAction = action
    }

    fun startSceneWithTemplateId(context: Context, templateId: String, ui: AlicomFusionAuthUICallBack) {
        val callBack = callBack ?: return
        val network = context.getSystemService(ConnectivityManager::class.java)?.let { it.getNetworkCapabilities(it.activeNetwork) }
        if (network?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) != true) {
            return callBack.onVerifyFailed(AlicomFusionEvent("NO_CELLULAR_NETWORK"), NODE)
        }
        val model = FusionNumberAuthModel()
        ui.onPhoneNumberVerifyUICustomView(templateId, NODE, model)
        val look = model.builder
        val agree = CheckBox(context).apply {
            id = android.R.id.checkbox
            text = "我已阅读并同意" + look.privacy.joinToString("") { it.first }
            isChecked = look.privacyAccepted
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
            // The stand-in has no carrier to ask for the number.
            addView(TextView(context).apply { text = "138****8000"; textSize = 24f; gravity = Gravity.CENTER })
            addView(agree)
            look.privacy.forEach { (name, url) ->
                addView(TextView(context).apply {
                    text = name
                    setOnClickListener {
                        context.startActivity(Intent(protocolAction).setPackage(look.packageName).putExtra("url", url).putExtra("name", name))
                    }
                })
            }
        }
        val dialog = AlertDialog.Builder(context).setTitle(look.navText).setView(content)
            .setPositiveButton(look.loginText) { _, _ ->
                callBack.onVerifySuccess(UUID.randomUUID().toString(), NODE, AlicomFusionEvent(SUCCESS))
            }
            .setNeutralButton(look.switchText) { _, _ -> model.switchLogin?.switchLogin() }
            .setOnCancelListener { callBack.onTemplateFinish(AlicomFusionEvent(CLOSED)) }
            .show()
        page = dialog
        val login = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        login.isEnabled = agree.isChecked
        agree.setOnCheckedChangeListener { _, checked -> login.isEnabled = checked }
    }

    fun destory() {
        callBack = null
        page?.dismiss()
        page = null
    }

    private companion object {
        const val NODE = "number"
        const val SUCCESS = "0"
        /** One of the codes that the app takes for a closed page. */
        const val CLOSED = "1700000"
    }
}
