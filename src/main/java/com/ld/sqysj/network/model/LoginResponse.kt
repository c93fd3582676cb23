package com.ld.sqysj.network.model

/**
 * `tokne` is the key the server sends (sic); renaming it breaks parsing.
 */
data class LoginResponse(
    val userid: Int,
    val tokne: String?
)
