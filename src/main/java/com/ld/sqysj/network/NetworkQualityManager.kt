package com.ld.sqysj.network

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** Builds the OkHttp client that carries uploads to the cloud store. */
object NetworkQualityManager {
    /**
     * Chunks of 10 MiB go out over slow links, so a call has no overall time limit: only a connect,
     * or a single read or write, that stalls fails it.
     */
    fun createOptimizedOkHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
}
