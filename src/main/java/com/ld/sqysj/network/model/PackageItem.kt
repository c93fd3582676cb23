package com.ld.sqysj.network.model

/**
 * 套餐项数据
 */
data class PackageItem(
    val activate_name: String,       // 激活名称
    val actually_package_id: Long,   // 实际套餐 ID
    val day: Int,                    // 天数
    val origin_price: Double,        // 原价
    val price: Map<String, Double>,  // 价格映射
    val tag: String,                 // 标签
    val title: String,               // 套餐标题
    val renew_display: Boolean       // 是否显示续费
)
