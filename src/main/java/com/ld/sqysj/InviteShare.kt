/*
 * Accepts a share only when text is the fixed invitation template around link, and link is an
 * https URL on exactly origin, path /groupbuy, with one 20-hex-digit invite_code; parse errors
 * give false.
 */
package com.ld.sqysj

import java.net.URI

object InviteShare {
    fun valid(origin: String?, link: String, text: String): Boolean {
        if (origin == null || text != "【史前云手机·好友邀请】\n我邀请你来体验史前云手机。\n点击查看套餐和活动：\n$link") return false
        return try {
            with(URI(link)) {
                if (scheme != "https" || "$scheme://$rawAuthority" != origin ||
                    rawPath != "/groupbuy" ||
                    rawQuery.orEmpty().matches(Regex("invite_code=[0-9a-f]{20}")).not() ||
                    rawFragment != null || rawUserInfo != null
                ) return false
            }
            true
        } catch (_: Exception) {
            false
        }
    }
}
