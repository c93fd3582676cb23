/*
 * Works out the H5 URL to open at launch, carrying a group-buy invite code when one is known.
 * launchUrl keeps a pending code in the groupbuy_invite preferences. readApk takes a code from the
 * installed APK's signing block, and that code replaces the pending one only when it differs from
 * the last recorded APK value. A valid VIEW link overrides both. The code is committed before the
 * URL is built, and any malformed APK or link raises IOException.
 */
package com.ld.sqysj

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.ld.sqysj.common.AppConstants
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

object GroupBuyInvite {
    // ID of the APK signing block pair that carries the invite code
    private const val BLOCK_ID = 1397836118
    /**
     * Letters, digits, underscores or hyphens, 16 to 128 long; both the APK and the link paths
     * check against it.
     */
    private val codePattern = Regex("^[A-Za-z0-9_-]{16,128}$")

    @Throws(IOException::class)
    fun launchUrl(context: Context, intent: Intent): String {
        val preferences = context.getSharedPreferences("groupbuy_invite", Context.MODE_PRIVATE)
        var code = preferences.getString("pending", null)
        val editor = preferences.edit()
        val packageSource = readApk(File(context.applicationInfo.sourceDir))
        // package_source stores the last APK value, empty when the APK has none. An unchanged APK
        // therefore never overwrites a code that came from a link, and a changed APK without a
        // code keeps the old one.
        if (preferences.getString("package_source", null) != packageSource.orEmpty()) {
            editor.putString("package_source", packageSource.orEmpty())
            code = packageSource ?: code
        }
        if (intent.action == Intent.ACTION_VIEW) {
            val data = intent.data ?: throw IOException("邀请安装包数据无效")
            val origin = Uri.parse(AppConstants.server("https://h5.example"))
            val custom = data.scheme == "sqysj" && data.host == "groupbuy" &&
                data.path.orEmpty().isEmpty()
            val universal = data.scheme == origin.scheme && data.host == origin.host &&
                data.port == origin.port && data.path in listOf("/groupbuy", "/purchase")
            // Exactly one invite_code is required, so repeated parameters are rejected rather than
            // one being picked.
            if ((!custom && !universal) || data.getQueryParameters("invite_code").size != 1) {
                throw IOException("邀请安装包数据无效")
            }
            code = data.getQueryParameter("invite_code")
            if (code?.matches(codePattern) != true) throw IOException("邀请安装包数据无效")
        }
        // A null code removes pending. Committing synchronously also saves package_source before
        // the page opens.
        if (!editor.putString("pending", code).commit()) {
            throw IOException("邀请来源保存失败")
        }
        val base = AppConstants.server("https://h5.example").trimEnd('/')
        // SplashActivity detects invite launches by this query prefix; without a code only the
        // base URL is returned.
        return code?.let { "$base/purchase?groupbuy=1&invite_code=${Uri.encode(it)}" } ?: base
    }

    // Reads the invite code stored as a pair in the APK signing block, or null if there is none.
    @Throws(IOException::class)
    fun readApk(file: File): String? = RandomAccessFile(file, "r").use { apk ->
        val maxComment = minOf(apk.length(), 22L + 0xffffL).toInt()
        if (maxComment < 22) throw IOException("邀请安装包数据无效")
        val tail = ByteArray(maxComment).also {
            apk.seek(apk.length() - maxComment)
            apk.readFully(it)
        }
        val tailBuffer = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN)
        // Locate the end of central directory record whose comment reaches the end of the file
        var eocd = -1
        // Scanning backward finds the record nearest the end; the comment-length check rejects
        // signature bytes lying inside a comment.
        for (index in maxComment - 22 downTo 0) {
            if (tailBuffer.getInt(index) == 0x06054b50 &&
                index + 22 + (tailBuffer.getShort(index + 20).toInt() and 0xffff) == maxComment
            ) {
                eocd = index
                break
            }
        }
        if (eocd < 0) throw IOException("邀请安装包数据无效")
        // Unsigned 32-bit fields are widened to Long so sizes over 2 GB stay positive.
        val size = tailBuffer.getInt(eocd + 12).toUInt().toLong()
        val offset = tailBuffer.getInt(eocd + 16).toUInt().toLong()
        // Both disk fields must be zero, and the central directory must end exactly at the EOCD's
        // file position, length - maxComment + eocd.
        if (tailBuffer.getInt(eocd + 4) != 0 || offset < 32 || offset + size != apk.length() - maxComment + eocd) {
            throw IOException("邀请安装包数据无效")
        }
        val footer = ByteArray(24)
        apk.seek(offset - 24)
        apk.readFully(footer)
        val blockSize = ByteBuffer.wrap(footer).order(ByteOrder.LITTLE_ENDIAN).long
        // blockSize excludes its own leading 8-byte field, so it must cover at least the 24-byte
        // footer and fit before the central directory.
        if (String(footer, 8, 16, Charsets.US_ASCII) != "APK Sig Block 42" || blockSize < 24 || blockSize > offset - 8) {
            throw IOException("邀请安装包数据无效")
        }
        apk.seek(offset - blockSize - 8)
        if (java.lang.Long.reverseBytes(apk.readLong()) != blockSize) throw IOException("邀请安装包数据无效")
        var code: String? = null
        while (apk.filePointer < offset - 24) {
            if (offset - 24 - apk.filePointer < 12) throw IOException("邀请安装包数据无效")
            val pairSize = java.lang.Long.reverseBytes(apk.readLong())
            // A pair may not run past the footer; the ID is read next, so pairSize - 4 is the
            // value length.
            if (pairSize < 4 || pairSize > offset - 24 - apk.filePointer) throw IOException("邀请安装包数据无效")
            if (Integer.reverseBytes(apk.readInt()) == BLOCK_ID) {
                // A duplicate invite pair is rejected; 20..132 is 4 ID bytes plus 16..128 code
                // characters.
                if (code != null || pairSize !in 20L..132L) throw IOException("邀请安装包数据无效")
                val value = ByteArray((pairSize - 4).toInt())
                apk.readFully(value)
                code = String(value, Charsets.US_ASCII).also {
                    if (!it.matches(codePattern)) throw IOException("邀请安装包数据无效")
                }
            } else {
                apk.seek(apk.filePointer + pairSize - 4)
            }
        }
        code
    }

    /**
     * Drops only pending and keeps package_source, so the same APK code is not reapplied next
     * launch; returns the commit result.
     */
    fun clearPending(context: Context) = context
        .getSharedPreferences("groupbuy_invite", Context.MODE_PRIVATE)
        .edit()
        .remove("pending")
        .commit()
}
