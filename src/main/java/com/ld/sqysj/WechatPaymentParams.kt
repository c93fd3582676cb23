/*
 * Holds server-issued WeChat Pay fields and turns them into an SDK PayReq. fromJson reads each
 * field under a lowercase or camel-case key and trims it. It throws IllegalArgumentException when
 * a required field is missing or blank. orderNum is kept for the app and is not set on the
 * request.
 */
package com.ld.sqysj

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.tencent.mm.opensdk.modelpay.PayReq

data class WechatPaymentParams(
    val appId: String,
    val partnerId: String,
    val prepayId: String,
    val packageValue: String,
    val nonceStr: String,
    val timestamp: String,
    val sign: String,
    val orderNum: String,
) {
    fun toPayReq(): PayReq = PayReq().also { request ->
        request.appId = appId
        request.partnerId = partnerId
        request.prepayId = prepayId
        request.packageValue = packageValue
        request.nonceStr = nonceStr
        request.timeStamp = timestamp
        request.sign = sign
    }

    companion object {
        fun fromJson(raw: String): WechatPaymentParams = JsonParser.parseString(raw).asJsonObject.let { json ->
            WechatPaymentParams(
                required(json, "appid", "appId"),
                required(json, "partnerid", "partnerId"),
                required(json, "prepayid", "prepayId"),
                required(json, "package", "packageValue"),
                required(json, "noncestr", "nonceStr"),
                required(json, "timestamp", "timeStamp"),
                required(json, "sign"),
                required(json, "orderNum", "order_num")
            )
        }

        private fun required(json: JsonObject, key: String, fallbackKey: String? = null): String {
            val value = when {
                // The primary key wins whenever present, even if blank, so appid "" alongside
                // appId "x" fails without consulting the fallback.
                json.has(key) -> json[key]?.asString?.trim().orEmpty()
                fallbackKey != null -> json[fallbackKey]?.asString?.trim().orEmpty()
                else -> ""
            }
            // The message names the primary key even when the value was looked up under the
            // fallback.
            require(value.isNotEmpty()) { "缺少微信支付字段: $key" }
            return value
        }
    }
}
