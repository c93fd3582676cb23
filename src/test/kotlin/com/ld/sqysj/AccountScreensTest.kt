/*
 * Runs the account screens under Robolectric against StubServer, StubShell and StubStore. Each
 * test starts an activity with buildActivity().setup(), types into its views and clicks them, then
 * checks toasts, TextInputLayout errors, the "app_prefs" SharedPreferences and the intent the
 * screen started next. Screens are chained by taking the next started intent from one activity's
 * shadow and building the named activity from it. This lets one test go from login to the device
 * list, or from profile and settings back to login. Users are either the shared demo account or a
 * fresh one with a new phone number, so registration in one test does not collide with another.
 */
package com.ld.sqysj

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.ld.sqysj.stub.StubServer
import com.ld.sqysj.stub.StubShell
import com.ld.sqysj.stub.StubStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import kotlin.reflect.KClass

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private val origin = StubServer.origin
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read calls getSharedPreferences again and sees what the screens have
     * written up to that moment.
     */
    private val prefs get() = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    /**
     * The shared StubStore account with a phone and a password, used where a known user logs in
     * with an account and password.
     */
    private val demo = StubStore.demo

    @After
    fun restoreUpdateConfig() {
        // aboutShowsTheVersionAndTheForcedUpdateCheck replaces the config with a 1.4.0 release;
        // putting 1.3.4 back after every test keeps the next test's update check finding the app
        // current.
        StubShell.updateConfig = StubShell.release("1.3.4", "首个版本")
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible. The
     * default intent only names the class; tests pass an intent taken from the previous screen to
     * carry its extras along.
     */
    private inline fun <reified A : Activity> start(intent: Intent = Intent(app, A::class.java)): A =
        Robolectric.buildActivity(A::class.java, intent).setup().get()

    // The screen that [from] started last, checked to be [screen].
    private fun started(from: Activity, screen: KClass<out Activity>): Intent =
        shadowOf(from).nextStartedActivity.also { assertEquals(screen.java.name, it.component!!.className) }

    /**
     * setText on TextView also covers the EditText fields, since EditText extends TextView.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * "137" followed by the new id zero-padded to eight digits: id 42 gives "13700000042", an
     * eleven-digit number unused by other tests.
     */
    private fun newPhone() = "137%08d".format(StubStore.newId())

    // Asks on the code form for a code for [phone]; returns the code that the stand-in "sent".
    private fun LoginActivity.sendCode(phone: String): String {
        // Selects phone-code login before the phone field is filled in.
        click(R.id.tv_phone_login)
        type(R.id.et_phone, phone)
        // Clears earlier toasts, so the toast checked next can only come from this code request.
        ShadowToast.reset()
        click(R.id.btn_get_code)
        toasted("验证码已发送")
        // The code is read back from StubStore.smsCodes by phone; !! fails the test if no code was
        // recorded for it.
        return StubStore.smsCodes[phone]!!
    }

    private fun LoginActivity.logIn() {
        // Ticks the agreement first; without it, pressing login opens the agreement dialog
        // instead, as the agreement test shows.
        click(R.id.iv_agreement)
        click(R.id.btn_login)
    }

    @Test
    fun newPhoneRegistersWithItsCodeAndLogsInAgainLater() {
        val phone = newPhone()
        val login = start<LoginActivity>()
        login.type(R.id.et_code, login.sendCode(phone))
        login.logIn()
        // A phone unknown to StubStore is registered by its first code login and gets the new-user
        // toast.
        toasted("欢迎新用户！建议前往个人中心设置登录密码")
        val user = StubStore.userByPhone(phone)!!
        // The login saves the new user's id, the phone and a token in the preferences.
        assertEquals(user.id, prefs.getInt("user_id", 0))
        assertEquals(phone, prefs.getString("phone", null))
        assertNotNull(prefs.getString("token", null))
        start<DeviceListActivity>(started(login, DeviceListActivity::class))
        // Later the same phone logs in with a new code, as a known user.
        val again = start<LoginActivity>()
        again.type(R.id.et_code, again.sendCode(phone))
        again.logIn()
        waitFor { again.isFinishing }
        // The latest toast is still the code-sent one, so the second login of a known user raises
        // no welcome toast.
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast())
        started(again, DeviceListActivity::class)
        // Same user id as before: the second login made no second account.
        assertEquals(user.id, prefs.getInt("user_id", 0))
    }

    @Test
    fun tenDigitPhoneAndWrongCodeAreRefused() {
        val login = start<LoginActivity>()
        login.click(R.id.tv_phone_login)
        // Ten digits, one short of a phone number, so the phone field shows an error.
        login.type(R.id.et_phone, "1380013800")
        login.click(R.id.btn_get_code)
        assertEquals("请输入正确的手机号", login.findViewById<TextInputLayout>(R.id.til_phone).error)
        val phone = newPhone()
        val code = login.sendCode(phone)
        // One above the real code, wrapped to four digits: code "0123" gives "0124", and "9999"
        // gives (9999 + 1) % 10000 = 0, typed as "0000".
        login.type(R.id.et_code, "%04d".format((code.toInt() + 1) % 10000))
        login.logIn()
        toasted("验证码验证失败，请稍后再试")
        // A refused code registers no user and starts no screen.
        assertNull(StubStore.userByPhone(phone))
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun accountLoginRefusesBadPasswordsAndRemembersTheRightOne() {
        val login = start<LoginActivity>()
        login.type(R.id.et_username, demo.phone)
        // Five characters fail the six-character minimum, which shows as an error on the password
        // field.
        login.type(R.id.et_password, "12345")
        login.logIn()
        assertEquals("密码长度不能少于6位", login.findViewById<TextInputLayout>(R.id.til_password).error)
        login.type(R.id.et_password, "1234567")
        // The agreement was ticked by logIn above, so only the button is pressed again.
        login.click(R.id.btn_login)
        toasted("账号或密码错误")
        login.type(R.id.et_password, demo.password!!)
        login.click(R.id.btn_login)
        waitFor { login.isFinishing }
        started(login, DeviceListActivity::class)
        assertEquals(demo.id, prefs.getInt("user_id", 0))
        // No preference value equals the password as typed, yet the next start below fills the
        // same password back into the form.
        assertFalse(prefs.all.values.contains(demo.password))
        // The next start fills the form in again.
        val again = start<LoginActivity>()
        assertEquals(demo.phone, again.text(R.id.et_username))
        assertEquals(demo.password, again.text(R.id.et_password))
        assertTrue(again.findViewById<CheckBox>(R.id.cb_remember_password).isChecked)
    }

    @Test
    fun agreementIsAskedBeforeLoginAndItsLinksOpenThePages() {
        val login = start<LoginActivity>()
        login.click(R.id.tv_privacy_policy)
        val page = started(login, WebViewActivity::class)
        // Links open WebViewActivity with the page's URL and title as extras.
        assertEquals("https://agreements.example/yszc.html", page.getStringExtra("extra_url"))
        assertEquals("隐私政策", page.getStringExtra("extra_title"))
        login.type(R.id.et_username, demo.phone)
        login.type(R.id.et_password, demo.password!!)
        // The agreement is not ticked here, so login shows a dialog instead of logging in.
        login.click(R.id.btn_login)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The dialog text carries ClickableSpans; the first one is called directly with the text
        // view and must open the user agreement page.
        val content = dialog.findViewById<TextView>(R.id.tv_dialog_content)
        (content.text as Spanned).getSpans(0, content.text.length, ClickableSpan::class.java)[0].onClick(content)
        assertEquals("用户协议", started(login, WebViewActivity::class).getStringExtra("extra_title"))
        // Agreeing closes the dialog and lets the login go on to the device list.
        dialog.findViewById<View>(R.id.btn_agree).performClick()
        assertFalse(dialog.isShowing)
        waitFor { login.isFinishing }
        started(login, DeviceListActivity::class)
    }

    @Test
    fun profileShowsTheMaskedPhoneOpensItsScreensAndLogsOut() {
        // A fresh user, added straight to StubStore, so that its masked phone is this test's own.
        val user = StubStore.User(StubStore.newId(), newPhone()).also { StubStore.users += it }
        logIn(user)
        val list = start<DeviceListActivity>()
        list.click(R.id.nav_profile)
        val profile = start<ProfileActivity>(started(list, ProfileActivity::class))
        // The profile masks the middle four digits: "13700000042" shows as "137****0042".
        waitFor { profile.text(R.id.tv_username) == user.phone.take(3) + "****" + user.phone.takeLast(4) }
        // Each pair is a profile view and the screen its click must start; started() consumes one
        // intent per click, so each click is matched to one screen.
        for ((id, screen) in listOf(
            R.id.btn_buy_device to PurchaseActivity::class, R.id.btn_renew_device to BatchRenewActivity::class,
            R.id.btn_cloud_disk to CloudDiskActivity::class, R.id.layout_consumption_record to ConsumptionRecordActivity::class,
            R.id.layout_activation_code to ActivationCodeActivity::class, R.id.layout_transfer_cloud_phone to DeviceTransferActivity::class,
            R.id.layout_settings to SettingsActivity::class,
        )) {
            profile.click(id)
            started(profile, screen)
        }
        profile.click(R.id.btn_logout)
        start<LoginActivity>(started(profile, LoginActivity::class))
        // Profile logout removes user_id but keeps the phone.
        assertFalse(prefs.contains("user_id"))
        assertEquals(user.phone, prefs.getString("phone", null))
    }

    @Test
    fun settingsChangeThePasswordOpenAboutAndLogOut() {
        val user = StubStore.User(StubStore.newId(), newPhone(), "oldpass1").also { StubStore.users += it }
        logIn(user)
        val settings = start<SettingsActivity>()
        settings.click(R.id.card_change_password)
        val change = start<ChangePasswordActivity>(started(settings, ChangePasswordActivity::class))
        change.type(R.id.et_phone, user.phone)
        change.click(R.id.btn_send_code)
        toasted("验证码已发送")
        change.type(R.id.et_verification_code, StubStore.smsCodes[user.phone]!!)
        change.type(R.id.et_new_password, "newpass1")
        // The confirmation differs from the new password, so the change is refused with a mismatch
        // toast.
        change.type(R.id.et_confirm_password, "newpass2")
        change.click(R.id.btn_confirm_change)
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast())
        change.type(R.id.et_confirm_password, "newpass1")
        change.click(R.id.btn_confirm_change)
        waitFor { change.isFinishing }
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast())
        // The change reaches the StubStore user object itself.
        assertEquals("newpass1", user.password)

        settings.click(R.id.card_about)
        started(settings, AboutActivity::class)
        settings.click(R.id.card_logout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the main looper so that the work the logout confirmation posted finishes before the
        // preferences are read.
        shadowOf(Looper.getMainLooper()).idle()
        // Settings logout clears every preference, unlike profile logout, which keeps the phone.
        assertTrue(prefs.all.isEmpty())
        started(settings, LoginActivity::class)
    }

    @Test
    fun aboutShowsTheVersionAndTheForcedUpdateCheck() {
        val about = start<AboutActivity>()
        assertEquals("Version 1.3.4", about.text(R.id.tv_version))
        // With the 1.3.4 release config the check finds no newer version and shows an
        // already-latest message.
        about.click(R.id.card_check_update)
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("当前已是最新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // A newer release makes the next check show the update dialog with the new version number.
        StubShell.updateConfig = StubShell.release("1.4.0", "修复已知问题")
        about.click(R.id.card_check_update)
        // Two dialogs shown in total: the earlier message and the update dialog.
        waitFor { ShadowDialog.getShownDialogs().size == 2 }
        val update = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("发现新版本", update.title)
        assertTrue(update.message.contains("最新版本：1.4.0"))
    }
}
