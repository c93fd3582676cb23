/*
 * Stores the given offset and size into two Compose states on every call, so readers of those
 * states see the latest values passed in.
 */
package com.ld.sqysj.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

internal class RouteAnchorUpdate(
    private val routeAnchorOffset: MutableState<IntOffset?>,
    private val routeAnchorSize: MutableState<IntSize>
) : (IntOffset, IntSize) -> Unit {
    override fun invoke(p1: IntOffset, p2: IntSize) {
        routeAnchorOffset.value = p1
        routeAnchorSize.value = p2
    }
}
