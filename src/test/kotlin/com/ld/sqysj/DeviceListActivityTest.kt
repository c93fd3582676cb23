/*
 * Drives DeviceListActivity under Robolectric against the shared StubStore data. Each test builds
 * a fresh account with account(), which also logs in, and then start() builds the screen and waits
 * for the 長机 card to appear. The helpers bundle the repeated UI steps: picking from a popup list,
 * opening a card's detail sheet, and pressing alert buttons and idling the main looper. The tests
 * then check views, toasts, started intents and the shell commands StubStore records per device.
 * StubStore outlives a single test, so every row gets a fresh id from newId(), and devices are
 * looked up by user id plus nickname.
 */
package com.ld.sqysj

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ld.sqysj.adapter.DeviceListAdapter
import com.ld.sqysj.network.model.BitrateConfig
import com.ld.sqysj.network.model.DeviceInfo
import com.ld.sqysj.stub.StubDeviceHost
import com.ld.sqysj.stub.StubDevices
import com.ld.sqysj.stub.StubStore
import java.net.URLDecoder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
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

@RunWith(RobolectricTestRunner::class)
class DeviceListActivityTest {
    /**
     * The Robolectric application, used to build intents and to read popups, the clipboard and
     * activities started from it.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One hour in milliseconds, the unit StubStore.time offsets are given in, so 720 * hour is the
     * 30 days of 长机 and 12 * hour the 12 hours of 短机.
     */
    private val hour = 3600_000L

    // A new account, logged in: group 工作 with 长机 (30 days, 标准版, Android 10) and 短机 (12 h, 高级版,
    // Android 12, screenshots by task_screen), an empty group 空组 and group 过期 with 旧机 (expired)
    // and 坏机 (an unreadable expiry).
    private fun account(newUser: Boolean = false): StubStore.User {
        // The phone is "137" followed by the new id padded to eight digits, so id 42 gives
        // 13700000042 and each account gets a distinct number; the user is added to
        // StubStore.users before any row refers to its id.
        val user = StubStore.User(StubStore.newId(), "137%08d".format(StubStore.newId())).also { StubStore.users += it }
        // Only aNewUserIsOfferedTheGiftOnceAndClaimsIt passes true; every other test runs without
        // the gift offer.
        user.isNewUser = newUser
        // Local helpers store each row in StubStore as it is made; group returns only the id so
        // the devices below can point at it.
        fun group(name: String) = StubStore.Group(StubStore.newId(), user.id, name).also { StubStore.groups += it }.id
        fun device(name: String, overTime: String, vip: Int, android: String, group: Int) =
            StubStore.Device(StubStore.newId(), user.id, name, overTime, vip, android, group).also { StubStore.devices += it }
        val work = group("工作")
        // Created but given no devices, so choosing it leaves the list empty and gives the
        // empty-group toast.
        group("空组")
        val old = group("过期")
        device("长机", StubStore.time(720 * hour), 1, "10", work)
        // adbType is set on the stored object after construction; of the four devices only 短机 has
        // it.
        device("短机", StubStore.time(12 * hour), 2, "12", work).adbType = true
        // A negative offset puts the expiry a day in the past.
        device("旧机", StubStore.time(-24 * hour), 1, "12", old)
        // An expiry string that is not a time, which the list refuses to connect just like the
        // past one.
        device("坏机", "明天", 1, "12", old)
        // Called only after every group and device is stored, so the screen's first load sees the
        // whole account.
        logIn(user)
        return user
    }

    /**
     * Reads the stored device by nickname; first throws when no device of this user has that name,
     * which is how the renaming test checks that the store changed.
     */
    private fun device(user: StubStore.User, name: String) = StubStore.devicesOf(user.id).first { it.nickName == name }

    // The device list as LoginActivity starts it, once it shows the devices.
    private fun start() = Robolectric.buildActivity(DeviceListActivity::class.java, Intent(app, DeviceListActivity::class.java))
        .setup().get().also { it.row("长机") }

    /**
     * The !! fails the test at once if the recycler has no adapter yet.
     */
    private fun Activity.adapter() = findViewById<RecyclerView>(R.id.recycler_view).adapter!!

