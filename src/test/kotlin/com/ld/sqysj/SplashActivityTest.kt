package com.ld.sqysj

import android.content.Intent
import android.net.Uri
import com.ld.sqysj.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val origin = StubServer.origin
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A 22-character code; links carrying it are accepted.
     */
    private val code = "Invite_code-0123456789"

    // Launches the app as the launcher or a link does; returns the shell that the splash starts.
    private fun launch(link: String? = null): Intent? {
        // No link means the launcher's intent; a link becomes a VIEW intent aimed at
        // SplashActivity.
        val intent = if (link == null) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        else Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, SplashActivity::class.java)
        Robolectric.buildActivity(SplashActivity::class.java, intent).setup()
        // Null when the splash started nothing.
        return shadowOf(app).nextStartedActivity
    }

    // A package whose APK signing block holds the given pairs (ID to value).
    private fun apk(vararg pairs: Pair<Int, String>): File {
        // Each pair is an 8-byte length that covers the 4-byte id plus the value, then the id,
        // then the value; the 22-character code gets length 26.
        val body = pairs.flatMap { (id, value) ->
            le(8, value.length + 4L).toList() + le(4, id.toLong()).toList() + value.toByteArray().toList()
        }.toByteArray()
        // The size counts the body, the trailing 8-byte size and the 16-byte magic, but not the
        // leading size.
        val size = body.size + 24L
        val block = le(8, size) + body + le(8, size) + "APK Sig Block 42".toByteArray()
        // 22 bytes: signature, zeroed disk numbers, entry counts and directory size, then the
        // directory offset set to block.size so the block ends where the directory starts; the
        // comment length stays zero.
        val end = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x06054b50).putInt(0).putInt(0).putInt(0).putInt(block.size).array()
        return File.createTempFile("app", ".apk").apply { writeBytes(block + end) }
    }

    /**
     * A little-endian long cut to its low bytes.
     */
    private fun le(bytes: Int, value: Long) =
        ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array().copyOf(bytes)

    @Test
    fun openingTheAppShowsTheH5HomePage() {
        val shell = launch()!!
        assertEquals(WebViewActivity::class.java.name, shell.component!!.className)
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, shell).setup().get()
        assertEquals(origin, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun inviteLinkOpensThePurchasePageUntilTheInviteIsCleared() {
        val purchase = "$origin/purchase?groupbuy=1&invite_code=$code"
        assertEquals(purchase, launch("sqysj://groupbuy?invite_code=$code")!!.getStringExtra("extra_url"))
        assertEquals(purchase, launch("$origin/groupbuy?invite_code=$code")!!.getStringExtra("extra_url"))
        // The pending invite opens again on a plain start, until it is cleared.
        assertEquals(purchase, launch()!!.getStringExtra("extra_url"))
        GroupBuyInvite.clearPending(app)
        assertEquals(origin, launch()!!.getStringExtra("extra_url"))
    }

    @Test
    fun badInviteLinksShowAToastAndNoShell() {
        // Refused: a repeated invite_code, a short code, a path after the host, and a host other
        // than origin.
        for (link in listOf(
            "sqysj://groupbuy?invite_code=$code&invite_code=$code",
            "sqysj://groupbuy?invite_code=short",
            "sqysj://groupbuy/?invite_code=$code",
            "https://h5.example/purchase?invite_code=$code",
        )) {
            assertNull(link, launch(link))
            assertEquals("邀请来源读取失败，请重新打开好友邀请链接", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun inviteInTheInstalledPackageOpensThePurchasePage() {
        // The package is read from sourceDir, so pointing it at the written file puts the invite
        // there.
        app.applicationInfo.sourceDir = apk(0x7109871a to "signature", 1397836118 to code).path
        assertEquals("$origin/purchase?groupbuy=1&invite_code=$code", launch()!!.getStringExtra("extra_url"))
    }

    @Test
    fun malformedPackagesAreRefused() {
        val unsigned = File.createTempFile("app", ".apk").apply { writeBytes(ByteArray(64)) }
        // No signing block, the invite ID twice, and a too-short invite each throw IOException.
        for (file in listOf(unsigned, apk(1397836118 to code, 1397836118 to code), apk(1397836118 to "short"))) {
            try {
                GroupBuyInvite.readApk(file)
                fail(file.name)
            } catch (_: IOException) {
            }
        }
        // An unreadable package at launch starts nothing and shows the toast.
        app.applicationInfo.sourceDir = unsigned.path
        assertNull(launch())
        assertEquals("邀请来源读取失败，请重新打开好友邀请链接", ShadowToast.getTextOfLatestToast())
    }
}
