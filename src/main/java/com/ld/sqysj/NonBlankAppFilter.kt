/*
 * Predicate keeping only NativeApp entries whose name contains non-whitespace characters.
 */
package com.ld.sqysj

object NonBlankAppFilter : (WebViewActivity.NativeApp) -> Boolean {
    override fun invoke(app: WebViewActivity.NativeApp) = app.name.isNotBlank()
}
