package com.ld.sqysj.network

import com.ld.sqysj.network.model.BaseResponse
import com.ld.sqysj.network.model.ConsumptionRecordRequest
import com.ld.sqysj.network.model.ConsumptionRecordResponse
import com.ld.sqysj.network.model.OrderSubmitRequest
import com.ld.sqysj.network.model.RenewRequest
import com.ld.sqysj.network.model.SystemPackage
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/** The app's server API, relative to the base address that [RetrofitManager] uses. */
interface ApiService {
    // Buying, renewing, activation codes, consumption records (PurchaseActivity, RenewPackageActivity, their sheets, ActivationCodeActivity, the record screens)
    @GET("api/app/vipPackage/list")
    fun getVipPackages(@Query("vip_id") vip_id: Int, @Query("system_version_id") system_version_id: Int): Call<BaseResponse<List<SystemPackage>>>

    @POST("api/app/order/submit")
    fun submitOrder(@Body request: OrderSubmitRequest): Call<BaseResponse<Any>>

    @POST("api/app/order/renew")
    fun renewRentPhone(@Body request: RenewRequest): Call<BaseResponse<Any>>

    @POST
    fun activateCodeWithBody(@Url url: String, @Body body: RequestBody): Call<BaseResponse<Any>>

    @POST
    fun renewCodeWithBody(@Url url: String, @Body body: RequestBody): Call<BaseResponse<Any>>

    @POST("api/app/consumption/list")
    fun getUserConsumptionRecords(@Body request: ConsumptionRecordRequest): Call<ConsumptionRecordResponse>
}