    // Picks [option] in the popup list that the view [id] opens.
    private fun Activity.choose(id: Int, option: String) {
        click(id)
        val list = shadowOf(app).latestPopupWindow.contentView as ListView
        list.performItemClick(null, (0 until list.count).first { list.getItemAtPosition(it) == option }, 0)
    }

    // The detail sheet of the card [name], once the VIP levels have come.
    private fun Activity.detail(name: String): android.app.Dialog {
        // The settings button is pressed again on each try, because the sheet only writes the
        // level text, such as "标准版 4G + 64G 安卓10", with its "+" once the VIP levels have arrived.
        waitFor {
            row(name).findViewById<View>(R.id.btn_device_settings).performClick()
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_device_level).text.contains("+")
        }
        // Returns the sheet from the last, successful try.
        return ShadowDialog.getLatestDialog()
    }

    /**
     * The latest alert dialog from any screen in this test; null before any is shown, which the
     * gift test allows for with ?.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * Idling the main looper after the click lets posted work, such as toasts and a follow-up
     * dialog, run before the next check.
     */
    private fun AlertDialog.press(which: Int = DialogInterface.BUTTON_POSITIVE) {
        getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * Copies the recorded commands while holding the map's lock so the list cannot change during
     * the comparison; a device with no entry gives an empty list.
     */
    private fun commands(device: StubStore.Device) = synchronized(StubStore.shellCommands) { StubStore.shellCommands[device.id].orEmpty().toList() }

    @Test
    fun liveDevicesShowWithTheirScreenshotsInTheGridAndAsAList() {
        val user = account()
        val list = start()
        // Waits until both cards show bitmaps that were not made from the ic_device_preview
        // placeholder, that is, loaded screenshots.
        waitFor { list.rows().size == 2 && list.rows().all { (it.findViewById<ImageView>(R.id.img_device_preview).drawable as? BitmapDrawable)?.bitmap?.let { b -> shadowOf(b).createdFromResId != R.drawable.ic_device_preview } == true } }
        for (name in listOf("长机", "短机")) {
            val preview = (list.row(name).findViewById<ImageView>(R.id.img_device_preview).drawable as BitmapDrawable).bitmap
            // The stub's screenshot pixel is the device id times 0x3A5F27 with the alpha byte set
            // to FF, so id 1 gives 0xFF3A5F27; a match shows each card holds its own device's
            // image.
            assertEquals((device(user, name).id * 0x3A5F27) or 0xFF000000.toInt(), preview.getPixel(0, 0))
        }
        list.choose(R.id.tv_display_mode, "列表模式")
        // List mode swaps in DeviceListAdapter and hides the column control, which has nothing to
        // set there.
        assertTrue(list.adapter() is DeviceListAdapter)
        assertEquals(View.GONE, list.findViewById<View>(R.id.tv_column_mode).visibility)
        // 短机 was stored 12 hours ahead, so depending on the time elapsed since then the card may
        // read either 12 or 11 hours left.
        assertTrue(list.row("短机").shows("剩余11小时") || list.row("短机").shows("剩余12小时"))
    }

    @Test
    fun theColumnCountIsKeptAfterARestart() {
        account()
        val list = start()
        // 3列图 sets three spans in the grid layout manager.
        list.choose(R.id.tv_column_mode, "3列图")
        assertEquals(3, (list.findViewById<RecyclerView>(R.id.recycler_view).layoutManager as GridLayoutManager).spanCount)
        // A second, separately built activity still shows three spans and the 3列图 label, so the
        // choice outlives the first instance.
        val again = start()
        assertEquals(3, (again.findViewById<RecyclerView>(R.id.recycler_view).layoutManager as GridLayoutManager).spanCount)
        assertEquals("3列图", again.findViewById<TextView>(R.id.tv_column_mode).text.toString())
    }

    @Test
    fun aGroupShowsItsDevicesAndAnEmptyOneSaysSo() {
        account()
        val list = start()
        list.choose(R.id.tv_group_mode, "空组")
        // The empty group is reported by toast, and the adapter holds no rows.
        toasted("该分组内暂无设备")
        assertEquals(0, list.adapter().itemCount)
        list.choose(R.id.tv_group_mode, "工作")
        // Going back to 工作 reloads its two devices.
        waitFor { list.rows().size == 2 }
    }

    @Test
    fun theGroupMenuAddsAGroupAndOpensGroupManagement() {
        val user = account()
        val list = start()
        // Opens the group menu popup and presses a view found by id inside it.
        fun menu(id: Int) {
            list.click(R.id.btn_group_menu)
            shadowOf(app).latestPopupWindow.contentView.findViewById<View>(id).performClick()
        }
        menu(R.id.layout_new_group)
        (shadowOf(dialog()).view as EditText).setText("  ")
        // The two spaces count as empty, so the name is trimmed before the check.
        dialog().press()
        assertEquals("分组名称不能为空", ShadowToast.getTextOfLatestToast())
        menu(R.id.layout_new_group)
        (shadowOf(dialog()).view as EditText).setText("新组")
        dialog().press()
        toasted("添加分组成功")
        // Exactly one 新组 row for this user, so a single press adds the group once.
        assertEquals(1, StubStore.groups.count { it.userId == user.id && it.name == "新组" })
        // Retried because choose throws until the group popup lists 新组, which can only happen
        // after the groups reload.
        waitFor { runCatching { list.choose(R.id.tv_group_mode, "新组") }.isSuccess }
        menu(R.id.layout_manage_group)
        assertEquals(GroupManageActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
    }

    @Test
    fun theDetailSheetShowsTheLevelAndTimeCopiesTheCodeAndRenews() {
        val user = account()
        val list = start()
        val short = list.detail("短机")
        // 短机's vip 2 and Android 12 read as 高级版 8G + 128G 安卓12.
        assertEquals("高级版 8G + 128G 安卓12", short.findViewById<TextView>(R.id.tv_device_level).text.toString())
        // Hours and minutes left; the hours may be 11 or 12 depending on elapsed time.
        assertTrue(short.findViewById<TextView>(R.id.tv_remaining_time).text.matches(Regex("1[12]小时\\d+分钟")))
        // The expiry warning shows for 短机, with 12 hours left, and stays hidden for 长机, with 30
        // days left.
        assertEquals(View.VISIBLE, short.findViewById<View>(R.id.layout_expire_warning).visibility)
        short.findViewById<View>(R.id.btn_copy_id).performClick()
        assertEquals("已复制设备编码", ShadowToast.getTextOfLatestToast())
        val code = device(user, "短机").phoneIdentify
        assertEquals(code, short.findViewById<TextView>(R.id.tv_device_id).text.toString())
        // The clipboard's first item holds the same phoneIdentify the sheet shows.
        assertEquals(code, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        short.findViewById<View>(R.id.btn_renew_now).performClick()
        // Builds the renew screen from the intent the sheet started, so its views and extras can
        // be checked.
        val renew = Robolectric.buildActivity(RenewPackageActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        assertEquals("已选1台设备", renew.findViewById<TextView>(R.id.tv_selected_devices).text.toString())
        // The level passed on is 短机's vip 2.
        assertEquals(2, renew.intent.getIntExtra("vipId", 0))

        val long = list.detail("长机")
        assertEquals("标准版 4G + 64G 安卓10", long.findViewById<TextView>(R.id.tv_device_level).text.toString())
        assertEquals(View.GONE, long.findViewById<View>(R.id.layout_expire_warning).visibility)
    }

    @Test
    fun renamingRefusesAnEmptyNameAndKeepsTenCharacters() {
        val user = account()
        val list = start()
        fun rename(name: String) {
            list.detail("长机").findViewById<View>(R.id.btn_rename_inline).performClick()
            (shadowOf(dialog()).view as EditText).setText(name)
        }
        // Eleven characters are typed and the field keeps the first ten.
        rename("一二三四五六七八九十甲")
        assertEquals("一二三四五六七八九十", (shadowOf(dialog()).view as EditText).text.toString())
        // Cancelled, so nothing is saved and the next rename starts fresh.
        dialog().press(DialogInterface.BUTTON_NEGATIVE)
        rename(" ")
        dialog().press()
        assertEquals("设备名称不能为空", ShadowToast.getTextOfLatestToast())
        rename("新名字")
        dialog().press()
        toasted("修改设备名称成功")
        // device() finds the row under the new name, so the store itself was updated.
        assertEquals("新名字", device(user, "新名字").nickName)
        // The card now appears under the new name.
        list.row("新名字")
    }

    @Test
    fun restartAndFactoryResetAreSentOnlyWhenConfirmed() {
        val user = account()
        val list = start()
        val target = device(user, "长机")
        fun sheet(button: Int) = list.detail("长机").findViewById<View>(button).performClick()
        // Cancelling the restart dialog, the first restore dialog, and then the second 最终确认 dialog
        // each send nothing; the final check lists only the two confirmed commands.
        sheet(R.id.btn_restart)
        dialog().press(DialogInterface.BUTTON_NEGATIVE)
        sheet(R.id.btn_restore)
        dialog().press(DialogInterface.BUTTON_NEGATIVE)
        sheet(R.id.btn_restore)
        dialog().press()
        assertEquals("最终确认", shadowOf(dialog()).title)
        dialog().press(DialogInterface.BUTTON_NEGATIVE)

        // Restart needs one confirmation and restore needs two presses.
        sheet(R.id.btn_restart)
        dialog().press()
        toasted("设备将在一分钟内完成重启，期间无法控制云手机")
        sheet(R.id.btn_restore)
        dialog().press()
        dialog().press()
        toasted("设备正在恢复出厂设置，请稍等片刻")
        // Exactly one command per confirmed action, in the order they were sent.
        assertEquals(listOf("reboot", "setprop wipedata 1"), commands(target))
    }

    @Test
    fun anExpiredOrUnreadableDeviceIsRefusedAndALiveOneOpensTheStream() {
        val user = account()
        val list = start()
        // 过期 holds 旧机 and 坏机.
        list.choose(R.id.tv_group_mode, "过期")
        for (name in listOf("旧机", "坏机")) {
            // Tapping an expired or unreadable card gives the toast and starts no activity.
            list.row(name).performClick()
            assertEquals("设备「$name」已过期，无法连接。请续费后再试。", ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(list).nextStartedActivity)
        }
        val sheet = list.detail("旧机")
        // The sheet of the expired device reads 已过期 instead of a countdown and shows the warning.
        assertEquals("已过期", sheet.findViewById<TextView>(R.id.tv_remaining_time).text.toString())
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.layout_expire_warning).visibility)
        // 全部分组 brings back 长机, which lives in 工作.
        list.choose(R.id.tv_group_mode, "全部分组")
        // Tapped again until the bitrate configs have come.
        var stream: Intent? = null
        waitFor {
            list.row("长机").performClick()
            stream = shadowOf(list).nextStartedActivity
            // The try succeeds once the intent carries three bitrate configs; the !! makes a
            // missing intent or extra throw instead of passing.
            stream!!.getParcelableArrayListExtra("extra_bitrate_config", BitrateConfig::class.java)!!.size == 3
        }
        assertEquals(ScrcpyActivityRefactored::class.java.name, stream!!.component!!.className)
        val url = stream!!.getStringExtra("extra_ws_url")!!
        assertEquals("ws://${StubDeviceHost.address}/ws/${device(user, "长机").phoneIdentify}", url.substringBefore("?config="))
        // The decoded config: audio off, a video bit rate of 2,000,000, an audio bit rate of
        // 128,000, 45 fps and a maximum size of 1080.
        assertEquals("""{"audio":false,"video_bit_rate":2000000,"audio_bit_rate":128000,"max_fps":45,"max_size":1080}""",
            URLDecoder.decode(url.substringAfter("?config="), "UTF-8"))
    }

    @Test
    fun theDemoAccountsExpiredPhoneIsInItsGroupAndHandedToTheStreamWithTheOthers() {
        // Logs in without a StubStore account made here; 云手机1 to 云手机4 and 工作机 are that login's
        // data.
        logIn()
        // Built without an explicit intent and, like start(), waits for a known card, here 云手机1.
        val list = Robolectric.buildActivity(DeviceListActivity::class.java).setup().get().also { it.row("云手机1") }
        list.choose(R.id.tv_group_mode, "工作机")
        list.row("云手机4").performClick()
        assertEquals("设备「云手机4」已过期，无法连接。请续费后再试。", ShadowToast.getTextOfLatestToast())
        var stream: Intent? = null
        // Taps 云手机2 again until a started intent appears.
        waitFor { list.row("云手机2").performClick(); stream = shadowOf(list).nextStartedActivity; stream != null }
        val handed = stream!!.getParcelableArrayListExtra("extra_device_list", DeviceInfo::class.java)!!
        // The handed list keeps the expired 云手机4 and orders the devices 4, 2, 1.
        assertEquals(listOf("云手机4", "云手机2", "云手机1"), handed.map { it.nick_name })
        // The first device's nodes map carrier names to hosts: 电信 to the stub host, and 联通 to
        // localhost on the same port, which is the part after the colon.
        assertEquals(listOf(mapOf("电信" to StubDeviceHost.address), mapOf("联通" to "localhost:${StubDeviceHost.address.substringAfter(':')}")), handed[0].nodes)
    }

    @Test
    fun theBatchSheetAndTheBottomBarOpenTheirScreens() {
        account()
        val list = start()
        for ((button, screen) in listOf(
            R.id.btn_batch_buy to PurchaseActivity::class.java, R.id.btn_batch_spend to BatchRenewActivity::class.java,
            R.id.btn_upload_file to CloudDiskActivity::class.java, R.id.btn_restart_device to BatchRestartActivity::class.java,
            R.id.btn_batch_manage to GroupManageActivity::class.java, R.id.btn_restore_factory to BatchRestoreFactoryActivity::class.java,
        )) {
            // The batch sheet is reopened each round so the latest dialog is a fresh sheet with
            // all six buttons.
            list.click(R.id.btn_batch_operation)
            ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
            assertEquals(screen.name, shadowOf(list).nextStartedActivity.component!!.className)
        }
        // The discovery tab in the bottom bar also opens PurchaseActivity.
        list.click(R.id.nav_discovery)
        assertEquals(PurchaseActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
    }

    @Test
    fun refreshReloadsTheListAndTheAnnouncementShowsAndCloses() {
        val user = account()
        val list = start()
        val banner = list.findViewById<View>(R.id.announcement_layout)
        // The banner turns visible only once the announcement has loaded.
        waitFor { banner.visibility == View.VISIBLE }
        // The banner text is trimmed before comparing, so surrounding whitespace in the view does
        // not matter.
        assertEquals(StubDevices.announcement, list.findViewById<TextView>(R.id.tv_announcement).text.trim())
        list.click(R.id.btn_close_announcement)
        assertEquals(View.GONE, banner.visibility)

        // The stored nickname is changed behind the screen's back, so only a reload can show it.
        device(user, "长机").nickName = "改过的机"
        list.click(R.id.btn_refresh)
        // Advances the main looper by 150 ms so that delayed work from the refresh runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        list.row("改过的机")
    }

    @Test
    fun aNewUserIsOfferedTheGiftOnceAndClaimsIt() {
        val user = account(newUser = true)
        val list = start()
        // The offer comes after the first load, so the test waits for it to show.
        waitFor { dialog()?.isShowing == true }
        val offer = dialog()
        assertEquals("新人专属福利", shadowOf(offer).title)
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.tv_new_user_gift).visibility)
        offer.press()
        toasted("领取成功")
        // Claiming adds 体验云手机 to the list.
        list.row("体验云手机")
        waitFor { list.findViewById<View>(R.id.tv_new_user_gift).visibility == View.GONE }
        // The store's flag is cleared, so a later login would not offer the gift again.
        assertFalse(user.isNewUser)
        // The latest alert is still the same offer, so no second offer was shown.
        assertSame(offer, dialog())
    }

    @Test
    fun backTwiceExits() {
        account()
        val list = start()
        // The first back press only warns and keeps the screen open; a second one finishes it.
        list.onBackPressed()
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())
        assertFalse(list.isFinishing)
        list.onBackPressed()
        assertTrue(list.isFinishing)
    }
}
