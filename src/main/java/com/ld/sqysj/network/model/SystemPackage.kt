package com.ld.sqysj.network.model

/**
 * The packages of one VIP level on one Android version. vip_id, configInfo and configText are
 * set by the app after loading.
 */
data class SystemPackage(
    val id: Int,
    val vip_level: String,
    val system_version_name: String,
    val activate_package: List<PackageItem>,
    var vip_id: Int = 0,
    var configInfo: DeviceConfig? = null,
    var configText: String = ""
)
