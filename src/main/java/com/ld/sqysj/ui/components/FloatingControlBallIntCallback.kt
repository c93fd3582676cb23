/*
 * Supplies an Int callback that discards the value it receives and does nothing.
 */
package com.ld.sqysj.ui.components

internal object FloatingControlBallIntCallback : (Int) -> Unit {
    override fun invoke(p1: Int) = Unit
}
