/*
 * Drives the purchase, batch-renewal, activation-code and record screens under Robolectric. Each
 * test checks what the user sees, such as toasts, labels and list rows, and what StubStore and
 * StubPurchase hold afterwards, such as orders, codes and expiry times. Each test starts with
 * newUser, which adds a fresh user to StubStore.users and writes its login to app_prefs, so
 * records from other tests are told apart by user id. StubServer answers on other threads, so the
 * tests wait with waitFor, which idles the main looper until a condition holds. press only clicks
 * and idles once, for the work the click posts.
 */
package com.ld.sqysj

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.ld.sqysj.stub.StubPurchase
import com.ld.sqysj.stub.StubStore
import com.tencent.mm.opensdk.modelpay.PayReq
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Milliseconds in a day, 86,400,000, kept as a Long so that days * DAY is a Long product.
     */
    private val DAY = 24L * 3600 * 1000

    /**
     * A user with a new id and a phone of "139" followed by another new id; it is registered and
     * logged in before being returned.
     */
    private fun newUser() = StubStore.User(StubStore.newId(), "139${StubStore.newId()}").also { StubStore.users += it; logIn(it) }

    /**
     * setup() takes the activity through create, start and resume. Callers pass the intent the app
     * itself started, so its extras arrive.
     */
    private fun <T : AppCompatActivity> open(type: Class<T>, intent: Intent = Intent(app, type)) =
        Robolectric.buildActivity(type, intent).setup().get()

    /**
     * Idling after the click lets whatever the click posted, such as a toast, dialog or bottom
     * sheet, run before the next assertion.
     */
    private fun View.press(id: Int) { findViewById<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * A child that is not a TextView yields the string "null", since toString is applied to the
     * null result.
     */
    private fun ViewGroup.texts() = (0 until childCount).map { (getChildAt(it) as? TextView)?.text.toString() }
    /**
     * Text of the most recent toast, or null if none has been shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Parses a yyyy-MM-dd HH:mm:ss time, adds the days as milliseconds and formats it back; 30
     * days adds 2,592,000,000 ms.
     */
    private fun later(time: String, days: Int) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        .run { format(parse(time)!!.time + days * DAY) }

    @Test
    fun buyingNewDevicesSubmitsAnUnpaidOrderAndReachesWechat() {
        // The user's id later picks its order out of StubPurchase.orders.
        val user = newUser()
        val screen = Robolectric.buildActivity(PurchaseActivity::class.java).setup()
        val purchase = screen.get()
        val root = purchase.window.decorView
        val levels = purchase.findViewById<LinearLayout>(R.id.vip_level_container)
        val versions = purchase.findViewById<LinearLayout>(R.id.system_version_container)
        val packages = purchase.findViewById<LinearLayout>(R.id.package_container)
        // Two version rows mean the choices have loaded from the server.
        waitFor { versions.childCount == 2 }
        assertEquals(listOf("标准版", "高级版"), levels.texts())
        // Choosing the second level reloads the packages; the wait holds until the first row shows
        // the starting price ¥12.00起.
        levels.getChildAt(1).performClick()
        waitFor { packages.childCount == 2 && packages.getChildAt(0).text(R.id.tv_price) == "¥12.00起" }
        versions.getChildAt(1).performClick()
        // After the second Android version is chosen, the second package row shows that version,
        // 12.
        assertEquals("12", packages.getChildAt(1).text(R.id.tv_system_version))
        // Buying with no package selected only shows a toast asking for a package first.
        root.press(R.id.btn_buy_now)
        assertEquals("请先选择套餐", toast())
        packages.getChildAt(1).press(R.id.package_item_container)
        // With a package selected, buying opens the bottom sheet tagged PurchaseBottomSheet.
        root.press(R.id.btn_buy_now)
        // The sheet comes back with its plan when the screen is re-created, as on a rotation.
        screen.recreate()
        // The sheet is looked up on the re-created activity, since the old one is gone.
        val sheet = (screen.get().supportFragmentManager.findFragmentByTag("PurchaseBottomSheet") as DialogFragment).requireView()
        assertEquals("高级版30天安卓12", sheet.text(R.id.tv_vip_title) + sheet.text(R.id.tv_android_version))
        // Tiers 1~5 ¥60, 5~10 ¥54, 10 and more ¥48: five devices cost 5 × 54.
        repeat(4) { sheet.press(R.id.btn_plus) }
        assertEquals("实付: ¥270.00", sheet.text(R.id.tv_total_price))
        // Paying before the agreement box is ticked only shows a toast.
        sheet.press(R.id.btn_pay_now)
        assertEquals("请先阅读并同意服务协议", toast())
        sheet.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
        sheet.findViewById<RadioButton>(R.id.rb_alipay).performClick()
        sheet.press(R.id.btn_pay_now)
        // Alipay is refused with a toast saying it is not available.
        assertEquals("暂无支付宝功能", toast())
        sheet.findViewById<RadioButton>(R.id.rb_wechat_pay).performClick()
        sheet.findViewById<EditText>(R.id.et_quantity).setText("999")
        // The server answers 999 devices with a shortage message; the toast comes back
        // asynchronously, hence waitFor.
        sheet.press(R.id.btn_pay_now)
        waitFor { toast() == "云手机设备不足，请减少购买数量或稍后再试" }
        sheet.findViewById<EditText>(R.id.et_quantity).setText("5")
        // WeChat must look installed for the OpenSDK to start its pay activity; the wait ends once
        // that start is recorded.
        installWechat()
        sheet.press(R.id.btn_pay_now)
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        // The stand-in holds the order unpaid; WeChat gets the parameters it made for it.
        val order = StubPurchase.orders.single { it.userId == user.id }
        // The order carries the sheet's choices: level 2, five devices and the 270.0 total shown.
        assertEquals(listOf(2, 5, 270.0, 1), listOf(order.vipId, order.count, order.total, order.status))
        // The started intent's extras are read back into a PayReq to compare its app id.
        val request = PayReq().apply { fromBundle(shadowOf(app).nextStartedActivity.extras) }
        assertEquals(StubPurchase.WECHAT_APP_ID, request.appId)
        // The app keeps the order number in app_prefs under current_order_id.
        assertEquals(order.num, app.getSharedPreferences("app_prefs", 0).getString("current_order_id", null))
        // The sheet is dismissed once payment is handed to WeChat.
        assertNull(screen.get().supportFragmentManager.findFragmentByTag("PurchaseBottomSheet"))
    }

    @Test
    fun batchRenewalSubmitsTheDevicesPicked() {
        val user = newUser()
        // Devices expiring in 3, 20 and 9 days at levels 1, 1 and 2; only the first two are named,
        // and this local later hides the later function.
        val (soon, later) = listOf(3 to 1, 20 to 1, 9 to 2).map { (days, vip) ->
            StubStore.Device(StubStore.newId(), user.id, "云手机", StubStore.time(days * DAY), vip, "10").also { StubStore.devices += it }
        }
        val batch = open(BatchRenewActivity::class.java)
        val root = batch.window.decorView
        val list = batch.findViewById<RecyclerView>(R.id.rv_devices)
        // Of the three devices the list shows two rows, and the tab layout has two tabs.
        waitFor { list.childCount == 2 }
        assertEquals(2, batch.findViewById<TabLayout>(R.id.tab_layout).tabCount)
        root.press(R.id.btn_next)
        assertEquals("请选择至少一个设备", toast())
        root.press(R.id.btn_sort)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("ID ${later.id}", list.getChildAt(0).text(R.id.tv_device_id))
        // Each row click toggles that device; the label counts the picked devices and names their
        // level.
        list.getChildAt(0).performClick()
        list.getChildAt(1).performClick()
        assertEquals("(2台标准版设备)", batch.findViewById<TextView>(R.id.tv_selected_count).text)
        // Unchecking one of them unchecks select-all and keeps the other.
        list.getChildAt(0).performClick()
        assertEquals("(1台标准版设备)", batch.findViewById<TextView>(R.id.tv_selected_count).text)
        // Clicking again picks the device back, so both go forward.
        list.getChildAt(0).performClick()
        root.press(R.id.btn_next)
        // The renew screen is built from the intent Next started, so it receives the picked
        // devices.
        val renew = open(RenewPackageActivity::class.java, shadowOf(app).nextStartedActivity)
        val packages = renew.findViewById<LinearLayout>(R.id.package_container)
        waitFor { packages.getChildAt(0)?.findViewById<View>(R.id.package_item_container) != null }
        // Only the renewable package of the devices' level and Android version.
        assertEquals(listOf("30天"), (0 until packages.childCount).map { packages.getChildAt(it).text(R.id.tv_days) })
        packages.getChildAt(0).press(R.id.package_item_container)
        renew.window.decorView.press(R.id.btn_renew_now)
        val sheet = (renew.supportFragmentManager.findFragmentByTag("RenewBottomSheet") as DialogFragment).requireView()
        // Two devices at the one 30-day package cost ¥60.00 together.
        assertEquals("已选2台设备实付: ¥60.00", sheet.text(R.id.tv_selected_devices) + sheet.text(R.id.tv_total_price))
        sheet.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
        sheet.press(R.id.btn_pay_now)
        // WeChat is not installed in this test, so paying ends in the install toast, yet the order
        // already exists.
        waitFor { toast() == "请先安装微信客户端" }
        val order = StubPurchase.orders.single { it.userId == user.id }
        // Compared as sets, since the order of ids is not asserted.
        assertEquals(setOf(later.id, soon.id), order.deviceIds.toSet())
        assertEquals(true, order.renew)
    }

    @Test
    fun activationCodesAddDevicesAndRenewPickedOnes() {
        val user = newUser()
        val old = StubStore.Device(StubStore.newId(), user.id, "云手机", StubStore.time(5 * DAY), 1, "10").also { StubStore.devices += it }
        val (fresh, used, renew1, renew2) = (1..4).map { StubPurchase.Code("C${StubStore.newId()}", 1, "10", 30) }
            .also { StubPurchase.codes += it }
        // Binding this code to the demo user makes it count as already used.
        used.userId = StubStore.demo.id
        val screen = open(ActivationCodeActivity::class.java)
        val root = screen.window.decorView
        val codes = screen.findViewById<EditText>(R.id.et_activation_codes)
        // One code per line: a valid one, one the store does not know, and the used one.
        codes.setText("${fresh.uuid}\nNOPE0000\n${used.uuid}")
        root.press(R.id.btn_activate)
        val dialog = ShadowDialog.getLatestDialog()
        val rows = dialog.findViewById<RecyclerView>(R.id.rv_activation_progress)
        // The confirm button shows once every line has a result.
        waitFor { dialog.findViewById<View>(R.id.btn_confirm).visibility == View.VISIBLE }
        // Rows keep the input order: success, wrong code, already used.
        assertEquals(listOf("成功", "激活码错误", "已使用"), (0 until rows.childCount).map { rows.getChildAt(it).text(R.id.tv_status) })
        // Activating the fresh code records on it the id of the device it created for this user.
        val added = StubStore.devicesOf(user.id).single { it.id == fresh.deviceId }
        dialog.findViewById<View>(R.id.btn_confirm).performClick()

        // Renewing: the picker hands back the two devices in the order picked, code i renews device i.
        root.press(R.id.rb_renew_device)
        root.press(R.id.ll_select_renew_device)
        val pick = shadowOf(app).nextStartedActivity
        val select = Robolectric.buildActivity(DeviceSelectActivity::class.java, pick).setup().get()
        val list = select.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { list.childCount == 2 }
        // Row 1 is picked before row 0, and the detail then lists the new device first, so picking
        // order sets the order.
        list.getChildAt(1).performClick()
        list.getChildAt(0).performClick()
        select.findViewById<View>(R.id.btn_confirm).performClick()
        // Robolectric does not pass results between activities, so the picker's result code and
        // intent are handed to the activation screen by hand.
        shadowOf(screen).receiveResult(pick, shadowOf(select).resultCode, shadowOf(select).resultIntent)
        assertEquals(listOf(added, old).joinToString("\n") { "• ${it.nickName} (${it.phoneIdentify})" }, root.text(R.id.tv_selected_device_detail))
        val times = listOf(added, old).map { it.overTime }
        codes.setText(renew1.uuid)
        root.press(R.id.btn_activate)
        // One code for two devices is refused with a count mismatch toast naming 1 and 2.
        assertEquals("激活码数量(1)与设备数量(2)不匹配", toast())
        codes.setText("${renew1.uuid}\n${renew2.uuid}")
        root.press(R.id.btn_activate)
        waitFor { ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).visibility == View.VISIBLE }
        assertEquals(listOf(added.id, old.id), listOf(renew1.deviceId, renew2.deviceId))
        // Each device's expiry moved exactly 30 days from where it was.
        assertEquals(times.map { later(it, 30) }, listOf(added, old).map { it.overTime })

        root.press(R.id.iv_records)
        val records = open(ActivationRecordsActivity::class.java, shadowOf(app).nextStartedActivity)
        // Three records: the new device and the two renewals; the refused codes add none.
        waitFor { records.findViewById<TextView>(R.id.tv_record_count).text == "共3条记录" }
    }

    @Test
    fun recordsListWhatWasDonePageByPageAndByFilter() {
        val user = newUser()
        val devices = (1..11).map { StubStore.Device(StubStore.newId(), user.id, "云手机$it", StubStore.time(DAY), 1, "10") }
        StubStore.devices += devices
        // The first three codes are renewals, and code i is dated i minutes back, so device 0's is
        // newest and device 10's oldest.
        devices.forEachIndexed { i, device ->
            StubPurchase.codes += StubPurchase.Code("T${device.id}", 1, "10", 30).apply {
                userId = user.id; deviceId = device.id; renew = i < 3; time = StubStore.time(-i * 60_000L)
            }
        }
        // One order for the user besides the 11 codes.
        StubPurchase.orders += StubPurchase.Order(user.id, false, 1, 30, 2, 60.0, emptyList())

        val activation = open(ActivationRecordsActivity::class.java)
        val activationRows = activation.findViewById<RecyclerView>(R.id.rv_activation_records)
        waitFor { activationRows.adapter!!.itemCount == 10 }
        assertEquals("共11条记录", activation.findViewById<TextView>(R.id.tv_record_count).text)
        // Newest first: device 0's code, a renewal, heads the first page of 10.
        assertEquals(listOf("续费", devices[0].phoneIdentify), activationRows.getChildAt(0).let { listOf(it.text(R.id.tv_record_type), it.text(R.id.tv_device_id)) })
        activation.window.decorView.press(R.id.btn_next_page)
        // The second page holds the one record left, device 10's, which added a device.
        waitFor { activationRows.adapter!!.itemCount == 1 }
        assertEquals("新增", activationRows.getChildAt(0).text(R.id.tv_record_type))

        // 12 records, 10 a page; 激活/续费 keeps the three renewals; a designation narrows; blank text searches nothing.
        val consumption = open(ConsumptionRecordActivity::class.java)
        val root = consumption.window.decorView
        val rows = consumption.findViewById<RecyclerView>(R.id.rv_consumption_records)
        fun shows(count: Int, title: String) {
            waitFor { rows.adapter!!.itemCount == count }
            assertEquals(title, rows.getChildAt(0).text(R.id.tv_record_title))
        }
        shows(10, "新增购买分配成功")
        root.press(R.id.btn_next_page)
        shows(2, "激活码新增设备")
        // Filter index 2 keeps the three renewals.
        consumption.findViewById<Spinner>(R.id.spinner_filter).setSelection(2)
        shows(3, "激活码续费设备")
        consumption.findViewById<EditText>(R.id.et_search).setText(devices[1].phoneIdentify)
        root.press(R.id.btn_search)
        shows(1, "激活码续费设备")
        // Whitespace-only search text counts as no search, so all three renewals return.
        consumption.findViewById<EditText>(R.id.et_search).setText("  ")
        root.press(R.id.btn_search)
        shows(3, "激活码续费设备")
        // A page asked for before the filter changed comes late and is dropped.
        consumption.findViewById<Spinner>(R.id.spinner_filter).setSelection(0)
        shows(10, "新增购买分配成功")
        // The held call is the page-2 request; the filter's own request is answered first and
        // shows three rows, then holding releases page 2 and waits for it to arrive.
        holding("consumption/list") {
            root.press(R.id.btn_next_page)
            consumption.findViewById<Spinner>(R.id.spinner_filter).setSelection(2)
            shows(3, "激活码续费设备")
        }
        // The late page did not replace the filtered rows.
        assertEquals(3, rows.adapter!!.itemCount)
    }
}
