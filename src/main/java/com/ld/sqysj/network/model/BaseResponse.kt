/*
 * The reply envelope: status code, message and a typed payload.
 */
package com.ld.sqysj.network.model

data class BaseResponse<T>(
    val code: Int,
    val msg: String,
    val data: T
)
