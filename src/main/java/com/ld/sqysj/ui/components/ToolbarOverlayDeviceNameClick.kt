/*
 * Supplies a zero-argument click callback whose invoke has no effect at all.
 */
package com.ld.sqysj.ui.components

internal object ToolbarOverlayDeviceNameClick : () -> Unit {
    override fun invoke() = Unit
}
