/*
 * Bundles an integer id with password, phone and code strings, all of which are required and
 * non-null.
 */
package com.ld.sqysj.network.model

data class UpdateUserRequest(
    val id: Int,
    val password: String,
    val phone: String,
    val code: String
)
