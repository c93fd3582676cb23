/*
 * Function object that passes each screenshot result, null included, unchanged to the wrapped
 * callback.
 */
package com.ld.sqysj

/**
 * 截图回调转发器
 */
private class ScreenshotCallbackForwarder(
    private val callback: (String?) -> Unit
) : (String?) -> Unit {
    override fun invoke(result: String?) {
        callback(result)
    }
}
