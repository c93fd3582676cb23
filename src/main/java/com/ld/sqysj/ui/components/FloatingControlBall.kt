/*
 * Draws a round floating button that can be dragged around the screen. FloatingControlBall keeps
 * latency state across recompositions and registers a callback object holding that state on the
 * current TouchEventHandler. It then passes a label built from the state to FloatingBallView.
 * FloatingBallView keeps the position in state, clamps it to the container while the ball is
 * dragged, and moves it to the nearest edge when the drag ends.
 */
package com.ld.sqysj.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ld.sqysj.manager.TouchEventHandler
import kotlin.math.roundToInt

/**
 * The round-trip time as shown: capped at 999 ms so that it fits the ball.
 */
fun toDisplayLatency(rawLatency: Int): Int = rawLatency.coerceAtMost(999)

/**
 * 悬浮球：显示延迟，点击打开工具栏。延迟回调注册到每个新建的触摸处理器上，每条新的连接重新预热。
 */
@Composable
internal fun FloatingControlBall(
    touchEventHandler: TouchEventHandler?,
    streamKey: String?,
    isLatencyDisplayEnabled: Boolean,
    onLatencyUpdate: (Int) -> Unit,
    onClick: () -> Unit,
) {
    // These holders are remembered, so they outlive recompositions. The callback registered below
    // gets these same holders, so its writes reach this composable.
    val stableLatencySamples = remember { mutableStateListOf<Int>() }
    val isWaitingForStableLatency = remember { mutableStateOf(true) }
    val latencyWarmupStartAt = remember { mutableStateOf(System.currentTimeMillis()) }
    // Starts at 0, so the label stays 菜单 until a positive value is stored.
    val currentLatency = remember { mutableStateOf(0) }

    // Keyed on streamKey: each new key clears the samples, sets the waiting flag and restarts the
    // warm-up clock. There is nothing to undo on dispose.
    DisposableEffect(streamKey) {
        stableLatencySamples.clear()
        isWaitingForStableLatency.value = true
        latencyWarmupStartAt.value = System.currentTimeMillis()
        onDispose { }
    }
    // Keyed on the handler: when it changes, Compose runs the old effect's onDispose first and
    // then registers a fresh callback on the new handler.
    DisposableEffect(touchEventHandler) {
        touchEventHandler?.setLatencyUpdateCallback(
            FloatingControlBallLatencyUpdate(
                stableLatencySamples, onLatencyUpdate, isWaitingForStableLatency, latencyWarmupStartAt, currentLatency
            )
        )
        // Replaces the callback on the handler being left, so the old callback stops being the one
        // registered there once the key changes or the ball leaves the screen.
        onDispose { touchEventHandler?.setLatencyUpdateCallback(FloatingControlBallIntCallback) }
    }

    // For example, a latency of 45 with display on gives "45ms"; display off or a value of 0 gives
    // 菜单.
    FloatingBallView(
        text = if (isLatencyDisplayEnabled && currentLatency.value > 0) "${currentLatency.value}ms" else "菜单",
        onClick = onClick,
        onDragStart = FloatingControlBallDragStart,
        onDragEnd = FloatingControlBallDragEnd,
    )
}

/**
 * A ball that can be dragged anywhere on the screen and docks to the nearest side when let go.
 */
@Composable
internal fun FloatingBallView(
    text: String,
    onClick: () -> Unit,
    onDragStart: () -> Unit = FloatingBallViewDragStart,
    onDragEnd: () -> Unit = FloatingBallViewDragEnd,
    onDrag: (Float, Float) -> Unit = FloatingBallViewFloatCallback,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val ballSize = 52.dp
        // maxX and maxY are the largest offsets that keep the whole ball inside the container. For
        // example, at density 3 the ball is 156 px, so a 1080 px width gives maxX = 924.
        val maxX = constraints.maxWidth - with(LocalDensity.current) { ballSize.toPx() }
        val maxY = constraints.maxHeight - with(LocalDensity.current) { ballSize.toPx() }
        // Starts at the right edge, a third of the way down. Keyed on the bounds, so a size change
        // resets the position instead of leaving the ball outside.
        var position by remember(maxX, maxY) { mutableStateOf(Offset(maxX, maxY / 3)) }
        Box(
            modifier = Modifier
                .offset { IntOffset(position.x.roundToInt(), position.y.roundToInt()) }
                .size(ballSize)
                .clip(CircleShape)
                .background(Color(0xCC333333))
                .pointerInput(maxX, maxY) {
                    // pointerInput is keyed on the bounds, so the gesture handler restarts with
                    // the new maxX and maxY; otherwise it would dock against old edges.
                    detectDragGestures(
                        onDragStart = { onDragStart() },
                        onDragEnd = {
                            val side = listOf(
                                Side.LEFT to position.x,
                                Side.TOP to position.y,
                                Side.RIGHT to maxX - position.x,
                                Side.BOTTOM to maxY - position.y,
                            ).minByOrNull { it.second }!!.first
                            position = when (side) {
                                // The side with the smallest distance wins; with four entries,
                                // minByOrNull never returns null. For example, x=100 and y=500
                                // with maxX=924 and maxY=1800 give distances 100, 500, 824 and
                                // 1300, so LEFT wins and x becomes 0 while y stays.
                                Side.LEFT -> position.copy(x = 0f)
                                Side.TOP -> position.copy(y = 0f)
                                Side.RIGHT -> position.copy(x = maxX)
                                Side.BOTTOM -> position.copy(y = maxY)
                            }
                            onDragEnd()
                        },
                    ) { change, amount ->
                        change.consume()
                        // Adds the drag delta and clamps each axis to the container, so docking
                        // always starts from an offset inside the bounds.
                        position = Offset(
                            (position.x + amount.x).coerceIn(0f, maxX),
                            (position.y + amount.y).coerceIn(0f, maxY)
                        )
                        // onDrag receives the raw delta, not the clamped move, so near an edge it
                        // can report movement that the ball did not make.
                        onDrag(amount.x, amount.y)
                    }
                }
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Text(text = text, color = Color.White, fontSize = 12.sp)
        }
    }
}
