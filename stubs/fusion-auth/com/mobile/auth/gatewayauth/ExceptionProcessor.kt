// Stand-in for the carrier sign-in SDK's exception hook, which its report code calls: it drops the exception.
package com.mobile.auth.gatewayauth

object ExceptionProcessor {
    @JvmStatic
    fun processException(error: Throwable) {}
}
