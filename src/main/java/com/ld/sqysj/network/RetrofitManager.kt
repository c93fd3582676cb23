package com.ld.sqysj.network

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.ld.sqysj.common.AppConstants
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitManager {
    private const val BASE_URL = "http://api.example:8080/"
    private lateinit var preferences: SharedPreferences

    private val service: ApiService by lazy {
        val client = OkHttpClient.Builder()
            // Every request carries the token that the login saved, once there is one.
            .addInterceptor { chain ->
                val token = preferences.getString("token", null)
                val request = chain.request()
                chain.proceed(if (token == null) request else request.newBuilder().header("token", token).build())
            }
            .build()
        Retrofit.Builder()
            .baseUrl(AppConstants.server(BASE_URL))
            .client(client)
            // Callbacks on the main thread, as Retrofit delivers them on a device (not so on the JVM).
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    val apiService: ApiService get() = service

    fun init(context: Context) {
        preferences = context.applicationContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    }
}
