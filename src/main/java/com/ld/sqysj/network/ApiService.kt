package com.ld.sqysj.network

import com.ld.sqysj.network.model.BaseResponse
import com.ld.sqysj.network.model.SessionRequest
import com.ld.sqysj.network.model.SessionResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

/** The app's server API, relative to the base address that [RetrofitManager] uses. */
interface ApiService {
    // Streaming (ScrcpyActivityRefactored, DeviceListActivity): a session on the device's host
    @POST
    fun createSession(@Url url: String, @Body request: SessionRequest): Call<BaseResponse<SessionResponse>>
}
