package com.ld.sqysj.ui.components

/**
 * Shared no-op; invoking it has no effect and keeps no state.
 */
internal object VideoStreamingEmptyAction : () -> Unit {
    override fun invoke() {

    }
}
