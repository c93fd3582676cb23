/*
 * Passes each latency value to the touch event handler held in shared state at call time; with no
 * handler, the value is ignored.
 */
package com.ld.sqysj.ui.components

import androidx.compose.runtime.MutableState
import com.ld.sqysj.manager.TouchEventHandler

/**
 * 延迟响应回调实现
 */
class LatencyResponseCallback(
    private val touchEventHandler: MutableState<TouchEventHandler?>
) : (Long) -> Unit {
    
    override fun invoke(latency: Long) {
        touchEventHandler.value?.handleLatencyResponse(latency)
    }
}
