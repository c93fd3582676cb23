/*
 * Wraps onDismiss so that invoking this object calls it exactly once.
 */
package com.ld.sqysj.ui.components

internal class ToolbarOverlayDismiss(
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() = onDismiss()
}
