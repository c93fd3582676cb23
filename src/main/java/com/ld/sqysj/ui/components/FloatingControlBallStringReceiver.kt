/*
 * Supplies a String callback that ignores the text it receives and does nothing.
 */
package com.ld.sqysj.ui.components

internal object FloatingControlBallStringReceiver : (String) -> Unit {
    override fun invoke(p1: String) = Unit
}
