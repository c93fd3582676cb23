package com.ld.sqysj.network

import com.ld.sqysj.network.model.BaseResponse
import com.ld.sqysj.network.model.FileValidationRequest
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/** The app's server API, relative to the base address that [RetrofitManager] uses. */
interface ApiService {
    // Cloud-disk uploads (UploadService, UploadValidationCallback): 200 may upload, 422 already stored.
    @POST("api/app/cloud/validate")
    fun validateFileUpload(@Body request: FileValidationRequest): Call<BaseResponse<Any>>
}
