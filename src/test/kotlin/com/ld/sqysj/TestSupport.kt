package com.ld.sqysj

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import androidx.recyclerview.widget.RecyclerView
import com.ld.sqysj.stub.StubServer
import com.ld.sqysj.stub.StubStore
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

/** Runs the main looper until [done], while the stand-ins answer on other threads. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * Holds back the stand-in's answer to the first call whose path and query contain [call] while
 * [block] runs, as a slow network does, then lets it reach the app.
 */
fun holding(call: String, block: () -> Unit) {
    val gate = CountDownLatch(1)
    val first = AtomicBoolean(true)
    StubServer.hold = { if (call in it && first.getAndSet(false)) gate else null }
    try {
        block()
        waitFor { StubServer.held.get() > 0 }
    } finally {
        StubServer.hold = { null }
        gate.countDown()
    }
    waitFor { StubServer.held.get() == 0 }
    Thread.sleep(300) // the app reads the answer and posts it to the main thread
    shadowOf(Looper.getMainLooper()).idle()
}

/** Starts the stand-ins and keeps [user] logged in, as LoginActivity leaves `app_prefs`. */
fun logIn(user: StubStore.User = StubStore.demo) {
    StubServer.origin
    RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
        .putInt("user_id", user.id).putString("phone", user.phone).putString("token", "token-${user.id}").commit()
}

/** Waits until the latest toast says [text]. */
fun toasted(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

fun Activity.click(id: Int) = findViewById<View>(id).performClick()

/** The rows of the screen's `recycler_view`, laid out as on a phone. */
fun Activity.rows(): List<View> = findViewById<RecyclerView>(R.id.recycler_view).run {
    measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(8000, MeasureSpec.EXACTLY))
    layout(0, 0, 1000, 8000)
    (0 until childCount).map(::getChildAt)
}

/** The row that shows [text], once it does. */
fun Activity.row(text: String): View {
    waitFor { rows().any { it.shows(text) } }
    return rows().first { it.shows(text) }
}

fun View.shows(text: String) = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()

/** Android grants the normal permissions that the manifest asks for (FOREGROUND_SERVICE_DATA_SYNC) at install. */
fun grantInstallPermissions() {
    val app = RuntimeEnvironment.getApplication()
    val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
    shadowOf(app).grantPermissions(*info.requestedPermissions!!)
}

/** WeChat as the OpenSDK finds it installed: its package names the activity that pays. */
fun installWechat() {
    val wechat = ApplicationInfo().apply {
        packageName = "com.tencent.mm"
        metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.Pay") }
    }
    shadowOf(RuntimeEnvironment.getApplication().packageManager)
        .installPackage(PackageInfo().apply { packageName = wechat.packageName; applicationInfo = wechat })
}
