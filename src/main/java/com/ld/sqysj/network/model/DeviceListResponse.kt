/*
 * Groups and device records returned together for a device list.
 */
package com.ld.sqysj.network.model

data class DeviceListResponse(
    val group: List<GroupInfo>? = null,
    val nonExpiredIDsData: List<DeviceInfo>? = null
)
