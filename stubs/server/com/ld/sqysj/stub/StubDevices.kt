package com.ld.sqysj.stub

import com.google.gson.JsonParser
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/**
 * The backend stand-in's device part (the device list): a user's devices (the list holds the live
 * ones, a group all of its own) and groups, VIP levels,
 * bitrate configs, the announcement, the new-user gift, renaming and shell commands, on [StubStore];
 * and, on [StubDeviceHost], a device's screenshot: a small image that it draws for that device.
 */
object StubDevices {
    val routes = mapOf<String, (StubCall) -> Unit>(
        "/api/app/phone/list" to ::phones,
        "/api/app/group/phones" to ::groupPhones,
        "/api/app/group/add" to ::addGroup,
        "/api/app/phone/shell" to ::shell,
        "/api/app/phone/rename" to ::rename,
        "/api/app/bitrate/list" to ::bitrates,
        "/api/app/user/claimGift" to ::claimGift,
        "/api/app/config/announcement" to ::announcement,
        "/api/app/node/services" to ::nodes,
        "/api/app/vip/levels" to ::vipLevels,
    )

    val hostRoutes = mapOf<String, (RecordedRequest) -> MockResponse>(
        "/api/devices/task_screen" to ::taskScreen,
        "/api/adb/getFrame" to ::frame,
    )

    /** The announcement that the device list shows. */
    var announcement = "欢迎使用云手机，新用户可免费体验6小时"

    private val bitrateConfigs = listOf(
        mapOf("id" to 1, "name" to "流畅", "maxSize" to 720, "videoBitRate" to 1_000_000, "audioBitRate" to 64_000, "fps" to 30),
        mapOf("id" to 2, "name" to "标清", "maxSize" to 1080, "videoBitRate" to 2_000_000, "audioBitRate" to 128_000, "fps" to 45),
        mapOf("id" to 3, "name" to "高清", "maxSize" to 1440, "videoBitRate" to 4_000_000, "audioBitRate" to 128_000, "fps" to 60),
    )

    /**
     * A device as the app reads it; its host is the device-host stand-in, which its two routes
     * (`nodes`) reach by address and by name. Its code is its phone_identify, as in the records.
     */
    fun deviceJson(device: StubStore.Device) = mapOf(
        "id" to device.id,
        "phone_id" to device.id,
        "user_id" to device.userId,
        "nick_name" to device.nickName,
        "phone_identify" to device.phoneIdentify,
        "consul_id" to StubDeviceHost.address,
        "over_time" to device.overTime,
        "android_version" to device.androidVersion,
        "vip_id" to device.vipId,
        "vip_level" to StubStore.vipLevels.firstOrNull { it.id == device.vipId }?.name.orEmpty(),
        "adb_type" to device.adbType,
        "online_status" to true,
        "device_designation" to device.phoneIdentify,
        "nodes" to listOf(
            mapOf("电信" to StubDeviceHost.address),
            mapOf("联通" to "localhost:" + StubDeviceHost.address.substringAfter(':')),
        ),
    )

    private fun user(call: StubCall): StubStore.User? =
        StubStore.user(call.param("user_id")?.toIntOrNull() ?: 0) ?: null.also { call.reply(null, 401, "用户不存在") }

    private fun phones(call: StubCall) {
        val user = user(call) ?: return
        call.reply(mapOf(
            "group" to StubStore.groups.filter { it.userId == user.id }.map { mapOf("id" to it.id, "group_name" to it.name) },
            "nonExpiredIDsData" to StubStore.devicesOf(user.id).filter { it.isLive }.map(::deviceJson),
        ))
    }

    // A group's devices, expired ones too.
    private fun groupPhones(call: StubCall) {
        val user = user(call) ?: return
        val groupId = call.param("group_id")?.toIntOrNull()
        val devices = StubStore.devicesOf(user.id).filter { it.groupId == groupId }.sortedBy { it.id }
        val ordered = if (call.param("order") == "desc") devices.reversed() else devices
        call.reply(ordered.take(call.param("page_size")?.toIntOrNull() ?: ordered.size).map(::deviceJson))
    }

