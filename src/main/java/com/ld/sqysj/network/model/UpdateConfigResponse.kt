/*
 * Holds one config record as an integer id paired with its config_info text.
 */
package com.ld.sqysj.network.model

data class UpdateConfigResponse(
    val id: Int,
    val config_info: String
)
