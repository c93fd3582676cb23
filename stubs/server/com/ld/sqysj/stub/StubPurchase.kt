package com.ld.sqysj.stub

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The backend stand-in's part for buying and renewing cloud phones: the VIP levels and their
 * packages, orders and renewals (each answers the WeChat pay parameters that it makes for the
 * order; no payment ever reaches the stand-in, so an order stays unpaid and adds no device or
 * day), the activation codes that it holds (none at first: tests add theirs; each adds a device or
 * renews one, once), and the consumption records built from what was ordered, redeemed and transferred.
 */
object StubPurchase {
    val routes = mapOf(
        "/api/app/vipPackage/list" to ::packages,
        "/api/app/order/submit" to ::submitOrder,
        "/api/app/order/renew" to ::renew,
        "/api/app/activateCode/activate" to ::activate,
        "/api/app/activateCode/renew" to ::renewByCode,
        "/api/app/consumption/list" to ::records,
    )

    const val WECHAT_APP_ID = "wx00stub00sqysj00"

    /** A package: price by device count, keys like "1~5" (5 excluded) or "10" (10 and more). */
    class Package(val id: Long, val day: Int, val title: String, val tag: String, val originPrice: Double,
                  val price: Map<String, Double>, val renewable: Boolean, val activateName: String = "")

    /** The packages of one VIP level on one Android version. */
    class SystemPackage(val id: Int, val level: StubStore.VipLevel, val version: String, val packages: List<Package>)

    class Order(val userId: Int, val renew: Boolean, val vipId: Int, val day: Int,
                val count: Int, val total: Double, val deviceIds: List<Int>) {
        val id = StubStore.newId()
        val num = "SQ${System.currentTimeMillis()}$id"
        val time = StubStore.time(0)
        /** 1: waiting for payment, as it stays here. */
        var status = 1
    }

    class Code(val uuid: String, val vipId: Int, val androidVersion: String, val days: Int) {
        val id = StubStore.newId()
        var userId = 0
        var deviceId = 0
        var renew = false
        var time = ""
    }

    val systemPackages = StubStore.vipLevels.flatMap { level ->
        listOf("10", "12").mapIndexed { i, version ->
            val month = 30.0 * level.id
            SystemPackage(level.id * 10 + i, level, version, listOf(
                Package(level.id * 100L + i * 10 + 1, 7, "周卡", "体验", month / 3, tiers(month / 4), false, "限时特惠"),
                Package(level.id * 100L + i * 10 + 2, 30, "月卡", "热卖", month * 1.5, tiers(month), true),
            ))
        }
    }

    private fun tiers(price: Double) = linkedMapOf("1~5" to price, "5~10" to price * 0.9, "10" to price * 0.8)

    /** Devices free to rent, by VIP level id: an order takes its devices from here. */
    val stock = StubStore.vipLevels.associateTo(HashMap()) { it.id to 20 }
    val orders = CopyOnWriteArrayList<Order>()
    val codes = CopyOnWriteArrayList<Code>()

    private fun packages(call: StubCall) {
        val vipId = call.param("vip_id")?.toIntOrNull()
        call.reply(systemPackages.filter { it.level.id == vipId }.map { system ->
            mapOf("id" to system.id, "vip_level" to system.level.name, "system_version_name" to system.version,
                "activate_package" to system.packages.map {
                    mapOf("activate_name" to it.activateName, "actually_package_id" to it.id, "day" to it.day,
                        "origin_price" to it.originPrice, "price" to it.price, "tag" to it.tag, "title" to it.title,
                        "renew_display" to it.renewable)
                })
        })
    }

    private fun submitOrder(call: StubCall) {
        val user = StubStore.user(call.param("user_id")?.toIntOrNull() ?: 0) ?: return call.reply(null, 401, "用户不存在")
        val (system, item) = packageOf(call) ?: return call.reply(null, 400, "套餐不存在")
        val count = call.param("buy_number")?.toIntOrNull()?.takeIf { it > 0 } ?: return call.reply(null, 400, "购买数量错误")
        if (call.param("type_pay") != "wechat") return call.reply(null, 400, "暂不支持该支付方式")
        val free = stock[system.level.id] ?: 0
        if (count > free) return call.reply(null, 422, "云手机设备不足")
        stock[system.level.id] = free - count
        pay(call, Order(user.id, false, system.level.id, item.day, count, unitPrice(item.price, count) * count, emptyList()))
    }

    private fun renew(call: StubCall) {
        val user = StubStore.user(call.param("user_id")?.toIntOrNull() ?: 0) ?: return call.reply(null, 401, "用户不存在")
        val (system, item) = packageOf(call) ?: return call.reply(null, 400, "套餐不存在")
        if (call.param("type_pay") != "wechat") return call.reply(null, 400, "暂不支持该支付方式")
        val ids = call.json?.asJsonObject?.getAsJsonArray("id_list")?.map { it.asInt }.orEmpty()
        val devices = ids.mapNotNull { id -> StubStore.devicesOf(user.id).firstOrNull { it.id == id } }
        if (ids.isEmpty() || devices.size < ids.size) return call.reply(null, 422, "云手机设备不可用")
        pay(call, Order(user.id, true, system.level.id, item.day, ids.size, unitPrice(item.price, ids.size) * ids.size, ids))
    }

    private fun packageOf(call: StubCall): Pair<SystemPackage, Package>? {
        val system = systemPackages.firstOrNull { it.id == call.param("package_id")?.toIntOrNull() } ?: return null
        val item = system.packages.firstOrNull { it.id == call.param("actually_package_id")?.toLongOrNull() } ?: return null
        return system to item
    }

