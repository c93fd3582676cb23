package com.ld.sqysj

import android.content.Context
import android.os.Looper
import com.ld.sqysj.stub.StubServer
import com.ld.sqysj.stub.StubStore
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done], while the stand-ins answer on other threads. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Starts the stand-ins and keeps [user] logged in, as LoginActivity leaves `app_prefs`. */
fun logIn(user: StubStore.User = StubStore.demo) {
    StubServer.origin
    RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
        .putInt("user_id", user.id).putString("phone", user.phone).putString("token", "token-${user.id}").commit()
}
