package com.ld.sqysj.ui.components

/**
 * Separate no-op object, behaving the same as VideoStreamingEmptyAction.
 */
internal object VideoStreamingEmptyAction2 : () -> Unit {
    override fun invoke() {

    }
}
