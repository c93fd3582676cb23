/*
 * Function object for a route pick: it closes the menu first, then passes the chosen route name to
 * the wrapped callback.
 */
package com.ld.sqysj.ui.components

import androidx.compose.runtime.MutableState

internal class RouteSelected(
    private val onRouteSelected: (String) -> Unit,
    private val isRouteMenuExpanded: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(routeName: String) {
        isRouteMenuExpanded.value = false
        onRouteSelected(routeName)
    }
}
