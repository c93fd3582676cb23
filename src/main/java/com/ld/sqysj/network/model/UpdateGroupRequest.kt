/*
 * Carries group data as an id, a group name, a user_id, and a mutable map of integer keys to phone
 * strings.
 */
package com.ld.sqysj.network.model

data class UpdateGroupRequest(
    val id : Int,
    val group_phone: MutableMap<Int, String>,
    val group_name: String,
    val user_id : Int
)
