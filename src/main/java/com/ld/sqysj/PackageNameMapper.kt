/*
 * Maps a NativeApp to its package name, for use as a function value.
 */
package com.ld.sqysj

object PackageNameMapper : (WebViewActivity.NativeApp) -> String {
    override fun invoke(app: WebViewActivity.NativeApp) = app.packageName
}
