/*
 * Forwards each decoder name it is invoked with to the current touch handler, and drops it while
 * no handler is set.
 */
package com.ld.sqysj.ui.components

import androidx.compose.runtime.MutableState
import com.ld.sqysj.manager.TouchEventHandler

internal class DecoderNameListener(
    private val touchEventHandler: MutableState<TouchEventHandler?>
) : (String) -> Unit {

    override fun invoke(decoderName: String) {
        touchEventHandler.value?.setDecoderName(decoderName)
    }
}
