/*
 * Flips the shared expanded flag on each call, so two calls restore its earlier value.
 */
package com.ld.sqysj.ui.components

import androidx.compose.runtime.MutableState

internal class RouteMenuToggle(
    private val isRouteMenuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isRouteMenuExpanded.value = !isRouteMenuExpanded.value
    }
}
