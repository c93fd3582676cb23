package com.ld.sqysj.stub

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the cloud disk's part of the backend: a user's files as the uploads to the cloud
 * store left them, listed by type (`apk`, `img`, `doc`), and the push of one file to some of the
 * user's devices (`/api/app/file/translate`, which also installs an app), recorded per device.
 */
object StubCloudFiles {
    val routes = mapOf<String, (StubCall) -> Unit>(
        "/api/app/cloud/files" to ::files,
        "/api/app/file/translate" to ::translate,
    )

    /** The files pushed to each device (an app is installed there), by the device's phone_id: file ids. */
    val pushed = ConcurrentHashMap<Int, MutableList<Int>>()

    /** What the cloud store holds for [userId]: the files that its uploads stored. */
    private fun uploadedFiles(userId: Int) = StubCloudStore.files.filter { it.userId == userId }

    /** The phone_ids of [userId]'s devices. */
    private fun phoneIds(userId: Int) = StubStore.devicesOf(userId).map { it.id }

    private fun typeOf(name: String) = when (name.substringAfterLast('.', "").lowercase()) {
        "apk" -> "apk"
        "png", "jpg", "jpeg", "gif", "webp", "bmp" -> "img"
        else -> "doc"
    }

    // GET /api/app/cloud/files?user_id=&type=: newest first.
    private fun files(call: StubCall) {
        val userId = call.param("user_id")?.toIntOrNull() ?: return call.reply(null, 400, "用户ID无效")
        val type = call.param("type")
        val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        call.reply(uploadedFiles(userId).filter { typeOf(it.name) == type }.sortedByDescending { it.createdAt }.map {
            val time = date.format(Date(it.createdAt))
            mapOf(
                "id" to it.id, "user_id" to it.userId, "file_name" to it.name, "file_path" to StubServer.origin + it.path,
                "file_size" to it.bytes.size, "hash_file" to it.sha256, "type_file" to type, "created_at" to time, "updated_at" to time,
            )
        })
    }

    // POST {"user_id": Int, "file_id": Int, "device_id": [phone_id, …]}
    private fun translate(call: StubCall) {
        val body = call.json?.takeIf { it.isJsonObject }?.asJsonObject ?: return call.reply(null, 400, "参数错误")
        val userId = body.get("user_id")?.asInt ?: 0
        val fileId = body.get("file_id")?.asInt ?: 0
        val deviceIds = body.getAsJsonArray("device_id")?.map { it.asInt }.orEmpty()
        val file = uploadedFiles(userId).firstOrNull { it.id == fileId } ?: return call.reply(null, 404, "文件不存在")
        if (deviceIds.isEmpty() || !phoneIds(userId).containsAll(deviceIds)) return call.reply(null, 404, "设备不存在")
        deviceIds.forEach { pushed.getOrPut(it) { CopyOnWriteArrayList() } += file.id }
        call.reply(null, msg = "推送成功")
    }
}