    private fun addGroup(call: StubCall) {
        val user = user(call) ?: return
        val name = call.param("group_name")?.trim().orEmpty()
        if (name.isEmpty()) return call.reply(null, 400, "分组名称不能为空")
        StubStore.groups += StubStore.Group(StubStore.newId(), user.id, name)
        call.reply()
    }

    // {"deviceList":[phone_identify…],"cmd":"reboot" | "setprop wipedata 1"}, recorded per device.
    private fun shell(call: StubCall) {
        val body = call.json?.takeIf { it.isJsonObject }?.asJsonObject
        val cmd = body?.get("cmd")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        val names = body?.get("deviceList")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()
        val devices = StubStore.devices.filter { it.phoneIdentify in names }
        if (cmd.isBlank() || devices.isEmpty() || devices.size != names.toSet().size) return call.reply(null, 400, "设备或命令无效")
        synchronized(StubStore.shellCommands) {
            devices.forEach { StubStore.shellCommands.getOrPut(it.id) { mutableListOf() } += cmd }
        }
        call.reply()
    }

    private fun rename(call: StubCall) {
        val device = StubStore.devices.firstOrNull { it.id == call.param("id")?.toIntOrNull() }
            ?: return call.reply(null, 404, "设备不存在")
        val name = call.param("nick_name")?.trim().orEmpty()
        if (name.isEmpty() || name.length > 10) return call.reply(null, 400, "设备名称须为1到10个字")
        device.nickName = name
        call.reply()
    }

    private fun bitrates(call: StubCall) = call.reply(bitrateConfigs)

    // The gift: one cloud phone for 6 hours, once per new user.
    private fun claimGift(call: StubCall) {
        val user = user(call) ?: return
        if (!user.isNewUser) return call.reply(null, 400, "新人福利已领取")
        user.isNewUser = false
        val level = StubStore.vipLevels.first()
        StubStore.devices += StubStore.Device(StubStore.newId(), user.id, "体验云手机", StubStore.time(6 * 3600 * 1000L), level.id, "12")
        call.reply()
    }

    private fun announcement(call: StubCall) = call.reply(mapOf(
        "id" to 3,
        "config_info" to StubCall.gson.toJson(listOf(mapOf("announcementContent" to announcement))),
    ))

    private fun nodes(call: StubCall) {
        val (address, port) = StubDeviceHost.address.split(':')
        call.reply(mapOf("node-1" to mapOf("service_addr" to address, "service_port" to port.toInt(), "tags" to listOf("本地机房"))))
    }

    private fun vipLevels(call: StubCall) = call.reply(StubStore.vipLevels.map {
        mapOf("id" to it.id, "vip_name" to it.name, "device_json" to StubCall.gson.toJson(mapOf("memory" to it.memory, "storage" to it.storage)))
    })

    // Device host: {"host": phone_identify} → {"success":true,"data":{"images":{"000": base64}}}
    private fun taskScreen(request: RecordedRequest): MockResponse {
        val host = runCatching { JsonParser.parseString(request.body.readUtf8()).asJsonObject["host"].asString }.getOrNull()
        val image = screenshot(host) ?: return hostJson(mapOf("success" to false))
        return hostJson(mapOf("success" to true, "data" to mapOf("images" to mapOf("000" to image))))
    }

    // Device host: ?device=phone_identify → {"success":true,"image": base64}
    private fun frame(request: RecordedRequest): MockResponse {
        val image = screenshot(request.requestUrl?.queryParameter("device")) ?: return hostJson(mapOf("success" to false))
        return hostJson(mapOf("success" to true, "image" to image))
    }

    private fun hostJson(value: Any) =
        MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(StubCall.gson.toJson(value))

    /** A portrait PNG, 36×64, in one colour that differs from device to device; base64. */
    private fun screenshot(phoneIdentify: String?): String? {
        val device = StubStore.devices.firstOrNull { it.phoneIdentify == phoneIdentify } ?: return null
        val image = BufferedImage(36, 64, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, 36, 64, IntArray(36 * 64) { (device.id * 0x3A5F27) and 0xFFFFFF }, 0, 36)
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }
}
