/*
 * Immutable pair of a node name and its address string.
 */
package com.ld.sqysj.network.model

data class DeviceNodeRoute(
    val name: String,
    val address: String
)
