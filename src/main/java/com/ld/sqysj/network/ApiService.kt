package com.ld.sqysj.network

import com.ld.sqysj.network.model.BaseResponse
import com.ld.sqysj.network.model.CloudFile
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/** The app's server API, relative to the base address that [RetrofitManager] uses. */
interface ApiService {
    // Cloud disk: CloudDiskActivity, ScrcpyCloudDiskActivity, FilePushSelectActivity
    @GET("api/app/cloud/files")
    fun getCloudFiles(@Query("user_id") userId: Int, @Query("type") type: String): Call<BaseResponse<List<CloudFile>>>

    @POST
    fun pushFileToDevices(@Url url: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Call<BaseResponse<Any>>
}
