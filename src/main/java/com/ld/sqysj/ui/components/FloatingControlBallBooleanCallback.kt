/*
 * Supplies a single-Boolean callback that ignores its argument and has no effect.
 */
package com.ld.sqysj.ui.components

internal object FloatingControlBallBooleanCallback : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = Unit
}
