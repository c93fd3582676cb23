/*
 * Exercises the group-management and batch screens against StubStore. account() builds a logged-in
 * user whose groups are given as name to device count, and whose loose devices get group id 0.
 * openGroup and next() follow the intent a screen just started and build the target from it.
 * Results are handed back with receiveResult, and the calling screen's reload is then awaited.
 * Some steps run inside holding(...) with a group_id query fragment, and the list is checked after
 * the block, to see how a screen treats an answer that arrives after the user has moved on.
 */
package com.ld.sqysj

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.ld.sqysj.stub.StubStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class GroupsTest {
    /**
     * The Robolectric application, used for the default intents and for extras-bearing intents.
     */
    private val app = RuntimeEnvironment.getApplication()

    // A new account with [groups] (name to number of devices) and [loose] ungrouped devices, logged in.
    private fun account(vararg groups: Pair<String, Int>, loose: Int = 0): StubStore.User {
        // The phone is "139" followed by the id padded to eight digits, so every account gets a
        // distinct number.
        val user = StubStore.User(StubStore.newId(), "139%08d".format(StubStore.newId())).also { StubStore.users += it }
        // Each device expires a day ahead; apply runs after construction, so the nickname can use
        // the id, and id 7 gives 机7.
        fun device(groupId: Int) = StubStore.devices.add(
            StubStore.Device(StubStore.newId(), user.id, "", StubStore.time(86_400_000L), 1, "12", groupId).apply { nickName = "机$id" })
        groups.forEach { (name, n) ->
            val group = StubStore.Group(StubStore.newId(), user.id, name).also { StubStore.groups += it }
            repeat(n) { device(group.id) }
        }
        // Group id 0 marks a device that belongs to no group.
        repeat(loose) { device(0) }
        logIn(user)
        return user
    }

    /**
     * Throws if this user has no group of that name.
     */
    private fun group(user: StubStore.User, name: String) = StubStore.groups.first { it.userId == user.id && it.name == name }
    private fun devices(user: StubStore.User) = StubStore.devicesOf(user.id)

    /**
     * Builds and sets up an activity of type A, from a plain intent unless one is passed.
     */
    private inline fun <reified A : Activity> start(intent: Intent = Intent(app, A::class.java)): A =
        Robolectric.buildActivity(A::class.java, intent).setup().get()

    // Starts the screen that [from] started last.
    private inline fun <reified A : Activity> next(from: Activity): A {
        // Checks that the last started intent targets A, then builds A from that same intent so
        // its extras arrive.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(A::class.java.name, intent.component!!.className)
        return start(intent)
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Finds the tab whose text equals the name; first throws if there is none.
     */
    private fun Activity.tab(name: String) = findViewById<TabLayout>(R.id.tab_layout).run {
        (0 until tabCount).map { getTabAt(it)!! }.first { it.text == name }
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * Idling after the click lets posted toasts, dialogs and finishes run before the next check.
     */
    private fun AlertDialog.press(which: Int = DialogInterface.BUTTON_POSITIVE) {
        getButton(which).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    // The group's screen as the group list opens it.
    private fun openGroup(name: String): GroupDevicesActivity {
        // Goes through the group list, as a user does, so the group screen gets the extras that
        // the list puts in its intent.
        val manage = start<GroupManageActivity>()
        manage.row(name).performClick()
        return next(manage)
    }

    // Presses the row's change-group control, again while the screen asks to wait for the group list.
    private fun GroupDevicesActivity.changeGroup(device: String) = waitFor {
        // Reset first so an old toast does not count; the loop ends when the press gives any other
        // toast or none at all, since null also differs from the waiting text.
        ShadowToast.reset()
        row(device).findViewById<View>(R.id.tv_change_group).performClick()
        ShadowToast.getTextOfLatestToast() != "正在加载分组列表，请稍后再试"
    }

    @Test
    fun groupsAreListedAddedRenamedAndDeleted() {
        val user = account("工作" to 2, "空" to 0)
        val manage = start<GroupManageActivity>()
        // Each row shows its device count in parentheses.
        waitFor { manage.rows().size == 2 && manage.row("工作").shows("(2)") && manage.row("空").shows("(0)") }
        manage.click(R.id.tv_add_group)
        // Pressing with an empty field is refused.
        dialog().press()
        assertEquals("分组名称不能为空", ShadowToast.getTextOfLatestToast())
        manage.click(R.id.tv_add_group)
        (shadowOf(dialog()).view as EditText).setText(" 新组 ")
        // The spaces around 新组 are typed on purpose; the row is then looked up by 新组 alone.
        dialog().press()
        toasted("添加分组成功")
        manage.row("新组")

        manage.row("工作").performClick()
        val groupScreen = next<GroupDevicesActivity>(manage)
        // The title reads name(count).
        waitFor { groupScreen.text(R.id.title_text) == "工作(2)" }
        groupScreen.click(R.id.tv_edit)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_rename_group).performClick()
        (shadowOf(dialog()).view as EditText).setText("主力")
        dialog().press()
        waitFor { groupScreen.text(R.id.title_text) == "主力(2)" }
        // Renaming keeps both devices in the group under its new name.
        assertEquals(2, devices(user).count { it.groupId == group(user, "主力").id })

        groupScreen.click(R.id.tv_edit)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_delete_group).performClick()
        dialog().press()
        waitFor { groupScreen.isFinishing }
        assertEquals("删除分组成功", ShadowToast.getTextOfLatestToast())
        // Hands RESULT_OK back for the request the list made when it opened the group, as
        // returning to it would, so the list reloads.
        shadowOf(manage).receiveResult(shadowOf(manage).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        waitFor { manage.rows().size == 2 && manage.rows().none { it.shows("主力") } }
    }

    @Test
    fun devicesAreAddedFromAllAndFromAnotherGroup() {
        val user = account("目标" to 0, "其他" to 1, loose = 2)
        // partition puts the grouped devices first and the loose ones second.
        val (other, loose) = devices(user).partition { it.groupId != 0 }
        val groupScreen = openGroup("目标")
        groupScreen.click(R.id.btn_add_device)
        val add = next<AddGroupDeviceActivity>(groupScreen)
        // Confirm starts disabled while nothing is picked.
        assertFalse(add.findViewById<View>(R.id.btn_confirm).isEnabled)
        add.row(loose[0].nickName).performClick()
        // The second child of the tab container switches away from the all view, and afterwards
        // only 其他's single device is listed.
        add.findViewById<LinearLayout>(R.id.tab_container).getChildAt(1).performClick()
        waitFor { add.rows().size == 1 }
        add.row(other[0].nickName).performClick()
        // The count in 确认 (2) includes picks made on both tabs.
        assertEquals("确认 (2)", add.text(R.id.btn_confirm))
        add.click(R.id.btn_confirm)
        waitFor { add.isFinishing }
        assertEquals("添加设备成功", ShadowToast.getTextOfLatestToast())

        // Feeding the result back makes the group screen reload, which raises its title count to
        // 2.
        shadowOf(groupScreen).receiveResult(shadowOf(groupScreen).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        waitFor { groupScreen.text(R.id.title_text) == "目标(2)" }
        groupScreen.row(loose[0].nickName)
        groupScreen.row(other[0].nickName)
    }

    @Test
    fun deletingTheLastGroupLeavesNoRows() {
        account("旧" to 0)
        val manage = start<GroupManageActivity>()
        manage.row("旧").performClick()
        val groupScreen = next<GroupDevicesActivity>(manage)
        groupScreen.click(R.id.tv_edit)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_delete_group).performClick()
        dialog().press()
        waitFor { groupScreen.isFinishing }
        shadowOf(manage).receiveResult(shadowOf(manage).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        // After the only group is deleted, the list shows its empty view.
        waitFor { manage.findViewById<View>(R.id.tv_empty).isShown }
        // The rows as the screen lays them out, not measured anew as rows() does.
        waitFor { manage.findViewById<RecyclerView>(R.id.recycler_view).childCount == 0 }
    }

    @Test
    fun aTabsLateAnswerLeavesTheListOfTheTabPickedMeanwhile() {
        val user = account("目标" to 1, "慢" to 2, "快" to 1, loose = 1)
        // The trailing & makes the fragment match only 慢's group id and not a longer id that
        // starts with the same digits.
        val slow = "group_id=${group(user, "慢").id}&"
        val fast = devices(user).first { it.groupId == group(user, "快").id }
        val reset = start<BatchRestoreFactoryActivity>()
        // Five devices in all: 1 in 目标, 2 in 慢, 1 in 快 and 1 loose.
        waitFor { reset.rows().size == 5 }
        holding(slow) {
            reset.tab("慢").select()
            // While 慢's answer is pending, the list is empty and the count reads 0/0.
            assertEquals(0, reset.rows().size)
            assertEquals("已选中 0/0 台设备", reset.text(R.id.tv_selected_count))
            reset.tab("快").select()
            // Picking 快 meanwhile shows its own device.
            reset.row(fast.nickName)
        }
        // After the block, 慢's late answer has not replaced 快's single row.
        assertEquals(1, reset.rows().size)

        val select = start<DeviceTransferSelectActivity>()
        waitFor { select.rows().size == 5 }
        holding(slow) {
            select.tab("慢").select()
            // Going back to 全部 while 慢 is pending keeps the list shown, and afterwards all five
            // rows remain.
            select.tab("全部").select()
            assertTrue(select.findViewById<View>(R.id.recycler_view).isShown)
        }
        assertEquals(5, select.rows().size)

        // Adding to 目标 waits for the group's own devices, which the request has to keep.
        val target = group(user, "目标")
        val intent = Intent(app, AddGroupDeviceActivity::class.java)
            .putExtra(AddGroupDeviceActivity.EXTRA_GROUP_ID, target.id).putExtra(AddGroupDeviceActivity.EXTRA_GROUP_NAME, target.name)
        val loose = devices(user).first { it.groupId == 0 }
        lateinit var add: AddGroupDeviceActivity
        // Holds the target's own device request while the screen opens and the user confirms.
        holding("group_id=${target.id}&") {
            add = start(intent)
            add.row(loose.nickName).performClick()
            add.click(R.id.btn_confirm)
            // Confirm is refused while the group's existing devices are unknown, so they are not
            // lost from the request.
            assertEquals("分组现有设备未加载，请稍后重试", ShadowToast.getTextOfLatestToast())
        }
        // Once the answer is in, confirm goes through; the target ends up with its one former
        // device plus the added loose one, 2.
        add.click(R.id.btn_confirm)
        waitFor { add.isFinishing }
        assertEquals(2, devices(user).count { it.groupId == target.id })
        val again = start<AddGroupDeviceActivity>(intent)
        waitFor { again.rows().size == 5 }
        holding(slow) {
            // Switching to the other-group tab and then pressing all twice while 慢 is pending
            // still leaves the five rows of all.
            again.findViewById<LinearLayout>(R.id.tab_container).getChildAt(1).performClick()
            again.click(R.id.tab_all)
            again.click(R.id.tab_all)
        }
        assertEquals(5, again.rows().size)
    }

    @Test
    fun aDeviceMovesToAnotherGroupWhenThereIsOne() {
        account("唯一" to 1)
        val alone = openGroup("唯一")
        // With only one group, there is nowhere to move the device.
        alone.changeGroup("机")
        assertEquals("没有其他分组可以转移", ShadowToast.getTextOfLatestToast())

        // A second account made in the same test, with 乙 as the only other group.
        val user = account("甲" to 2, "乙" to 0)
        val moved = devices(user).first()
        val groupScreen = openGroup("甲")
        groupScreen.changeGroup(moved.nickName)
        // The first item is 乙, the only group that can be picked.
        shadowOf(dialog()).clickOnItem(0)
        toasted("设备已转移到 乙")
        // The title drops to 甲(1) as soon as the toast shows.
        assertEquals("甲(1)", groupScreen.text(R.id.title_text))
        // moved is the stored object itself, so its groupId shows the move directly.
        assertEquals(group(user, "乙").id, moved.groupId)
        assertEquals(1, devices(user).count { it.groupId == group(user, "甲").id })
    }

    @Test
    fun batchRestartAcrossTabsAndFactoryResetRecordTheirCommands() {
        val user = account("组" to 1, loose = 2)
        val (grouped, loose) = devices(user).partition { it.groupId != 0 }
        val restart = start<BatchRestartActivity>()
        // Confirm starts disabled, and pressing it anyway only toasts.
        assertFalse(restart.findViewById<View>(R.id.btn_confirm).isEnabled)
        restart.click(R.id.btn_confirm)
        assertEquals("请选择要重启的设备", ShadowToast.getTextOfLatestToast())
        restart.row(loose[0].nickName).performClick()
        restart.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        waitFor { restart.rows().size == 1 }
        restart.row(grouped[0].nickName).performClick()
        // 2/1 counts two picks in total against the one row on the current tab.
        assertEquals("已选中 2/1 台设备", restart.text(R.id.tv_selected_count))
        restart.click(R.id.btn_confirm)
        dialog().press()
        waitFor { restart.isFinishing }
        val commands = { d: StubStore.Device -> synchronized(StubStore.shellCommands) { StubStore.shellCommands[d.id].orEmpty().toList() } }
        // Only the two picked devices got reboot; the unpicked loose[1] got none.
        assertEquals(listOf(listOf("reboot"), listOf("reboot"), emptyList()), listOf(loose[0], grouped[0], loose[1]).map(commands))

        val reset = start<BatchRestoreFactoryActivity>()
        reset.click(R.id.btn_confirm)
        assertEquals("请选择要恢复出厂的设备", ShadowToast.getTextOfLatestToast())
        reset.row(loose[1].nickName).performClick()
        reset.click(R.id.btn_confirm)
        dialog().press()
        // Cancelling the second confirmation keeps the screen open and sends nothing.
        dialog().press(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(reset.isFinishing)
        reset.click(R.id.btn_confirm)
        dialog().press()
        assertEquals("最终确认", shadowOf(dialog()).title)
        dialog().press()
        waitFor { reset.isFinishing }
        // Only the fully confirmed reset reached the device.
        assertEquals(listOf("setprop wipedata 1"), commands(loose[1]))
    }

    @Test
    fun devicesAreTransferredToAnotherAccountAfterTypingConsent() {
        val receiver = account()
        // The receiver is made first; the second account's login then makes every screen act for
        // user.
        val user = account(loose = 2)
        // Destructures the two loose devices: one to give away and one to keep.
        val (given, kept) = devices(user)
        val transfer = start<DeviceTransferActivity>()
        transfer.click(R.id.ll_select_device)
        val select = next<DeviceTransferSelectActivity>(transfer)
        select.row(given.nickName).performClick()
        select.click(R.id.btn_confirm)
        // The pick screen finishes on confirm, and its result is then handed back to the transfer
        // screen by hand.
        assertTrue(select.isFinishing)
        val request = shadowOf(transfer).nextStartedActivityForResult.intent
        shadowOf(transfer).receiveResult(request, shadowOf(select).resultCode, shadowOf(select).resultIntent)
        assertEquals("已选中 1/1 台设备", transfer.text(R.id.tv_selected_count))

        val phone = transfer.findViewById<EditText>(R.id.et_target_phone)
        // Ten digits are refused as a phone number before any dialog opens.
        phone.setText("1380013800")
        transfer.click(R.id.btn_confirm_transfer)
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast())
        // Types the phone, presses confirm, and types [word] where the dialog asks for consent.
        fun transferTo(number: String, word: String) {
            phone.setText(number)
            transfer.click(R.id.btn_confirm_transfer)
            val consent = dialog()
            val confirm = consent.getButton(DialogInterface.BUTTON_POSITIVE)
            assertFalse(confirm.isEnabled)
            ((shadowOf(consent).view as LinearLayout).getChildAt(3) as EditText).setText(word)
            // Confirm is enabled only when the field reads exactly 同意; 同 alone leaves it off and
            // nothing is sent.
            assertEquals(word == "同意", confirm.isEnabled)
            if (confirm.isEnabled) confirm.performClick()
        }
        transferTo(receiver.phone, "同")
        // An unknown number fails at the store with a toast and keeps the transfer screen open.
        transferTo("19900000000", "同意")
        toasted("接收方账号不存在")
        assertFalse(transfer.isFinishing)
        transferTo(receiver.phone, "同意")
        waitFor { transfer.isFinishing }
        assertEquals("设备转移成功", ShadowToast.getTextOfLatestToast())

        // Afterwards user lists only the kept device, and the receiver, once logged in, lists the
        // given one.
        val left = start<DeviceTransferSelectActivity>()
        left.row(kept.nickName)
        assertEquals(1, left.rows().size)
        logIn(receiver)
        start<DeviceTransferSelectActivity>().row(given.nickName)
    }
}
