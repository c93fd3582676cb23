/*
 * Robolectric tests that drive the H5 shell the way its page does, by calling the "AndroidBridge"
 * JavaScript interface directly. They then read back what the shell sent to the page from the last
 * script it evaluated. Each shell is opened by launching SplashActivity, from the launcher intent
 * or from a deep link, and then building WebViewActivity from the intent the splash started. The
 * tests cover one-click sign-in through its dialog page, the origin check on bridge calls, app
 * updates, invite links and WeChat pay. StubShell.updateConfig and the "sqysj.server" property are
 * process-wide, so the tests that change them restore them afterwards.
 */
package com.ld.sqysj

import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.CheckBox
import com.ld.sqysj.stub.StubServer
import com.ld.sqysj.stub.StubShell
import com.tencent.mm.opensdk.modelpay.PayReq
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    private val origin = StubServer.origin
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs after every test, so a test that sets release 1.4.0 or "[]" cannot leave a later test
     * seeing a newer or broken update config.
     */
    @After
    fun restoreUpdateConfig() {
        StubShell.updateConfig = StubShell.release("1.3.4", "首个版本")
    }

    // Starts the app as the launcher (or a link) does and opens the H5 shell that the splash starts.
    private fun shell(link: String? = null): WebViewActivity {
        // With no link, the package's launcher intent is used; the `!!` fails the test if the
        // manifest has no launcher activity. With a link, an ACTION_VIEW intent is aimed
        // explicitly at SplashActivity.
        val intent = if (link == null) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        else Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, SplashActivity::class.java)
        Robolectric.buildActivity(SplashActivity::class.java, intent).setup()
        // setup() runs the splash through create, start and resume. The shadow application records
        // the activity the splash started, and nextStartedActivity takes that intent off the
        // record.
        return Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    /**
     * The bridge is the object registered under "AndroidBridge" on the shadow WebView, so calling
     * its methods here is what a page script would do.
     */
    private val WebViewActivity.bridge get() = shadowOf(webView).getJavascriptInterface("AndroidBridge") as WebViewActivity.H5Bridge

    // The detail of the last event that the shell dispatched to the page, if it was [event].
    private fun WebViewActivity.heard(event: String): JSONObject? {
        // Only the last evaluated script is seen, so an event is lost to this helper as soon as
        // the shell evaluates anything else.
        val script = shadowOf(webView).lastEvaluatedJavascript ?: return null
        // The greedy group takes everything between "detail: " and the final " }))". For example,
        // "new CustomEvent('x', { detail: {"a":1} }))" yields {"a":1}. If another event was
        // dispatched last, nothing matches and the result is null.
        return Regex("CustomEvent\\('$event', \\{ detail: (.*) \\}\\)\\)").find(script)?.let { JSONObject(it.groupValues[1]) }
    }

    /**
     * The sign-in page appears as an AlertDialog, so the latest alert dialog is taken to be it;
     * the result is null while no dialog has been shown.
     */
    private fun signInPage() = ShadowAlertDialog.getLatestAlertDialog()

    @Test
    fun oneClickLoginHandsTheTokenToThePage() {
        val shell = shell()
        shell.bridge.startFusionAuth("r1")
        // A second start while r1 is still running is refused at once with BUSY for r2 alone, and
        // r1 carries on.
        shell.bridge.startFusionAuth("r2")
        assertEquals("""{"requestId":"r2","status":"failed","errorCode":"BUSY"}""", shell.heard("android-fusion-auth-result").toString())
        waitFor { signInPage()?.isShowing == true }
        val login = signInPage().getButton(DialogInterface.BUTTON_POSITIVE)
        // Login stays disabled until the privacy checkbox is ticked.
        assertTrue(!login.isEnabled)
        signInPage().findViewById<CheckBox>(android.R.id.checkbox).performClick()
        login.performClick()
        // Runs the main-thread work queued by the click, so the result has reached the page before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val result = shell.heard("android-fusion-auth-result")!!
        assertEquals("r1", result.getString("requestId"))
        assertEquals("success", result.getString("status"))
        assertTrue(result.getString("token").isNotEmpty())
    }

    @Test
    fun closingTheSignInPageOrSwitchingLoginTellsThePage() {
        val shell = shell()
        for ((close, status) in listOf<Pair<() -> Unit, String>>(
            { signInPage().cancel() } to "cancelled",
            { signInPage().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); Unit } to "switch-login",
        )) {
            // The request id is the expected status, so the wait below can tell this round's
            // result apart from the previous round's.
            shell.bridge.startFusionAuth(status)
            waitFor { signInPage()?.isShowing == true }
            close()
            waitFor { shell.heard("android-fusion-auth-result")?.getString("requestId") == status }
            assertEquals(status, shell.heard("android-fusion-auth-result")!!.getString("status"))
        }
    }

    @Test
    fun oneClickLoginStartsAgainAfterThePageLeftDuringTheTokenRequest() {
        var page: String? = origin
        var asked = 0
        val reports = mutableListOf<JSONObject>()
        // Built directly, with a page lookup that counts its calls and a reporter that collects
        // everything sent to the page.
        val auth = AndroidFusionAuth(shell(), { asked++; page }, { reports += it })
        auth.start("r1")
        page = "https://other.example"
        waitFor { asked > 1 } // the token came and the page was looked at again
        page = origin
        auth.start("r2")
        // Nothing was reported at this point: r1 was dropped without an answer once the page left,
        // and r2 was not refused as BUSY.
        assertEquals(listOf<JSONObject>(), reports)
        waitFor { signInPage()?.isShowing == true }
    }

    @Test
    fun pagesOffTheH5OriginGetNoAnswer() {
        val agreement = Intent(app, WebViewActivity::class.java)
            .putExtra("extra_url", "https://agreements.example/yhxy.html").putExtra("extra_title", "用户协议")
        // The first shell opens an off-origin agreement page through extra_url. The second is the
        // H5 shell, whose page is made to leave its origin below.
        val shells = listOf(Robolectric.buildActivity(WebViewActivity::class.java, agreement).setup().get(), shell())
        assertEquals("用户协议", shells[0].title)
        // The H5 page leaves for another origin.
        shells[1].webView.webViewClient.onPageStarted(shells[1].webView, "https://other.example/", null)
        for (shell in shells) {
            assertEquals(false, shell.h5BridgePageTrusted)
            shell.bridge.startFusionAuth("r1")
            shell.bridge.checkAppUpdate(true)
            shell.bridge.wechatPay("{}")
            // Lets any posted reaction run, so the null checks below cover asynchronous answers as
            // well.
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(shadowOf(shell.webView).lastEvaluatedJavascript)
            assertNull(signInPage())
        }
    }

    @Test
    fun newerReleaseIsDownloadedAndInstalled() {
        // Newer than the 1.3.4 that restoreUpdateConfig sets.
        StubShell.updateConfig = StubShell.release("1.4.0", "修复已知问题")
        val shell = shell()
        shell.bridge.checkAppUpdate(false)
        waitFor { shell.heard("android-app-update") != null }
        assertEquals("1.4.0", shell.heard("android-app-update")!!.getString("version_num"))
        assertEquals("available", shell.heard("android-app-update")!!.getString("status"))
        // Confirming the update dialog enqueues the download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // DownloadManager fetches the release's link into the app's downloads.
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        val request = shadowOf(downloads.getRequest(downloads.requestCount - 1L))
        // The test does the download itself: it copies the request's URI to its destination and
        // then marks the request successful.
        File(request.destination.path!!).writeBytes(URL(request.uri.toString()).readBytes())
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // Advances the main looper's clock by two seconds, running the tasks that fall due in that
        // time; the install intent must have been started by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.ld.sqysj.fileprovider/downloads/app_update_1.4.0.apk", install.data.toString())
    }

    @Test
    fun updateCheckReportsLatestAndFailed() {
        val shell = shell()
        // Version 1.3.4 matches the installed release and gives "latest"; the config "[]" gives
        // "failed".
        for ((config, status) in listOf(StubShell.release("1.3.4", "") to "latest", "[]" to "failed")) {
            StubShell.updateConfig = config
            val before = shadowOf(shell.webView).lastEvaluatedJavascript
            shell.bridge.checkAppUpdate(true)
            // Compared by identity, so a new script is noticed even when its text equals the one
            // before.
            waitFor { shadowOf(shell.webView).lastEvaluatedJavascript !== before }
            assertEquals(config, status, shell.heard("android-app-update")!!.getString("status"))
        }
        // Neither outcome shows an update dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun thePageClearsTheInviteThatOpenedIt() {
        shell("sqysj://groupbuy?invite_code=Invite_code-0123456789").bridge.groupBuyInviteUsed()
        // Once the page has cleared the invite, an intent with no link opens the plain origin.
        assertEquals(origin, GroupBuyInvite.launchUrl(app, Intent()))
    }

    @Test
    fun inviteIsSharedOnlyWithAValidLink() {
        // As on a phone, the H5 origin is https://h5.example: invite links are https only.
        System.clearProperty("sqysj.server")
        try {
            val shell = shell()
            val text = "【史前云手机·好友邀请】\n我邀请你来体验史前云手机。\n点击查看套餐和活动：\n"
            // Rejected for its upper-case characters, so no share sheet is started.
            val wrongCode = "https://h5.example/groupbuy?invite_code=0123456789ABCDEF0123"
            shell.bridge.shareInvite(wrongCode, text + wrongCode)
            assertNull(shadowOf(app).nextStartedActivity)
            val link = "https://h5.example/groupbuy?invite_code=0123456789abcdef0123"
            shell.bridge.shareInvite(link, text + link)
            val chooser = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals(text + link, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        } finally {
            // Restores the server origin that the other tests expect.
            System.setProperty("sqysj.server", origin)
        }
    }

    @Test
    fun wechatPayHandsValidParamsToWechat() {
        val shell = shell()
        val params = JSONObject().put("appid", "wx0123456789abcdef").put("partnerid", "test-merchant")
            .put("prepayid", "test-prepay").put("package", "Sign=WXPay")
            .put("noncestr", "test-nonce").put("timestamp", "1700000000")
            .put("sign", "test-sign").put("orderNum", "SO1001")
        shell.bridge.wechatPay(params.toString())
        // WeChat is not installed yet, so the page gets a message instead of a payment.
        assertEquals("请先安装微信客户端", shell.heard("android-wechat-pay")!!.getString("message"))
        installWechat()
        shell.bridge.wechatPay(params.toString())
        assertEquals("sent", shell.heard("android-wechat-pay")!!.getString("status"))
        // Rebuilds the payment request from the extras of the activity that was started for
        // WeChat.
        val request = PayReq().apply { fromBundle(shadowOf(app).nextStartedActivity.extras) }
        assertEquals("test-prepay", request.prepayId)
        assertEquals("test-sign", request.sign)
        params.remove("sign")
        shell.bridge.wechatPay(params.toString())
        // When a field is missing, the message names that field and WeChat is not started.
        assertEquals("缺少微信支付字段: sign", shell.heard("android-wechat-pay")!!.getString("message"))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
