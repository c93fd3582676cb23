/*
 * Supplies a callback taking two Float values that discards both and does nothing.
 */
package com.ld.sqysj.ui.components

internal object FloatingBallViewFloatCallback : (Float, Float) -> Unit {
    override fun invoke(p1: Float, p2: Float) = Unit
}
