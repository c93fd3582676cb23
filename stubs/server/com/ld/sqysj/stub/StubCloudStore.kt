package com.ld.sqysj.stub

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MultipartReader
import okio.Buffer

/**
 * Stand-in for the cloud store that the app uploads files to (a file store, not rebuilt), served
 * by the backend stand-in on its own paths: it takes a small file in one PUT, or an APK in chunks
 * that a merge joins and checks against the hash the app sent, and keeps each stored file in
 * memory with the SHA-256 of its bytes. The backend's check of a file (`validateFileUpload`)
 * answers from what it holds: 422 when the user already stores that file.
 */
object StubCloudStore {
    class StoredFile(val id: Int, val userId: Int, val name: String, val bytes: ByteArray) {
        val sha256 = sha256(bytes)
        val createdAt = System.currentTimeMillis()
        val path get() = "/upload/$userId/$id/$name"
    }

    val files = CopyOnWriteArrayList<StoredFile>()

    /** Chunks received, by user and whole-file hash, then by index; a chunk sent again replaces the last. */
    private val chunks = ConcurrentHashMap<Pair<Int, String>, ConcurrentHashMap<Int, ByteArray>>()

    val routes = mapOf<String, (StubCall) -> Unit>(
        "/api/app/cloud/validate" to ::validate,
        "/api/app/cloud/pushSmallFile" to ::pushSmallFile,
        "/api/app/cloud/chunk" to ::chunk,
        "/api/app/cloud/merge" to ::merge,
    )

    private fun stored(userId: Int, hash: String) = files.any { it.userId == userId && it.sha256 == hash }

    private fun validate(call: StubCall) {
        val userId = call.param("user_id")?.toIntOrNull() ?: return call.reply(code = 400, msg = "用户ID无效")
        val hash = call.param("file_hash") ?: return call.reply(code = 400, msg = "缺少文件哈希值")
        if (stored(userId, hash.lowercase())) return call.reply(code = 422, msg = "文件已存在")
        call.reply()
    }

    private fun pushSmallFile(call: StubCall) {
        val form = form(call)
        val file = form["file"] ?: return call.reply(code = 400, msg = "缺少文件")
        val userId = form["user_id"]?.text?.toIntOrNull() ?: return call.reply(code = 400, msg = "用户ID无效")
        store(call, userId, file.filename ?: "file", file.bytes)
    }

    private fun chunk(call: StubCall) {
        val form = form(call)
        val bytes = form["file"]?.bytes
        val index = form["chunkIndex"]?.text?.toIntOrNull()
        val hash = form["fileHash"]?.text
        val userId = form["user_id"]?.text?.toIntOrNull()
        if (bytes == null || index == null || hash == null || userId == null) return call.reply(code = 400, msg = "分片参数错误")
        chunks.getOrPut(userId to hash) { ConcurrentHashMap() }[index] = bytes
        call.reply()
    }

    private fun merge(call: StubCall) {
        val form = form(call)
        val hash = form["fileHash"]?.text.orEmpty()
        val userId = form["user_id"]?.text?.toIntOrNull() ?: return call.reply(code = 400, msg = "用户ID无效")
        val total = form["chunkTotal"]?.text?.toIntOrNull() ?: 0
        val parts = chunks[userId to hash]
        if (total <= 0 || parts == null || (0 until total).any { !parts.containsKey(it) }) return call.reply(code = 400, msg = "分片不完整")
        val bytes = (0 until total).fold(Buffer()) { all, i -> all.write(parts.getValue(i)) }.readByteArray()
        chunks.remove(userId to hash)
        if (sha256(bytes) != hash) return call.reply(code = 400, msg = "合并后的文件与哈希值不符")
        store(call, userId, form["fileName"]?.text ?: "file", bytes)
    }

    private fun store(call: StubCall, userId: Int, name: String, bytes: ByteArray) {
        val file = StoredFile(StubStore.newId(), userId, name, bytes)
        if (stored(userId, file.sha256)) return call.reply(code = 422, msg = "file already exists")
        files += file
        call.reply(mapOf("id" to file.id, "file_name" to name, "file_size" to bytes.size, "hash_file" to file.sha256))
    }

    private class Part(val filename: String?, val bytes: ByteArray) {
        val text get() = String(bytes)
    }

    /** The parts of a multipart form by name (the whole form is read first: files come before the fields). */
    private fun form(call: StubCall): Map<String, Part> {
        val boundary = call.headers.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
        val parts = LinkedHashMap<String, Part>()
        if (boundary.isEmpty()) return parts
        MultipartReader(Buffer().write(call.body), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex(";\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                parts[name] = Part(filename, part.body.readByteArray())
            }
        }
        return parts
    }

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
