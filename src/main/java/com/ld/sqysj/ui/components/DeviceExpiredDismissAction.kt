/*
 * A no-op action for slots that need a dismiss callback; invoking it does nothing.
 */
package com.ld.sqysj.ui.components

internal object DeviceExpiredDismissAction : () -> Unit {
    override fun invoke() {

    }
}
