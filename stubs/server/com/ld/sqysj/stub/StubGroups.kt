package com.ld.sqysj.stub

/**
 * The backend stand-in's part for groups and device transfer: renaming a group and setting its
 * members, deleting a group, and handing devices to another account, on [StubStore]'s data. A
 * device is in one group at most ([StubStore.Device.groupId], 0 for none) and its owner is
 * [StubStore.Device.userId]; devices are named by their id, which the app reads as `phone_id`.
 */
object StubGroups {
    val routes = mapOf<String, (StubCall) -> Unit>(
        "/api/app/group/update" to ::update,
        "/api/app/group/delete" to ::delete,
        "/api/app/phone/transfer" to ::transfer,
    )

    private fun group(call: StubCall, idName: String): StubStore.Group? {
        val userId = call.param("user_id")?.toIntOrNull()
        return StubStore.groups.firstOrNull { it.id == call.param(idName)?.toIntOrNull() && it.userId == userId }
    }

    private fun ownDevices(userId: Int, ids: List<Int>): List<StubStore.Device>? =
        ids.map { id -> StubStore.devices.firstOrNull { it.id == id && it.userId == userId } ?: return null }

    /** `{"id", "group_phone": {phone_id: over_time}, "group_name", "user_id"}`: the listed devices join the group (leaving any other). */
    private fun update(call: StubCall) {
        val group = group(call, "id") ?: return call.reply(code = 400, msg = "分组不存在")
        val name = call.param("group_name")?.trim().orEmpty()
        if (name.isEmpty()) return call.reply(code = 400, msg = "分组名称不能为空")
        val ids = call.json?.asJsonObject?.getAsJsonObject("group_phone")?.keySet().orEmpty().map { it.toIntOrNull() ?: -1 }
        val members = ownDevices(group.userId, ids) ?: return call.reply(code = 400, msg = "设备不存在")
        group.name = name
        members.forEach { it.groupId = group.id }
        call.reply()
    }

    /** `user_id`, `id`: the group goes, its devices stay ungrouped. */
    private fun delete(call: StubCall) {
        val group = group(call, "id") ?: return call.reply(code = 400, msg = "分组不存在")
        StubStore.groups.remove(group)
        StubStore.devices.filter { it.groupId == group.id }.forEach { it.groupId = 0 }
        call.reply()
    }

    /** `{"phone_id": [..], "target_user_Phone", "user_id", "tag_side"}`: the devices change owner and leave their groups. */
    private fun transfer(call: StubCall) {
        val userId = call.param("user_id")?.toIntOrNull() ?: return call.reply(code = 400, msg = "用户不存在")
        val target = StubStore.userByPhone(call.param("target_user_Phone").orEmpty())
            ?: return call.reply(code = 400, msg = "接收方账号不存在")
        if (target.id == userId) return call.reply(code = 400, msg = "不能转移给自己")
        val ids = call.json?.asJsonObject?.getAsJsonArray("phone_id")?.map { it.asInt }.orEmpty()
        if (ids.isEmpty()) return call.reply(code = 400, msg = "请选择要转移的设备")
        val devices = ownDevices(userId, ids) ?: return call.reply(code = 400, msg = "设备不存在")
        devices.forEach {
            it.userId = target.id
            it.groupId = 0
        }
        StubStore.transfers += StubStore.Transfer(userId, ids, target.id)
        call.reply()
    }
}
