/*
 * Switches the hosting activity between landscape and portrait by setting its requested
 * orientation, then logs which state was chosen.
 */
package com.ld.sqysj.ui.components

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.util.Log

internal fun applyOrientationChange(context: Context, newLandscapeState: Boolean) {
    (context as? Activity)?.requestedOrientation =
        if (newLandscapeState) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    Log.d("VideoStreamingScreen", "Orientation state updated: ${if (newLandscapeState) "横屏" else "竖屏"}")
}
