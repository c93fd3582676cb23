/*
 * Handles the reply that lists the target group's current devices, which is the first step of
 * moving a device. On code 200 it rebuilds that group's phone_id to over_time map, adds the moved
 * device and hands the map to GroupDevicesActivity.executeTransfer, which sends the update and
 * hides the spinner. Every other outcome hides the activity's spinner and shows an error, which
 * ends the move.
 */
package com.ld.sqysj

import android.util.Log
import com.ld.sqysj.network.model.BaseResponse
import com.ld.sqysj.network.model.DeviceInfo
import com.ld.sqysj.network.model.GroupInfo
import com.ld.sqysj.utils.CustomToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds the activity directly so it can call the activity's internal showLoading and
 * executeTransfer; each move creates its own instance.
 */
internal class TargetGroupDevicesCallback(
    private val deviceToTransfer: DeviceInfo,
    private val targetGroup: GroupInfo,
    private val activity: GroupDevicesActivity
) : Callback<BaseResponse<List<DeviceInfo>>> {

    override fun onResponse(
        call: Call<BaseResponse<List<DeviceInfo>>>,
        response: Response<BaseResponse<List<DeviceInfo>>>
    ) {
        if (response.isSuccessful) {
            val baseResponse = response.body()
            if (baseResponse?.code == 200) {
                // 构建目标分组的新group_phone映射
                val targetDevices = baseResponse.data ?: emptyList()
                // The map is built fresh for each reply. The moved device is added last, so its
                // over_time wins if the target already lists the same phone_id. For example,
                // target devices 5 and 7 plus moved device 9 give three entries, while moving
                // device 7 gives two.
                val updatedGroupDevicesMap = mutableMapOf<Int, String>()

                // 添加目标分组原有的所有设备
                targetDevices.forEach { device ->
                    updatedGroupDevicesMap[device.phone_id] = device.over_time
                }

                // 添加要转移的设备
                updatedGroupDevicesMap[deviceToTransfer.phone_id] = deviceToTransfer.over_time

                Log.d(
                    "GroupDevicesActivity",
                    "目标分组 ${targetGroup.group_name} 原有设备: ${targetDevices.size} 个"
                )
                Log.d(
                    "GroupDevicesActivity",
                    "转移后总设备数: ${updatedGroupDevicesMap.size} 个"
                )

                // 执行转移
                activity.executeTransfer(deviceToTransfer, targetGroup, updatedGroupDevicesMap)
            } else {
                activity.showLoading(false)
                CustomToast.showShort(
                    activity,
                    "获取目标分组设备失败: ${baseResponse?.msg}"
                )
            }
        } else {
            activity.showLoading(false)
            CustomToast.showShort(
                activity,
                "获取目标分组设备失败: ${response.code()}"
            )
        }
    }

    override fun onFailure(
        call: Call<BaseResponse<List<DeviceInfo>>>,
        t: Throwable
    ) {
        Log.e("GroupDevicesActivity", "获取目标分组设备失败", t)
        activity.showLoading(false)
        CustomToast.showShort(activity, "网络连接失败")
    }

}
