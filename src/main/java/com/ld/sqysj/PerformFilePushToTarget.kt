/*
 * Asks the cloud store API to install a stored file on one device and reports the outcome in a
 * toast. The request runs on the caller's dispatcher; only response parsing and the toasts switch
 * to the main thread. Any exception from building, sending or reading the request is caught and
 * shown as a connection failure.
 */
package com.ld.sqysj

import android.util.Log

import com.ld.sqysj.network.CloudStoreApi
import com.ld.sqysj.utils.CustomToast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CloudDiskActivity.performFilePushToTarget(fileId: Int, userId: Int, deviceId: Int) {
    try {
        // device_id is sent as a one-element array.
        val paramsMap = mapOf(
            "file_id" to fileId,
            "user_id" to userId,
            "device_id" to arrayOf(deviceId)
        )
        
        Log.d("CloudDiskActivity", "目标设备推送请求参数: $paramsMap")
        Log.d("CloudDiskActivity", "开始发送目标设备推送请求...")
        
        val result = CloudStoreApi.installAppToDevice(this@performFilePushToTarget, paramsMap)
        Log.d("CloudDiskActivity", "目标设备推送API响应: $result")
        
        withContext(Dispatchers.Main) {
            val code = result.optInt("code", -1)
            val msg = result.optString("msg", "未知错误")
            Log.d("CloudDiskActivity", "目标设备推送响应解析 - code: $code, msg: $msg")
            
            // Only code 200 counts as success; a missing code reads as -1 and fails.
            if (code == 200) {
                CustomToast.showLong(this@performFilePushToTarget, "推送成功，后台正在安装到1台设备，请耐心等待")
            } else {
                CustomToast.showShort(this@performFilePushToTarget, "推送失败: $msg")
            }
        }
    } catch (e: Exception) {
        Log.e("CloudDiskActivity", "目标设备推送文件异常", e)
        withContext(Dispatchers.Main) {
            CustomToast.showShort(this@performFilePushToTarget, "推送失败: 与服务器连接异常")
        }
    }
}
