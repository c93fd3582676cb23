/*
 * Dismisses the given progress dialog, then shows a short toast saying the file hash could not be
 * computed.
 */
package com.ld.sqysj

import android.content.Context
import androidx.appcompat.app.AlertDialog

import com.ld.sqysj.utils.CustomToast

internal suspend fun Context.reportUnhashableFile(progressDialog: AlertDialog) {
    progressDialog.dismiss()
    CustomToast.showShort(this, "无法计算文件哈希值")
}
