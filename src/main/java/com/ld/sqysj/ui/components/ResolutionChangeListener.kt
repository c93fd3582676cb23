/*
 * Applies a new video size by forwarding it to the touch handler, storing width and height in
 * shared state, updating the cached aspect ratio and flagging the size as known.
 */
package com.ld.sqysj.ui.components

import android.util.Log
import androidx.compose.runtime.MutableState
import com.ld.sqysj.manager.TouchEventHandler

internal class ResolutionChangeListener(
    private val touchEventHandler: MutableState<TouchEventHandler?>,
    private val videoWidth: MutableState<Int>,
    private val videoHeight: MutableState<Int>,
    private val lastKnownAspectRatio: MutableState<Float>,
    private val isVideoSizeReady: MutableState<Boolean>
) : (Int, Int) -> Unit {

    override fun invoke(width: Int, height: Int) {
        Log.d("VideoStreamingScreen", "Resolution changed: ${width}x${height}")
        touchEventHandler.value?.updateH264Resolution(width, height)
        videoWidth.value = width
        videoHeight.value = height

        // Zero or negative sizes keep the previous ratio and avoid dividing by zero; for example,
        // 1920x1080 gives about 1.778.
        if (width > 0 && height > 0) {
            lastKnownAspectRatio.value = width.toFloat() / height.toFloat()
        }
        // The ready flag is set even when the size check above failed.
        isVideoSizeReady.value = true
    }
}
