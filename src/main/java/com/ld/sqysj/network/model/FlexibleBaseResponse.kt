package com.ld.sqysj.network.model

/**
 * data has no fixed type. Callers must check or cast it before use.
 */
data class FlexibleBaseResponse(
    val code: Int,
    val data: Any?,  // 使用 Any 类型，可以接受任意类型
    val msg: String
)
