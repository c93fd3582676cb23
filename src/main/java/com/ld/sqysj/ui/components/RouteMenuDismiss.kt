/*
 * Function object that closes the route menu by writing false into the shared state.
 */
package com.ld.sqysj.ui.components

import androidx.compose.runtime.MutableState

internal class RouteMenuDismiss(
    private val isRouteMenuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isRouteMenuExpanded.value = false
    }
}
