/*
 * Function object that, when invoked, calls UpdateManager.startDownload with the stored activity
 * and update info.
 */
package com.ld.sqysj

import com.ld.sqysj.manager.UpdateManager
import com.ld.sqysj.network.model.UpdateInfo

private class CheckForUpdateDownloadAction(
    private val activity: DeviceListActivity,
    private val updateInfo: UpdateInfo
) : () -> Unit {
    override fun invoke() = UpdateManager.startDownload(activity, updateInfo)
}
