/*
 * Draws the streaming toolbar as a 40% black full-screen scrim with a card in the middle. Tapping
 * the scrim dismisses the overlay, while taps on the card stay on it. ToolbarOverlay owns the
 * route-menu state (open flag, anchor position and anchor size) and hands it to
 * ToolbarOverlayContent. The landscape and portrait layouts share ToolbarHeader and one nine-entry
 * action list, and differ only in arrangement and buttons per row. The route DropdownMenu is
 * composed only once an anchor position is known, and it opens just below the address pill.
 */
package com.ld.sqysj.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * 工具栏浮层：半透明遮罩上的工具栏卡片，点击遮罩关闭；线路菜单展开在线路标签下方。
 */
@Composable
internal fun ToolbarOverlay(
    isLandscape: Boolean,
    deviceName: String?,
    latency: Int,
    isFullScreenMode: Boolean,
    isLatencyDisplayEnabled: Boolean,
    currentRouteName: String?,
    availableRoutes: List<String>,
    onRouteSelected: (String) -> Unit,
    onDismiss: () -> Unit,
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
    // Menu open flag. It is held above the card so that the DropdownMenu outside the card and the
    // pill inside it read and write the same state.
    val isRouteMenuExpanded = remember { mutableStateOf(false) }
    // Pill position in root pixels. It is null until first reported, and while it is null no menu
    // is composed at all.
    val routeAnchorOffset = remember { mutableStateOf<IntOffset?>(null) }
    // Pill size in pixels. Only its height is used, to drop the menu below the pill.
    val routeAnchorSize = remember { mutableStateOf(IntSize.Zero) }
    // A tap anywhere the card doesn't consume lands on this clickable and runs the dismiss handler
    // built from onDismiss.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.4f))
            .clickable(onClick = ToolbarOverlayDismiss(onDismiss)),
        contentAlignment = Alignment.Center
    ) {
        // Taps on the card stay on it instead of reaching the scrim behind.
        Card(Modifier.padding(16.dp).pointerInput(Unit) { detectTapGestures { ToolbarOverlayCardTap() } }) {
            // The state holders themselves, not their current values, are passed down, so the
            // content can both read and update the menu state.
            ToolbarOverlayContent(
                isLandscape = isLandscape,
                deviceName = deviceName,
                latency = latency,
                isFullScreenMode = isFullScreenMode,
                isLatencyDisplayEnabled = isLatencyDisplayEnabled,
                currentRouteName = currentRouteName,
                availableRoutes = availableRoutes,
                isRouteMenuExpanded = isRouteMenuExpanded,
                routeAnchorOffset = routeAnchorOffset,
                routeAnchorSize = routeAnchorSize,
                onDeviceNameClick = ToolbarOverlayDeviceNameClick,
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
        // The menu sits outside the Card, so the card's padding doesn't confine it. Its box is
        // offset from the overlay's top-left corner by the anchor plus the pill's height. For
        // example, a pill at (40, 300) with height 36 places the menu at (40, 336).
        routeAnchorOffset.value?.let { anchor ->
            Box(Modifier.align(Alignment.TopStart).offset { anchor + IntOffset(0, routeAnchorSize.value.height) }) {
                // Items show only while the flag is true; a dismiss request goes to a handler
                // built on that same flag.
                DropdownMenu(
                    expanded = isRouteMenuExpanded.value,
                    onDismissRequest = RouteMenuDismiss(isRouteMenuExpanded)
                ) {
                    // One item per route, in list order. The tapped name goes to a handler built
                    // from onRouteSelected and the open flag.
                    availableRoutes.forEach { routeName ->
                        DropdownMenuItem(
                            text = { Text(routeName) },
                            onClick = RouteDropdownMenuItemSelect(RouteSelected(onRouteSelected, isRouteMenuExpanded), routeName)
                        )
                    }
                }
            }
        }
    }
}

/** Landscape: the device and its route on the left, the actions in rows of three on the right. */
@Composable
internal fun LandscapeToolbarContent(
    deviceName: String?,
    latency: Int,
    isFullScreenMode: Boolean,
    isLatencyDisplayEnabled: Boolean,
    currentRouteName: String?,
    availableRoutes: List<String>,
    onRouteMenuToggle: () -> Unit,
    onRouteMenuDismiss: () -> Unit,
    onAddressPillLayout: (IntOffset, IntSize) -> Unit,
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
    // Header and actions sit side by side, 16 dp apart.
    Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        ToolbarHeader(
            deviceName, latency, isLatencyDisplayEnabled, currentRouteName, availableRoutes,
            onRouteMenuToggle, onRouteMenuDismiss, onAddressPillLayout, onDeviceNameClick
        )
        // Nine actions at three per row make three full rows.
        ToolbarActions(
            3, toolbarActions(
                isFullScreenMode, isLatencyDisplayEnabled, onBack, onHome, onRecent, onPaste,
                onLatencyDisplayToggle, onUpload, onModeToggle, onSwitchDevice, onExit
            )
        )
    }
}

