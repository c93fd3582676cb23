/*
 * Device details read by Gson, with snake_case JSON keys mapped through SerializedName.
 */
package com.ld.sqysj.network.model

import com.google.gson.annotations.SerializedName

/**
 * A missing key leaves either optional field null.
 */
data class ConsumptionDeviceInfo(
    val id: Int,
    @SerializedName("device_designation")
    val deviceDesignation: String? = null,
    @SerializedName("phone_id")
    val phone_id: Int? = null
)
