/*
 * Immutable data for a renewal request on the entries in id_list, carrying price, payment, day
 * count and package fields alongside the user.
 */
package com.ld.sqysj.network.model

/**
 * No field has a default value, so callers must pass every one; coupon_id is the only nullable
 * field.
 */
data class RenewRequest(
    val id_list: List<Int>,
    val user_id: Int,
    val renew_way: Boolean,
    val total_price: Double,
    val time_type: String,
    val type_pay: String,
    val buy_day: Int,
    val package_id: Int,
    val tag_sides: Int,
    val coupon_id: Int?,
    val vip_level: Int,
    val android_version: String,
    val activate_name: String,
    val actually_package_id: Long
)
