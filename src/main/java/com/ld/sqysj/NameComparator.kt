/*
 * Orders NativeApp entries by name using the supplied Collator's rules rather than raw string
 * order.
 */
package com.ld.sqysj

import java.text.Collator

class NameComparator(private val collator: Collator) : (WebViewActivity.NativeApp, WebViewActivity.NativeApp) -> Int {
    override fun invoke(first: WebViewActivity.NativeApp, second: WebViewActivity.NativeApp): Int =
        collator.compare(first.name, second.name)
}
