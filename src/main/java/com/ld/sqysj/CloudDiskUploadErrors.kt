/*
 * Dismisses the progress dialog first, then shows a long toast saying file validation failed over
 * a broken server connection.
 */
package com.ld.sqysj

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.ld.sqysj.utils.CustomToast

/** 显示服务器连接异常错误并关闭进度框。 */
internal fun showServerConnectionError(
    progressDialog: AlertDialog,
    activity: Context
) {
    progressDialog.dismiss()
    CustomToast.showLong(
        activity,
        "文件校验失败: 与服务器连接异常"
    )
}
