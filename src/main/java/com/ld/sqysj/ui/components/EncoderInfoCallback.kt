/*
 * Forwards an encoder name to whichever touch event handler the shared state holds; when that
 * state is null, the name is dropped.
 */
package com.ld.sqysj.ui.components

import androidx.compose.runtime.MutableState
import com.ld.sqysj.manager.TouchEventHandler

/**
 * 编码器信息回调实现
 */
class EncoderInfoCallback(
    private val touchEventHandler: MutableState<TouchEventHandler?>
) : (String) -> Unit {
    
    override fun invoke(encoderName: String) {
        touchEventHandler.value?.setEncoderName(encoderName)
    }
}
