/*
 * Chooses the landscape or portrait toolbar layout from isLandscape and gives both layouts the
 * same data and callbacks. The caller owns three MutableState objects: the route menu's expanded
 * flag and the route anchor's offset and size. This function never reads them. It only wraps them
 * in callbacks, so events in whichever layout is shown write back into state that the caller
 * holds.
 */
package com.ld.sqysj.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

/**
 * Card content of the toolbar overlay: shows the landscape or the portrait toolbar layout.
 */
@Composable
fun ToolbarOverlayContent(
    isLandscape: Boolean,
    deviceName: String?,
    latency: Int,
    isFullScreenMode: Boolean,
    isLatencyDisplayEnabled: Boolean,
    currentRouteName: String?,
    availableRoutes: List<String>,
    isRouteMenuExpanded: MutableState<Boolean>,
    routeAnchorOffset: MutableState<IntOffset?>,
    routeAnchorSize: MutableState<IntSize>,
    onDeviceNameClick: () -> Unit,
    onBack: () -> Unit,
    onHome: () -> Unit,
    onRecent: () -> Unit,
    onPaste: () -> Unit,
    onLatencyDisplayToggle: () -> Unit,
    onUpload: () -> Unit,
    onModeToggle: () -> Unit,
    onSwitchDevice: () -> Unit,
    onExit: () -> Unit,
) {
    // Only isLandscape decides the branch, and every other argument reaches either layout
    // unchanged. When the orientation flips, the other layout is composed instead. The route menu
    // flag and anchor keep their values because they live in the caller's state, not inside either
    // layout.
    if (isLandscape) {
        // Toggle opens and closes the route menu, dismiss only writes false. The pill callback
        // overwrites the shared anchor offset and size, so the latest layout to report wins,
        // including after rotation.
        LandscapeToolbarContent(
            deviceName = deviceName,
            latency = latency,
            isFullScreenMode = isFullScreenMode,
            isLatencyDisplayEnabled = isLatencyDisplayEnabled,
            currentRouteName = currentRouteName,
            availableRoutes = availableRoutes,
            onRouteMenuToggle = RouteMenuToggle(isRouteMenuExpanded),
            onRouteMenuDismiss = { isRouteMenuExpanded.value = false },
            onAddressPillLayout = RouteAnchorUpdate(routeAnchorOffset, routeAnchorSize),
            onDeviceNameClick = onDeviceNameClick,
            onBack = onBack,
            onHome = onHome,
            onRecent = onRecent,
            onPaste = onPaste,
            onLatencyDisplayToggle = onLatencyDisplayToggle,
            onUpload = onUpload,
            onModeToggle = onModeToggle,
            onSwitchDevice = onSwitchDevice,
            onExit = onExit,
        )
    } else {
        // Portrait gets the same wrappers as landscape, so the route menu opens, closes and
        // records its anchor in the same way. The wrappers are built anew on each recomposition.
        // The dismiss lambda writes false, just as RouteMenuDismiss would.
        PortraitToolbarContent(
            deviceName = deviceName,
            latency = latency,
            isFullScreenMode = isFullScreenMode,
            isLatencyDisplayEnabled = isLatencyDisplayEnabled,
            currentRouteName = currentRouteName,
            availableRoutes = availableRoutes,
            onRouteMenuToggle = RouteMenuToggle(isRouteMenuExpanded),
            onRouteMenuDismiss = { isRouteMenuExpanded.value = false },
            onAddressPillLayout = RouteAnchorUpdate(routeAnchorOffset, routeAnchorSize),
            onDeviceNameClick = onDeviceNameClick,
            onBack = onBack,
            onHome = onHome,
            onRecent = onRecent,
            onPaste = onPaste,
            onLatencyDisplayToggle = onLatencyDisplayToggle,
            onUpload = onUpload,
            onModeToggle = onModeToggle,
            onSwitchDevice = onSwitchDevice,
            onExit = onExit,
        )
    }
}
