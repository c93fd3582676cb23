/*
 * Requests installation of a stored file on one device through the same installAppToDevice call
 * and parameters as the push routine, differing only in log and failure texts. The network call
 * stays on the caller's dispatcher, and result handling moves to the main thread. Exceptions
 * become a generic failure toast.
 */
package com.ld.sqysj

import android.util.Log

import com.ld.sqysj.network.CloudStoreApi
import com.ld.sqysj.utils.CustomToast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CloudDiskActivity.performInstallationToTarget(fileId: Int, userId: Int, deviceId: Int) {
    try {
        // The single device id is wrapped in an array.
        val paramsMap = mapOf(
            "file_id" to fileId,
            "user_id" to userId,
            "device_id" to arrayOf(deviceId)
        )
        Log.d("CloudDiskActivity", "目标设备安装请求参数: $paramsMap")
        Log.d("CloudDiskActivity", "开始发送目标设备安装请求...")
        val result = CloudStoreApi.installAppToDevice(this@performInstallationToTarget, paramsMap)
        Log.d("CloudDiskActivity", "目标设备安装API响应: $result")
        withContext(Dispatchers.Main) {
            val code = result.optInt("code", -1)
            val msg = result.optString("msg", "未知错误")
            Log.d("CloudDiskActivity", "目标设备安装响应解析 - code: $code, msg: $msg")
            // A missing code defaults to -1, so only an explicit 200 succeeds.
            if (code == 200) {
                CustomToast.showLong(this@performInstallationToTarget, "推送成功，后台正在安装到1台设备，请耐心等待")
            } else {
                CustomToast.showShort(this@performInstallationToTarget, "安装失败: $msg")
            }
        }
    } catch (e: Exception) {
        Log.e("CloudDiskActivity", "目标设备安装应用异常", e)
        withContext(Dispatchers.Main) {
            CustomToast.showShort(this@performInstallationToTarget, "安装失败：服务器连接失败")
        }
    }
}
