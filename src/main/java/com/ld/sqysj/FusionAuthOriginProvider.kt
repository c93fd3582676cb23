/*
 * Supplies the H5 bridge origin only while the bridge page is trusted, otherwise null.
 */
package com.ld.sqysj

class FusionAuthOriginProvider(private val activity: WebViewActivity) : () -> String? {
    override fun invoke(): String? = if (activity.h5BridgePageTrusted) activity.h5BridgeOrigin else null
}
