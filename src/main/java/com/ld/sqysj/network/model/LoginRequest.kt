package com.ld.sqysj.network.model

/**
 * Body of the login/registration call. `type` is "phone" (with `code`) or "Login" (with
 * `password`, `phone` holding the account name); Gson leaves out the null fields.
 */
data class LoginRequest(
    val type: String,
    val phone: String?,
    val code: String? = null,
    val password: String? = null
)