/** Portrait: the device and its route on top, the actions in rows of five below. */
@Composable
internal fun PortraitToolbarContent(
    deviceName: String?,
    latency: Int,
    isFullScreenMode: Boolean,
    isLatencyDisplayEnabled: Boolean,
    currentRouteName: String?,
    availableRoutes: List<String>,
    onRouteMenuToggle: () -> Unit,
    onRouteMenuDismiss: () -> Unit,
    onAddressPillLayout: (IntOffset, IntSize) -> Unit,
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
    // Header above the actions, 12 dp apart.
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ToolbarHeader(
            deviceName, latency, isLatencyDisplayEnabled, currentRouteName, availableRoutes,
            onRouteMenuToggle, onRouteMenuDismiss, onAddressPillLayout, onDeviceNameClick
        )
        // Nine actions at five per row give a row of five and a row of four.
        ToolbarActions(
            5, toolbarActions(
                isFullScreenMode, isLatencyDisplayEnabled, onBack, onHome, onRecent, onPaste,
                onLatencyDisplayToggle, onUpload, onModeToggle, onSwitchDevice, onExit
            )
        )
    }
}

@Composable
private fun ToolbarHeader(
    deviceName: String?,
    latency: Int,
    isLatencyDisplayEnabled: Boolean,
    currentRouteName: String?,
    availableRoutes: List<String>,
    onRouteMenuToggle: () -> Unit,
    onRouteMenuDismiss: () -> Unit,
    onAddressPillLayout: (IntOffset, IntSize) -> Unit,
    onDeviceNameClick: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Without a device name the header shows the generic 云手机 label; tapping the name runs
        // onDeviceNameClick either way.
        Text(deviceName ?: "云手机", Modifier.clickable(onClick = onDeviceNameClick))
        // A reading of 0 or below stays hidden even when the latency display is on.
        if (isLatencyDisplayEnabled && latency > 0) Text("延迟 ${latency}ms")
        // The address pill opens the route menu when there is another route to pick.
        val canPick = availableRoutes.size > 1
        // With one route or none, the pill shows no ▾ and its click calls onRouteMenuDismiss
        // instead of the toggle.
        Text(
            text = (currentRouteName ?: "默认线路") + if (canPick) " ▾" else "",
            modifier = Modifier
                .onGloballyPositioned {
                    // onGloballyPositioned is first in the modifier chain, so the reported size
                    // covers the whole padded pill. It runs again whenever the pill's layout
                    // position changes, which keeps the menu anchor current.
                    val position = it.positionInRoot()
                    // Root coordinates are floats and are rounded to whole pixels, so 40.6 becomes
                    // 41.
                    onAddressPillLayout(IntOffset(position.x.roundToInt(), position.y.roundToInt()), it.size)
                }
                .clip(RoundedCornerShape(50))
                .background(Color.White.copy(alpha = 0.15f))
                .clickable(onClick = if (canPick) onRouteMenuToggle else onRouteMenuDismiss)
                .padding(horizontal = 12.dp, vertical = 4.dp)
        )
    }
}

/**
 * Builds the nine label–callback pairs in display order. Two labels flip with state and name what
 * a tap will do: 隐藏延迟 while latency is shown, and 适应屏幕 while in full screen.
 */
private fun toolbarActions(
    isFullScreenMode: Boolean,
    isLatencyDisplayEnabled: Boolean,
    onBack: () -> Unit,
    onHome: () -> Unit,
    onRecent: () -> Unit,
    onPaste: () -> Unit,
    onLatencyDisplayToggle: () -> Unit,
    onUpload: () -> Unit,
    onModeToggle: () -> Unit,
    onSwitchDevice: () -> Unit,
    onExit: () -> Unit,
): List<Pair<String, () -> Unit>> = listOf(
    "返回" to onBack,
    "主页" to onHome,
    "多任务" to onRecent,
    "粘贴" to onPaste,
    (if (isLatencyDisplayEnabled) "隐藏延迟" else "显示延迟") to onLatencyDisplayToggle,
    "上传" to onUpload,
    (if (isFullScreenMode) "适应屏幕" else "全屏") to onModeToggle,
    "切换设备" to onSwitchDevice,
    "退出" to onExit,
)

@Composable
private fun ToolbarActions(perRow: Int, actions: List<Pair<String, () -> Unit>>) {
    Column {
        // chunked leaves the last row short when the count doesn't divide evenly, and nothing pads
        // that row.
        actions.chunked(perRow).forEach { row ->
            Row {
                // Each pair is destructured into its label and callback, and the callback goes
                // straight to the button.
                row.forEach { (label, action) -> TextButton(onClick = action) { Text(label) } }
            }
        }
    }
}
