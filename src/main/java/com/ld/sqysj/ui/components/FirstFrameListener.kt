/*
 * On every frame callback it notifies the touch handler, and on the first frame after a reset it
 * marks the video ready and ends loading.
 */
package com.ld.sqysj.ui.components

import androidx.compose.runtime.MutableState
import com.ld.sqysj.manager.TouchEventHandler

internal class FirstFrameListener(
    private val touchEventHandler: MutableState<TouchEventHandler?>,
    private val isVideoReady: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        touchEventHandler.value?.onNewFrame()
        // The flags are written once per cycle, until ConnectionStateListener resets them on
        // disconnect.
        if (!isVideoReady.value) {
            isVideoReady.value = true
            isLoading.value = false
        }
    }
}
