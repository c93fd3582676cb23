/*
 * Forwards an update status and optional UpdateInfo to the activity's reportAppUpdate, as a
 * function value.
 */
package com.ld.sqysj

import com.ld.sqysj.manager.UpdateInfo

class AppUpdateReporter(private val activity: WebViewActivity) : (String, UpdateInfo?) -> Unit {
    override fun invoke(status: String, update: UpdateInfo?) = activity.reportAppUpdate(status, update)
}