    /** The tier whose range holds [count]; the last one past them all. The server prices, not the app. */
    private fun unitPrice(price: Map<String, Double>, count: Int) = price.entries.firstOrNull { (range, _) ->
        val min = range.substringBefore('~').trim().toIntOrNull() ?: 1
        val max = range.substringAfter('~', "").trim().toIntOrNull() ?: Int.MAX_VALUE
        count >= min && count < max
    }?.value ?: price.values.last()

    /** Holds the order and answers WeChat's app-pay parameters for it: values made for the order, which the app passes on unchecked. */
    private fun pay(call: StubCall, order: Order) {
        orders += order
        fun made() = UUID.randomUUID().toString().replace("-", "")
        call.reply(mapOf(
            "appid" to WECHAT_APP_ID, "partnerid" to "stub-merchant-1", "prepayid" to made(), "package" to "Sign=WXPay",
            "noncestr" to made(), "timestamp" to (System.currentTimeMillis() / 1000).toString(), "sign" to made(), "orderNum" to order.num,
        ))
    }

    private fun activate(call: StubCall) = redeem(call) { user, code ->
        val device = StubStore.Device(StubStore.newId(), user.id, "云手机${StubStore.devicesOf(user.id).size + 1}",
            StubStore.time(code.days * DAY), code.vipId, code.androidVersion)
        StubStore.devices += device
        device
    }

    private fun renewByCode(call: StubCall) = redeem(call) { user, code ->
        val id = call.param("renew_rent_id")?.toIntOrNull()
        StubStore.devicesOf(user.id).firstOrNull { it.id == id }?.also { device ->
            val now = System.currentTimeMillis()
            val over = runCatching { StubStore.timeFormat().parse(device.overTime)!!.time }.getOrDefault(now)
            device.overTime = StubStore.timeFormat().format(maxOf(now, over) + code.days * DAY)
            code.renew = true
        }
    }

    /** A code counts once: an unknown or a used code answers as the app's codes expect. */
    private fun redeem(call: StubCall, use: (StubStore.User, Code) -> StubStore.Device?) {
        val user = StubStore.user(call.param("user_id")?.toIntOrNull() ?: 0) ?: return call.reply(null, 401, "用户不存在")
        val code = codes.firstOrNull { it.uuid == call.param("activate_code")?.trim() }
            ?: return call.reply(null, 400, "activateCode is not found")
        if (code.userId != 0) return call.reply(null, 400, "activateCode is used")
        val device = use(user, code) ?: return call.reply(null, 400, "设备不存在")
        code.userId = user.id
        code.deviceId = device.id
        code.time = StubStore.time(0)
        call.reply(mapOf("device_id" to device.id))
    }

    private fun records(call: StubCall) {
        val userId = call.param("currentUserId")?.toIntOrNull() ?: 0
        val payWay = call.param("payWay")
        // A search that is sent is applied as sent: blank text matches no designation.
        val machineCode = call.json?.asJsonObject?.getAsJsonObject("search")?.get("machineCode")?.takeIf { it.isJsonPrimitive }?.asString
        val page = call.param("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val pageSize = call.param("pageSize")?.toIntOrNull()?.coerceAtLeast(1) ?: 10
        val all = recordsOf(userId)
            .filter { payWay == null || it["payWay"] == payWay }
            .filter { record -> machineCode == null || (record["deviceDesignations"] as List<*>).any { it.toString().contains(machineCode) } }
            .sortedWith(compareByDescending<Map<String, Any?>> { it["createTime"] as String }.thenByDescending { it["id"] as Int })
        call.reply(mapOf("list" to all.drop((page - 1) * pageSize).take(pageSize), "page" to page, "pageSize" to pageSize,
            "total" to all.size, "user" to StubStore.user(userId)?.phone))
    }

    private fun designation(deviceId: Int) = StubStore.devices.firstOrNull { it.id == deviceId }?.phoneIdentify ?: "$deviceId"

    private fun record(id: Int, payWay: String, time: String, deviceIds: List<Int>, vararg fields: Pair<String, Any?>) = mapOf(
        "id" to id, "payWay" to payWay, "createTime" to time, "deviceIdList" to deviceIds,
        "deviceDesignations" to deviceIds.map(::designation),
        "devices" to deviceIds.map { mapOf("id" to it, "device_designation" to designation(it), "phone_id" to it) },
    ) + fields

    /** The user's records: the orders, the codes redeemed and the transfers, newest first. */
    private fun recordsOf(userId: Int): List<Map<String, Any?>> =
        orders.filter { it.userId == userId }.map {
            record(it.id, "wechat", it.time, it.deviceIds, "isRenew" to if (it.renew) 1 else 0, "vip" to it.vipId,
                "buyDay" to it.day, "buyNum" to it.count, "totalPrice" to it.total, "status" to it.status, "orderNum" to it.num)
        } + codes.filter { it.userId == userId }.map {
            record(it.id, if (it.renew) "activateRenewPay" else "activateCode", it.time, listOf(it.deviceId),
                "isRenew" to if (it.renew) 1 else 0, "uuid" to it.uuid, "activateCodes" to listOf(mapOf("uuid" to it.uuid)),
                "vip" to it.vipId, "timeType" to 1, "buyDay" to it.days, "buyNum" to 1, "totalPrice" to 0.0, "status" to 6,
                "orderNum" to "JH${it.id}")
        } + StubStore.transfers.filter { it.userId == userId }.map {
            record(it.id, "translatePhone", it.time, it.deviceIds, "isRenew" to 0, "targetTranslateId" to it.targetUserId,
                "vip" to 0, "buyDay" to 0, "buyNum" to it.deviceIds.size, "totalPrice" to 0.0, "status" to 6, "orderNum" to "ZY${it.id}")
        }

    private const val DAY = 24L * 3600 * 1000
}
