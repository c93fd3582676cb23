package com.ld.sqysj.network.model

// 用户信息数据模型
data class UserInfo(
    val id: Int = 0, // 用户ID
    val created_at: String = "", // 创建时间
    val updated_at: String = "", // 更新时间
    val username: String = "", // 账号
    val password: String = "", // 密码
    val phone: String = "", // 手机号
    val email: String? = null, // 邮箱
    val status: Boolean = false, // 状态
    val head_img_url: String = "", // 头像URL
    val nick_name: String = "", // 昵称
    val gender: String? = null, // 性别
    val max_storage: Long = 0L, // 最大空间容量
    val used_storage: Long = 0L, // 已使用空间容量
    val user_login_name: String? = null, // 用户登录名
    val login_token: String = "", // 登录Token
    val balance_available: Double = 0.0, // 可用余额
    val is_new_user: Boolean = false // 是否新用户
)
