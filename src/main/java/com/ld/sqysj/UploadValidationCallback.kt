/*
 * Handles the Retrofit reply to a pre-upload file validation request. Both callbacks dismiss the
 * progress dialog first. Only a successful HTTP response whose body code is 200 starts an upload
 * via UploadTaskManager, choosing the APK or small-file path by isApk; every other outcome shows a
 * toast.
 */
package com.ld.sqysj

import android.content.Context
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.ld.sqysj.manager.UploadTaskManager
import com.ld.sqysj.network.model.BaseResponse
import com.ld.sqysj.utils.CustomToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** 上传前文件校验回调，校验通过后委托 [UploadTaskManager] 启动实际上传。 */
internal class UploadValidationCallback(
    private val progressDialog: AlertDialog,
    private val isApk: Boolean,
    private val activity: Context,
    private val userId: Int,
    private val fileUri: Uri,
    private val fileName: String
) : Callback<BaseResponse<Any>> {

    override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
        progressDialog.dismiss()

        if (response.isSuccessful) {
            val body = response.body()
            when (body?.code) {
                200 -> {
                    // 校验通过，按文件类型启动上传任务
                    if (isApk) {
                        UploadTaskManager.startApkUpload(
                            activity, userId, fileUri, fileName
                        )
                    } else {
                        UploadTaskManager.startSmallFileUpload(
                            activity, userId, fileUri, fileName
                        )
                    }
                }
                422 -> {
                    // A null body yields a null code and falls to else, so body is non-null here.
                    CustomToast.showLong(activity, body!!.msg)
                }
                else -> CustomToast.showLong(activity, body?.msg ?: "文件校验失败")
            }
        } else {
            // Non-2xx HTTP statuses skip the body and show the status number, e.g. HTTP 500.
            CustomToast.showShort(activity, "文件校验失败: HTTP ${response.code()}")
        }
    }

    override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
        progressDialog.dismiss()
        // Network or parsing errors land here, and the toast carries the throwable's message.
        CustomToast.showLong(activity, "文件校验失败: ${t.message}")
    }
}
