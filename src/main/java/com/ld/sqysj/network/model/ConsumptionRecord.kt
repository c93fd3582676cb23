package com.ld.sqysj.network.model

/**
 * One consumption record: an order paid by "wechat" or "zhifubao", a code redeemed
 * ("activateCode", "activateRenewPay") or a transfer ("translatePhone"). Fields that a kind of
 * record doesn't carry are null.
 */
data class ConsumptionRecord(
    val id: Int,
    val payWay: String?,
    val isRenew: Int?,
    val createTime: String?,
    val uuid: String?,
    val activateCodes: List<ActivateCode>?,
    val deviceDesignations: List<String>?,
    val devices: List<ConsumptionDeviceInfo>?,
    val deviceDesignation: String?,
    val deviceIdList: List<Int>?,
    val targetTranslateId: Int?,
    /** 0: buyDay counts hours, else days. */
    val timeType: Int?,
    val buyDay: Int,
    val buyNum: Int,
    val totalPrice: Double,
    /** The VipLevel id. */
    val vip: Int,
    val status: Int,
    val content: String?,
    val duration: String?,
    val orderNum: String?
)

data class ActivateCode(val uuid: String?)
