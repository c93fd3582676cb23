package com.ld.sqysj.network.model

/** A VIP level's device, read from its device_json. */
data class DeviceConfig(
    val cpu: String,
    val memory: String,
    val storage: String
)
