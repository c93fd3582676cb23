/*
 * Provides a zero-argument callback object that does nothing when it is invoked.
 */
package com.ld.sqysj.ui.components

internal object FloatingControlBallDragStart : () -> Unit {
    override fun invoke() = Unit
}
