/*
 * Turns the Retrofit reply to an ADB device screenshot request into a JPEG data URI read from the
 * "image" key, and hands it, or null, to the callback. onResponse and onFailure each call the
 * callback exactly once per reply, so the caller always hears back.
 */
package com.ld.sqysj

import android.util.Log
import com.ld.sqysj.network.model.BaseResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 设备帧回调 - 处理ADB设备截图请求
 */
private class DeviceFrameCallback(
    private val phoneIdentify: String,
    private val callback: (String?) -> Unit
) : Callback<Any> {

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        if (response.isSuccessful) {
            val baseResponse = response.body() as? BaseResponse<*>
            // A reply is accepted when code is 0, or when msg contains "成功" even with a nonzero
            // code; a null or non-BaseResponse body fails here.
            if (baseResponse != null && (baseResponse.code == 0 ||
                        (baseResponse.msg != null && baseResponse.msg!!.contains("成功")))) {
                // 返回的是 {"image": "base64字符串"} 格式
                val data = baseResponse.data as? Map<*, *>
                val base64Data = data?.get("image") as? String
                if (base64Data != null && base64Data.isNotEmpty()) {
                    Log.d("DeviceListActivity", "成功获取adb设备截图: $phoneIdentify")
                    // The prefix always says JPEG; for example, image "QUJD" gives
                    // "data:image/jpeg;base64,QUJD".
                    callback("data:image/jpeg;base64,$base64Data")
                    return
                } else {
                    Log.e("DeviceListActivity", "获取adb设备截图失败: 返回数据中没有image字段或为空")
                }
            } else {
                Log.e("DeviceListActivity", "获取adb设备截图失败: ${baseResponse?.msg}")
            }
        } else {
            try {
                val errorBody = response.errorBody()?.string() ?: "未知错误"
                Log.e("DeviceListActivity", "获取adb设备截图请求失败: $errorBody")
            } catch (e: Exception) {
                // Catching here keeps a failed read of the error body from skipping the null
                // callback.
                Log.e("DeviceListActivity", "解析错误响应失败", e)
            }
        }
        callback(null)
    }

    override fun onFailure(call: Call<Any>, t: Throwable) {
        Log.e("DeviceListActivity", "获取adb设备截图网络请求失败", t)
        callback(null)
    }
}
