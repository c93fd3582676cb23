/*
 * Declares the app's HTTP calls for Retrofit: each method returns a Call that does nothing until
 * the caller runs it. Paths in the annotations are joined to the base address, while methods whose
 * only argument for the address is a @Url parameter take the whole address, such as one on a
 * device's host. @Body objects are turned into JSON by the converter, a RequestBody goes out as
 * built, and @Field values go out as a form. Most replies come inside a BaseResponse, whose data
 * type says what to expect; TaskScreenResponse and the frame call come back without it.
 */
package com.ld.sqysj.network

import com.ld.sqysj.network.model.AnnouncementConfigResponse
import com.ld.sqysj.network.model.BaseResponse
import com.ld.sqysj.network.model.BitrateConfig
import com.ld.sqysj.network.model.ClaimGiftRequest
import com.ld.sqysj.network.model.CloudFile
import com.ld.sqysj.network.model.ConsumptionRecordRequest
import com.ld.sqysj.network.model.ConsumptionRecordResponse
import com.ld.sqysj.network.model.DeviceInfo
import com.ld.sqysj.network.model.DeviceListResponse
import com.ld.sqysj.network.model.FileValidationRequest
import com.ld.sqysj.network.model.LoginRequest
import com.ld.sqysj.network.model.LoginResponse
import com.ld.sqysj.network.model.NodeService
import com.ld.sqysj.network.model.OrderSubmitRequest
import com.ld.sqysj.network.model.RenewRequest
import com.ld.sqysj.network.model.SessionRequest
import com.ld.sqysj.network.model.SessionResponse
import com.ld.sqysj.network.model.SystemPackage
import com.ld.sqysj.network.model.TaskScreenResponse
import com.ld.sqysj.network.model.UpdateGroupRequest
import com.ld.sqysj.network.model.UpdateUserRequest
import com.ld.sqysj.network.model.UserInfo
import com.ld.sqysj.network.model.VipLevel
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/** The app's server API, relative to the base address that [RetrofitManager] uses. */
interface ApiService {
    // Account: LoginActivity, ProfileActivity, ChangePasswordActivity
    @POST("api/user/register")
    fun register(@Body request: LoginRequest): Call<BaseResponse<LoginResponse>>

    /**
     * The phone goes in the query string. The payload is typed Any, so the answer is read from
     * code and msg, not from data.
     */
    @GET("api/user/checkPhone")
    fun checkPhoneExists(@Query("phone") phone: String): Call<BaseResponse<Any>>

    @FormUrlEncoded
    @POST("api/user/generateCode")
    fun generateCode(@Field("phone") phone: String): Call<BaseResponse<Any>>

    /**
     * The id query parameter carries the user id, and the reply's data is parsed into UserInfo.
     */
    @GET("api/user/info")
    fun getUserInfo(@Query("id") userId: Int): Call<BaseResponse<UserInfo>>

    /**
     * The request object is sent as a JSON body by the Gson converter.
     */
    @POST("api/user/update")
    fun updateUser(@Body request: UpdateUserRequest): Call<BaseResponse<Any>>

    // Device list (DeviceListActivity): devices, groups, device commands, screenshots on the device host, configs
    @GET("api/app/phone/list")
    fun getAllPhones(@Query("user_id") userId: Int): Call<BaseResponse<DeviceListResponse>>

    /**
     * Four query parameters, sent as they are given; order is passed through as text. Unlike
     * getAllPhones, data here is a plain list of DeviceInfo.
     */
    @GET("api/app/group/phones")
    fun getGroupDevices(
        @Query("group_id") groupId: Int,
        @Query("page_size") pageSize: Int,
        @Query("order") order: String,
        @Query("user_id") userId: Int
    ): Call<BaseResponse<List<DeviceInfo>>>

    /**
     * Form values go out as text, so userId being a String here encodes the same as an Int would.
     */
    @FormUrlEncoded
    @POST("api/app/group/add")
    fun addGroup(@Field("group_name") groupName: String, @Field("user_id") userId: String): Call<BaseResponse<Any>>

    /** Body: {"deviceList":[phone_identify…],"cmd":"…"} */
    @POST("api/app/phone/shell")
    fun executeShellCommandWithBody(@Body body: RequestBody): Call<BaseResponse<Any>>

    /**
     * The id form field carries rentId.
     */
    @FormUrlEncoded
    @POST("api/app/phone/rename")
    fun updateDeviceName(@Field("id") rentId: Int, @Field("nick_name") nickName: String): Call<BaseResponse<Any>>

