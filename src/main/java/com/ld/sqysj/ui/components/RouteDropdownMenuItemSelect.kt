/*
 * Invoking it forwards the route name fixed at construction to onRouteSelected.
 */
package com.ld.sqysj.ui.components

internal class RouteDropdownMenuItemSelect(
    private val onRouteSelected: (String) -> Unit,
    private val routeName: String
) : () -> Unit {
    override fun invoke() = onRouteSelected(routeName)
}
