/*
 * Initializes RetrofitManager with the application once, when the process starts.
 */
package com.ld.sqysj

import android.app.Application
import com.ld.sqysj.network.RetrofitManager

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        RetrofitManager.init(this)
    }
}
