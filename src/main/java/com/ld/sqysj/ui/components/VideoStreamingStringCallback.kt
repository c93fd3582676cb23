/*
 * String callback that ignores its argument; invoke has an empty body.
 */
package com.ld.sqysj.ui.components

internal object VideoStreamingStringCallback : (String) -> Unit {
    override fun invoke(it: String) {

    }
}
