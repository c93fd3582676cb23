/*
 * Activity listener given to the touch event handler; its only effect is a debug log line.
 */
package com.ld.sqysj.ui.components

import android.util.Log

/**
 * 触摸活动监听器实现
 */
internal object TouchActivityListener : () -> Unit {
    override fun invoke() {
        Log.d("TouchEventHandler", "User activity detected")
    }
}
