/*
 * Callback that marks the device as expired and stores the given message in two Compose states.
 */
package com.ld.sqysj.ui.components

import android.util.Log
import androidx.compose.runtime.MutableState

/**
 * 设备过期回调实现
 */
class DeviceExpiredCallback(
    private val isDeviceExpired: MutableState<Boolean>,
    private val deviceExpiredMessage: MutableState<String>
) : (String) -> Unit {
    
    override fun invoke(message: String) {
        // Each call overwrites both states, so a repeated call just replaces the message.
        isDeviceExpired.value = true
        deviceExpiredMessage.value = message
        Log.d("VideoStreamingScreen", "设备已过期: $message")
    }
}
