package com.ld.sqysj

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.ld.sqysj.stub.StubServer
import com.ld.sqysj.stub.StubStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URL

/**
 * Starts the program as Android does, with Robolectric as the host: runs the stand-in server,
 * launches the launcher activity (or the declared activity that -Dstart.activity names, as
 * `am start` does) with -Dstart.link as the launch intent's data, follows each activity that is
 * started and prints what the user sees. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        StubServer.origin // starts the stand-in and points the app at it
        val app = RuntimeEnvironment.getApplication()
        val link = System.getProperty("start.link").orEmpty()
        val name = System.getProperty("start.activity").orEmpty()
        val launch = when {
            name.isNotEmpty() -> Intent().setClassName(app, if (name.startsWith(".")) app.packageName + name else name)
            link.isNotEmpty() -> Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.packageName)
            else -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        }
        // As Android does, only an activity that the manifest declares, and whose filters match, is started.
        val declared = app.packageManager.resolveActivity(launch, 0)?.activityInfo
            ?: return println("No declared activity of the app opens ${name.ifEmpty { link }}")
        var next: Intent? = launch.setComponent(ComponentName(declared.packageName, declared.name))
        var toasts = 0
        while (next != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<out Activity>
            val activity = Robolectric.buildActivity(type, next).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            println("== ${type.simpleName}" + if (activity.isFinishing) " (finished)" else "")
            if (!activity.isFinishing) show(activity.window.decorView)
            if (ShadowToast.shownToastCount() > toasts) println("   toast: ${ShadowToast.getTextOfLatestToast()}")
            toasts = ShadowToast.shownToastCount()
            next = shadowOf(app).nextStartedActivity
        }
        // The stand-in sends no SMS: the codes that it "sent" are shown here.
        StubStore.smsCodes.forEach { (phone, code) -> println("SMS code sent to $phone: $code") }
    }

    // Prints the visible texts, and for a web page its address and the text that it shows.
    private fun show(view: View) {
        if (!view.isShown) return
        when (view) {
            is WebView -> shadowOf(view).lastLoadedUrl?.let { url ->
                println("   page: $url")
                println("   page text: " + URL(url).readText().replace(Regex("<[^>]*>"), " ").trim())
            }
            is TextView -> if (view.text.isNotBlank()) println("   text: ${view.text}")
            is ViewGroup -> (0 until view.childCount).forEach { show(view.getChildAt(it)) }
        }
    }
}
