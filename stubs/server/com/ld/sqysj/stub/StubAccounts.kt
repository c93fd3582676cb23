package com.ld.sqysj.stub

import java.util.UUID
import kotlin.random.Random

/**
 * The accounts part of the backend stand-in: registration and login by phone and SMS code, login
 * by account and password, the user's info and the password change, on [StubStore]'s users. A
 * code is "sent" by keeping it in [StubStore.smsCodes]; no SMS leaves the machine.
 */
object StubAccounts {
    val routes = mapOf<String, (StubCall) -> Unit>(
        "/api/user/register" to ::register,
        "/api/user/checkPhone" to ::checkPhone,
        "/api/user/generateCode" to ::generateCode,
        "/api/user/info" to ::info,
        "/api/user/update" to ::update,
    )

    // 200 for a registered phone, 234 for one that isn't yet.
    private fun checkPhone(call: StubCall) {
        val phone = call.param("phone").orEmpty()
        if (StubStore.userByPhone(phone) != null) call.reply(code = 200, msg = "手机号已注册")
        else call.reply(code = 234, msg = "手机号未注册")
    }

    private fun generateCode(call: StubCall) {
        val phone = call.param("phone").orEmpty()
        if (!phone.matches(Regex("\\d{11}"))) return call.reply(code = 400, msg = "手机号格式错误")
        synchronized(StubStore.smsCodes) { StubStore.smsCodes[phone] = "%04d".format(Random.nextInt(10000)) }
        call.reply(msg = "验证码已发送")
    }

    /** Takes the code sent to [phone] if it is [code]; a code serves once. */
    private fun takeCode(phone: String, code: String?) = synchronized(StubStore.smsCodes) {
        code != null && StubStore.smsCodes[phone] == code && StubStore.smsCodes.remove(phone) != null
    }

    // type "Login": phone and password (a wrong one is HTTP 422); type "phone": phone and code,
    // registering a new phone (a wrong code is code 422).
    private fun register(call: StubCall) {
        val phone = call.param("phone").orEmpty()
        val user = if (call.param("type") == "Login") {
            StubStore.userByPhone(phone)?.takeIf { it.password != null && it.password == call.param("password") }
                ?: return call.reply(code = 422, msg = "账号或密码错误", status = 422)
        } else {
            if (!takeCode(phone, call.param("code"))) return call.reply(code = 422, msg = "验证码错误")
            StubStore.userByPhone(phone) ?: StubStore.User(StubStore.newId(), phone).also { StubStore.users += it }
        }
        call.reply(mapOf("userid" to user.id, "tokne" to UUID.randomUUID().toString()), msg = "登录成功")
    }

    private fun info(call: StubCall) {
        val user = StubStore.user(call.param("id")?.toIntOrNull() ?: 0)
            ?: return call.reply(code = 404, msg = "用户不存在")
        call.reply(mapOf("id" to user.id, "phone" to user.phone, "username" to user.phone,
            "balance_available" to user.balance, "is_new_user" to user.isNewUser))
    }

    // Sets the password of user `id` when `code` is the one sent to that user's phone.
    private fun update(call: StubCall) {
        val user = StubStore.user(call.param("id")?.toIntOrNull() ?: 0)
            ?: return call.reply(code = 404, msg = "用户不存在")
        val phone = call.param("phone").orEmpty()
        if (phone != user.phone || !takeCode(phone, call.param("code"))) return call.reply(code = 422, msg = "验证码错误")
        user.password = call.param("password")
        call.reply(msg = "修改成功")
    }
}