    /** On the device's host: http://{consul_id}/api/devices/task_screen */
    @POST
    fun getDeviceTaskScreen(@Url url: String, @Body body: Map<String, String>): Call<TaskScreenResponse>

    /** On the device's host: http://{consul_id}/api/adb/getFrame?device=… */
    @GET
    fun getDeviceFrame(@Url url: String): Call<Any>

    /**
     * Takes no parameters. It returns the quality presets that BitrateConfig holds.
     */
    @GET("api/app/bitrate/list")
    fun getBitrateConfig(): Call<BaseResponse<List<BitrateConfig>>>

    /**
     * Gson's SerializedName makes the body {"user_id":…}.
     */
    @POST("api/app/user/claimGift")
    fun claimNewUserGift(@Body request: ClaimGiftRequest): Call<BaseResponse<Any>>

    /**
     * configInfo in the reply is a string that still has to be parsed a second time, into
     * AnnouncementItem entries.
     */
    @GET("api/app/config/announcement")
    fun getAnnouncementConfig(): Call<BaseResponse<AnnouncementConfigResponse>>

    /**
     * The data is a map from text keys to NodeService entries, each entry holding an address and a
     * port.
     */
    @GET("api/app/node/services")
    fun getNodeServices(): Call<BaseResponse<Map<String, NodeService>>>

    /**
     * Each level's device_json is a string that needs its own parse.
     */
    @GET("api/app/vip/levels")
    fun getVipLevels(): Call<BaseResponse<List<VipLevel>>>

    // Streaming (ScrcpyActivityRefactored; also DeviceListActivity's unused session path): on the device's host
    @POST
    fun createSession(@Url url: String, @Body request: SessionRequest): Call<BaseResponse<SessionResponse>>

    // Buying, renewing, activation codes, consumption records (PurchaseActivity, RenewPackageActivity, their sheets, ActivationCodeActivity, the record screens)
    @GET("api/app/vipPackage/list")
    fun getVipPackages(@Query("vip_id") vip_id: Int, @Query("system_version_id") system_version_id: Int): Call<BaseResponse<List<SystemPackage>>>

    /**
     * The order object is sent as a JSON body, and the reply's data is not typed.
     */
    @POST("api/app/order/submit")
    fun submitOrder(@Body request: OrderSubmitRequest): Call<BaseResponse<Any>>

    /**
     * Works like submitOrder, with a RenewRequest body.
     */
    @POST("api/app/order/renew")
    fun renewRentPhone(@Body request: RenewRequest): Call<BaseResponse<Any>>

    @POST
    fun activateCodeWithBody(@Url url: String, @Body body: RequestBody): Call<BaseResponse<Any>>

    /**
     * Works like activateCodeWithBody: the caller supplies the address and the body as it is
     * built.
     */
    @POST
    fun renewCodeWithBody(@Url url: String, @Body body: RequestBody): Call<BaseResponse<Any>>

    /**
     * ConsumptionRecordResponse is BaseResponse<ConsumptionData>, so this reply has the same
     * envelope. Null fields of the request are left out by Gson's default settings.
     */
    @POST("api/app/consumption/list")
    fun getUserConsumptionRecords(@Body request: ConsumptionRecordRequest): Call<ConsumptionRecordResponse>

    // Groups and device transfer (GroupDevicesActivity, AddGroupDeviceActivity, DeviceTransferActivity)
    @POST("api/app/group/update")
    fun updateGroup(@Body request: UpdateGroupRequest): Call<BaseResponse<Any>>

    /**
     * Both values are form text, user id first and group id second. Swapping the arguments would
     * send each value under the other's name.
     */
    @FormUrlEncoded
    @POST("api/app/group/delete")
    fun deleteGroup(@Field("user_id") userId: String, @Field("id") groupId: String): Call<BaseResponse<Any>>

    /**
     * Takes a prebuilt RequestBody, which goes out unchanged.
     */
    @POST("api/app/phone/transfer")
    fun transferDevices(@Body body: RequestBody): Call<BaseResponse<Any>>

    // Cloud disk: CloudDiskActivity, ScrcpyCloudDiskActivity, FilePushSelectActivity
    @GET("api/app/cloud/files")
    fun getCloudFiles(@Query("user_id") userId: Int, @Query("type") type: String): Call<BaseResponse<List<CloudFile>>>

    @POST
    fun pushFileToDevices(@Url url: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Call<BaseResponse<Any>>

    // Cloud-disk uploads (UploadService, UploadValidationCallback): 200 may upload, 422 already stored.
    @POST("api/app/cloud/validate")
    fun validateFileUpload(@Body request: FileValidationRequest): Call<BaseResponse<Any>>
}
