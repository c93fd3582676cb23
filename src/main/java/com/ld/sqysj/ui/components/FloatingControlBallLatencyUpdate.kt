/*
 * Converts each raw latency reading with toDisplayLatency, then publishes it to currentLatency and
 * onLatencyUpdate. While isWaitingForStableLatency is true, it buffers readings in the shared
 * sample list and publishes only once they settle or time passes. That first publish clears the
 * flag.
 */
package com.ld.sqysj.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.math.roundToInt

internal class FloatingControlBallLatencyUpdate(
    private val stableLatencySamples: SnapshotStateList<Int>,
    private val onLatencyUpdate: (Int) -> Unit,
    private val isWaitingForStableLatency: MutableState<Boolean>,
    private val latencyWarmupStartAt: MutableState<Long>,
    private val currentLatency: MutableState<Int>
) : (Int) -> Unit {
    override fun invoke(rawLatency: Int) {
        val latency = toDisplayLatency(rawLatency)
        // Zero or negative results are dropped without touching any state.
        if (latency <= 0) return
        if (isWaitingForStableLatency.value) {
            // During warm-up, publish only once the last samples agree or the warm-up time has passed.
            val now = System.currentTimeMillis()
            if (latency <= 250) {
                stableLatencySamples.add(latency)
                // Keeps only the newest three samples, and readings above 250 are never buffered.
                if (stableLatencySamples.size > 3) stableLatencySamples.removeAt(0)
            }
            // Example: samples 80, 120 and 130 span 50, which is within 60, so their average of
            // 110 is shown.
            val stableByVariance = stableLatencySamples.size >= 2 &&
                stableLatencySamples.maxOrNull()!! - stableLatencySamples.minOrNull()!! <= 60
            // After 4000 ms, one reading of up to 400 is accepted as is.
            val stableByTime = now - latencyWarmupStartAt.value >= 4000 && latency <= 400
            if (!(stableByVariance || stableByTime)) return
            isWaitingForStableLatency.value = false
            val displayedLatency = if (stableByVariance) {
                stableLatencySamples.average().roundToInt()
            } else {
                latency
            }
            currentLatency.value = displayedLatency
            onLatencyUpdate(displayedLatency)
        } else {
            currentLatency.value = latency
            onLatencyUpdate(latency)
        }
    }
}
