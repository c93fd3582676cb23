package com.ld.sqysj.stub

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * The backend stand-in's data, kept in memory for as long as the process runs: what one call
 * writes, the next one reads. It starts with one account that has cloud phones, so that the
 * screens behind the login have something to show; everything else comes from the app's calls.
 */
object StubStore {
    class User(val id: Int, var phone: String, var password: String? = null) {
        var isNewUser = true
        var balance = 0.0
    }

    class Group(val id: Int, var userId: Int, var name: String)

    class Device(
        val id: Int,
        var userId: Int,
        var nickName: String,
        /** Expiry, `yyyy-MM-dd HH:mm:ss`. */
        var overTime: String,
        var vipId: Int,
        var androidVersion: String,
        var groupId: Int = 0,
    ) {
        val phoneIdentify = "pad%06d".format(id)
        /** Which screenshot path the device host serves: task_screen when true, getFrame when false. */
        var adbType = false

        /** Whether the device's time runs past now; an unreadable expiry does not. */
        val isLive get() = runCatching { timeFormat().parse(overTime)!!.after(Date()) }.getOrDefault(false)
    }

    class VipLevel(val id: Int, val name: String, val memory: String, val storage: String)

    private val ids = AtomicInteger(1000)
    fun newId() = ids.incrementAndGet()

    val users = CopyOnWriteArrayList<User>()
    val groups = CopyOnWriteArrayList<Group>()
    val devices = CopyOnWriteArrayList<Device>()

    /** Devices that a user handed to another user (the transfer screens); the consumption records list them. */
    class Transfer(val userId: Int, val deviceIds: List<Int>, val targetUserId: Int) {
        val id = newId()
        val time = time(0)
    }
    val transfers = CopyOnWriteArrayList<Transfer>()
    val vipLevels = listOf(VipLevel(1, "标准版", "4G", "64G"), VipLevel(2, "高级版", "8G", "128G"))

    /** The last code "sent" to each phone: the stand-in sends no SMS, the start command prints these. */
    val smsCodes = LinkedHashMap<String, String>()

    /** The shell commands that each device was sent, by device id. */
    val shellCommands = LinkedHashMap<Int, MutableList<String>>()

    fun user(id: Int) = users.firstOrNull { it.id == id }
    fun userByPhone(phone: String) = users.firstOrNull { it.phone == phone }
    fun devicesOf(userId: Int) = devices.filter { it.userId == userId }

    /** The backend's time format, `yyyy-MM-dd HH:mm:ss`. */
    fun timeFormat() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    fun time(fromNowMillis: Long): String = timeFormat().format(Date(System.currentTimeMillis() + fromNowMillis))

    /** The account that the stand-in starts with: phone 13800138000, password 123456. */
    val demo = User(newId(), "13800138000", "123456").also { user ->
        user.isNewUser = false
        users += user
        val day = 24L * 3600 * 1000
        val work = Group(newId(), user.id, "工作机").also { groups += it }
        groups += Group(newId(), user.id, "备用机")
        devices += Device(newId(), user.id, "云手机1", time(30 * day), 1, "10", work.id)
        devices += Device(newId(), user.id, "云手机2", time(12 * 3600 * 1000L), 2, "12", work.id)
        devices += Device(newId(), user.id, "云手机3", time(7 * day), 1, "12").also { it.adbType = true }
        devices += Device(newId(), user.id, "云手机4", time(-day), 2, "10", work.id)
    }
}
