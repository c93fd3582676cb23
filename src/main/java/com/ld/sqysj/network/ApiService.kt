package com.ld.sqysj.network

/** The app's server API, relative to the base address that [RetrofitManager] uses. */
interface ApiService
