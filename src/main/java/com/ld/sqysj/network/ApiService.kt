package com.ld.sqysj.network

import com.ld.sqysj.network.model.BaseResponse
import com.ld.sqysj.network.model.LoginRequest
import com.ld.sqysj.network.model.LoginResponse
import com.ld.sqysj.network.model.UpdateUserRequest
import com.ld.sqysj.network.model.UserInfo
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** The app's server API, relative to the base address that [RetrofitManager] uses. */
interface ApiService {
    // Account: LoginActivity, ProfileActivity, ChangePasswordActivity
    @POST("api/user/register")
    fun register(@Body request: LoginRequest): Call<BaseResponse<LoginResponse>>

    @GET("api/user/checkPhone")
    fun checkPhoneExists(@Query("phone") phone: String): Call<BaseResponse<Any>>

    @FormUrlEncoded
    @POST("api/user/generateCode")
    fun generateCode(@Field("phone") phone: String): Call<BaseResponse<Any>>

    @GET("api/user/info")
    fun getUserInfo(@Query("id") userId: Int): Call<BaseResponse<UserInfo>>

    @POST("api/user/update")
    fun updateUser(@Body request: UpdateUserRequest): Call<BaseResponse<Any>>
}
