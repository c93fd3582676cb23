package com.ld.sqysj.network

import com.ld.sqysj.network.model.BaseResponse
import com.ld.sqysj.network.model.UpdateGroupRequest
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/** The app's server API, relative to the base address that [RetrofitManager] uses. */
interface ApiService {
    // Groups and device transfer (GroupDevicesActivity, AddGroupDeviceActivity, DeviceTransferActivity)
    @POST("api/app/group/update")
    fun updateGroup(@Body request: UpdateGroupRequest): Call<BaseResponse<Any>>

    @FormUrlEncoded
    @POST("api/app/group/delete")
    fun deleteGroup(@Field("user_id") userId: String, @Field("id") groupId: String): Call<BaseResponse<Any>>

    @POST("api/app/phone/transfer")
    fun transferDevices(@Body body: RequestBody): Call<BaseResponse<Any>>
}
