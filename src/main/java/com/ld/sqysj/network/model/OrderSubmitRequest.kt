package com.ld.sqysj.network.model

import com.google.gson.annotations.SerializedName

/**
 * 订单提交请求
 */
data class OrderSubmitRequest(
    // 套餐 ID
    @SerializedName("package_id")
    val package_id: Int,

    // 实际套餐 ID
    @SerializedName("actually_package_id")
    val actually_package_id: Long,

    // 用户 ID
    @SerializedName("user_id")
    val user_id: Int,

    // 总价
    @SerializedName("total_price")
    val total_price: Double,

    // 标签边数（默认为 4）
    @SerializedName("tag_sides")
    val tag_sides: Int = 4,

    // 组 ID（默认为 1）
    @SerializedName("group_id")
    val group_id: Int = 1,

    // 租用 ID（默认为 1）
    @SerializedName("rent_id")
    val rent_id: Int = 1,

    // 购买数量
    @SerializedName("buy_number")
    val buy_number: Int,

    // 购买天数
    @SerializedName("buy_day")
    val buy_day: Int,

    // 支付方式（默认为 "wechat"）
    @SerializedName("type_pay")
    val type_pay: String = "wechat",

    // VIP 等级（默认为 1）
    @SerializedName("vip_level")
    val vip_level: Int = 1,

    // Android 版本（默认为空字符串）
    @SerializedName("android_version")
    val android_version: String = "",

    // 激活名称（默认为空字符串）
    @SerializedName("activate_name")
    val activate_name: String = "",

    // 原始价格（默认为 0）
    @SerializedName("origin_price")
    val origin_price: Double = 0.0,

    // 原始套餐（默认为空字符串）
    @SerializedName("origin_package")
    val origin_package: String = "",

    // 时间类型（默认为 "day"）
    @SerializedName("time_type")
    val time_type: String = "day"
)
