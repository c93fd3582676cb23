/*
 * Uploads files from a content Uri to a cloud drive server and asks that server to push a drive
 * file to devices, all as blocking OkHttp calls. The Uri content is first copied into a per-task
 * cache directory, which is deleted when the call ends, whether it succeeds or fails. Files up to
 * CHUNK_SIZE go out as one multipart PUT. Larger files are cut into numbered part files and posted
 * one at a time, then a merge request joins them. Every upload request passes through execute, so
 * a caller-supplied onCall hook can hold the live Call and cancel it, and progress is reported
 * through a callback that receives bytes done, total bytes and a status text.
 */
package com.ld.sqysj.network

import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import com.ld.sqysj.common.AppConstants
import java.io.File
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.ForwardingSink
import okio.buffer
import org.json.JSONObject

/**
 * 云盘存储相关的网络请求接口
 */
class CloudStoreApi {
    companion object {
        private const val TAG = "CloudStoreApi"
        /**
         * Fallback base address, passed to AppConstants.server each time cloudStoreUrl is read.
         */
        private const val DEFAULT_CLOUD_STORE_URL = "http://drive.cloudstore.example:9090"
        
        // 分片大小，10MB
        private const val CHUNK_SIZE = 10 * 1024 * 1024

        private val cloudStoreUrl: String
            get() = AppConstants.server(DEFAULT_CLOUD_STORE_URL)
        /**
         * Built once on first use and shared by every request in this object.
         */
        private val client: OkHttpClient by lazy {
            NetworkQualityManager.createOptimizedOkHttpClient()
        }

        /**
         * A reply with no "code" key counts as success. optInt falls back to Int.MIN_VALUE when
         * the value is not numeric, so such a reply fails like any code other than 200. The error
         * text prefers "msg" and falls back to "message".
         */
        private fun requireBusinessSuccess(response: JSONObject, operation: String) {
            if (!response.has("code")) {
                return
            }
            val code = response.optInt("code", Int.MIN_VALUE)
            if (code != 200) {
                val message = response.optString("msg").ifBlank {
                    response.optString("message")
                }
                throw IOException("${operation}业务失败: code=$code${if (message.isBlank()) "" else ": $message"}")
            }
        }

        /**
         * The hook receives the Call before it blocks, so another thread can cancel it. The
         * finally block hands it null after success, an HTTP error or an exception, so the caller
         * never keeps a finished Call.
         */
        private fun execute(request: Request, onCall: (okhttp3.Call?) -> Unit): okhttp3.Response {
            val call = client.newCall(request)
            onCall(call)
            try {
                return call.execute()
            } finally {
                onCall(null)
            }
        }

        /**
         * Runs the root cleanup on every call and returns cacheDir/uploads/<taskId>. The result of
         * mkdirs is ignored, so a failure shows up later when a file is written.
         */
        private fun taskDirectory(context: Context, taskId: String): File {
            // 清理缓存根目录中平铺的 APK 和分片文件
            cleanupLegacyUploadCache(context)
            return File(File(context.cacheDir, "uploads"), taskId).also { it.mkdirs() }
        }

        /**
         * Only plain files in the cache root are removed: names ending in .apk in any case, or
         * names containing ".part". Subdirectories such as uploads are left alone.
         */
        private fun cleanupLegacyUploadCache(context: Context) {
            context.cacheDir.listFiles()?.forEach { file ->
                if (file.isFile && (file.name.endsWith(".apk", ignoreCase = true) || file.name.contains(".part"))) {
                    file.delete()
                }
            }
        }

        private fun copyRange(source: File, target: File, start: Long, length: Long) {
            java.io.FileInputStream(source).use { input ->
                var skipped = 0L
                // skip may move past fewer bytes than asked, so it loops until it reaches start. A
                // return of 0 or less means the source is shorter than start.
                while (skipped < start) {
                    val value = input.skip(start - skipped)
                    if (value <= 0L) throw IOException("无法定位上传分片")
                    skipped += value
                }
                java.io.FileOutputStream(target).use { output ->
                    val buffer = ByteArray(65536)
                    var remaining = length
                    // Each read is capped at the bytes still owed, so exactly length bytes are
                    // written. Hitting end of stream first throws instead of producing a short
                    // chunk.
                    while (remaining > 0) {
                        val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                        if (read < 0) throw IOException("读取上传分片失败")
                        output.write(buffer, 0, read)
                        remaining -= read
                    }
                }
            }
        }
        
        /**
         * 把云盘文件推送到设备（应用则安装）：POST {云盘}/api/app/file/translate，
         * params 为 file_id、user_id、device_id（设备 phone_id 数组）。阻塞调用，返回服务器的 JSON。
         */
        fun installAppToDevice(context: Context, params: Map<String, Any>): JSONObject {
            // The params map is sent as a JSON object. Any HTTP status is accepted, and the parsed
            // body is returned without a business-code check. A blank body becomes an empty
            // JSONObject.
            val body = JSONObject(params).toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            val request = Request.Builder()
                .url("$cloudStoreUrl/api/app/file/translate")
                .post(body)
                .build()
            // Uses the client directly rather than execute, so this call takes no cancellation
            // hook.
            client.newCall(request).execute().use { response ->
                return JSONObject(response.body?.string().orEmpty().ifBlank { "{}" })
            }
        }

        /**
         * 上传APK文件到云盘存储
         * 文件超过分片大小时使用多部分分片上传方式处理，否则按小文件上传
         * 
         * @param context 应用上下文
         * @param userId 用户ID
         * @param fileUri 要上传的APK文件的Uri
         * @param fileName 文件名
         * @param fileHash 文件哈希值
         * @param progressCallback 上传进度回调函数，参数为当前进度(bytes), 总大小(bytes), 状态描述
         */
        fun uploadApkFile(
            context: Context,
            userId: Int,
            fileUri: Uri,
            fileName: String,
            fileHash: String,
            taskId: String,
            onCall: (okhttp3.Call?) -> Unit = {},
            progressCallback: (Long, Long, String) -> Unit
        ): JSONObject {
            // The whole Uri is copied to disk first, because the chunk offsets and the choice
            // between small and chunked upload both depend on the exact byte length.
            val sourceDir = taskDirectory(context, taskId)
            val sourceFile = File(sourceDir, "source.apk")
            return try {
                context.contentResolver.openInputStream(fileUri).use { input ->
                    requireNotNull(input) { "无法读取上传文件" }
                    sourceFile.outputStream().use { output -> input.copyTo(output) }
                }
                if (sourceFile.length() <= CHUNK_SIZE) {
                    // The small path reads the Uri again into the same task directory and returns
                    // its own JSON.
                    uploadSmallFile(context, userId, fileUri, fileName, taskId, onCall, progressCallback)
                } else {
                    progressCallback(0, sourceFile.length(), "计算文件特征值...")
                    Log.d(TAG, "开始APK分片上传: $fileName")

                    val fileSize = sourceFile.length()
                    val chunkCount = Math.ceil(fileSize.toDouble() / CHUNK_SIZE).toInt()

                    progressCallback(0, fileSize, "开始上传文件分片...")

                    for (i in 0 until chunkCount) {
                        // Worked example for a 25 MB file: i = 2 gives start = 20 MB and end = 25
                        // MB, so the last part holds 5 MB. The Long multiply keeps offsets above 2
                        // GB from overflowing Int.
                        val start = i.toLong() * CHUNK_SIZE
                        val end = minOf(fileSize, start + CHUNK_SIZE)
                        val chunk = File(sourceDir, "part-$i")
                        // Only one part file exists at a time. It is deleted right after its
                        // upload, so extra disk use stays at one chunk on top of the copied
                        // source.
                        copyRange(sourceFile, chunk, start, end - start)
                        uploadChunk(chunk, i, chunkCount, fileHash, userId, onCall, start, fileSize, progressCallback)
                        chunk.delete()
                        progressCallback(end, fileSize, "正在上传第 ${i + 1}/$chunkCount 个分片...")
                    }

                    progressCallback(fileSize, fileSize, "合并文件分片...")
                    // mergeChunks returns an open Response. The use block here closes it, both on
                    // HTTP failure and after the body is parsed.
                    val mergeResponse = mergeChunks(fileHash, fileName, chunkCount, userId, onCall)
                    mergeResponse.use { response ->
                        if (!response.isSuccessful) throw IOException("合并分片失败: ${response.code}")
                        JSONObject(response.body?.string() ?: "{}").also {
                            requireBusinessSuccess(it, "合并分片")
                            progressCallback(fileSize, fileSize, "上传完成")
                        }
                    }
                }
                
            } catch (e: Exception) {
                Log.e(TAG, "上传APK文件失败", e)
                // Rethrown after logging, so callers see the original exception, including the
                // IllegalArgumentException from requireNotNull.
                throw e
            } finally {
                // Runs on success, failure and cancellation, removing the source copy and any
                // leftover part.
                sourceDir.deleteRecursively()
            }
        }
        
        /**
         * 上传单个文件分片
         */
        private fun uploadChunk(
            chunk: File,
            chunkIndex: Int,
            chunkTotal: Int,
            fileHash: String,
            userId: Int,
            onCall: (okhttp3.Call?) -> Unit,
            baseBytes: Long,
            fileSize: Long,
            progressCallback: (Long, Long, String) -> Unit
        ): JSONObject {
            // OkHttp may call writeTo more than once, for example on a retry, and the byte count
            // then starts again from zero. Reporting only when the count passes the last reported
            // value keeps progress from moving backward.
            var reportedBytes = 0L
            val body = CountingRequestBody(
                chunk.asRequestBody("application/octet-stream".toMediaTypeOrNull())
            ) { transferred ->
                val delta = transferred - reportedBytes
                if (delta > 0) {
                    reportedBytes = transferred
                    // Progress is counted across the whole file. Example: 4 MB into the chunk at
                    // index 1 reports 10 MB + 4 MB = 14 MB out of fileSize.
                    progressCallback(baseBytes + transferred, fileSize, "正在上传第 ${chunkIndex + 1}/$chunkTotal 个分片...")
                }
            }
            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", chunk.name, body)
                .addFormDataPart("chunkIndex", chunkIndex.toString())
                .addFormDataPart("chunkTotal", chunkTotal.toString())
                .addFormDataPart("fileHash", fileHash)
                .addFormDataPart("user_id", userId.toString())
                .build()

            val request = Request.Builder()
                .url("${cloudStoreUrl}/api/app/cloud/chunk")
                .post(requestBody)
                .build()

            return execute(request, onCall).use { response ->
                val text = response.body?.string().orEmpty()
                // The body text is read before the status check so it can go into the error
                // message. A blank successful body becomes an empty JSONObject.
                if (!response.isSuccessful) {
                    throw IOException("上传分片失败: HTTP ${response.code}, $text")
                }
                (if (text.isBlank()) JSONObject() else JSONObject(text)).also {
                    requireBusinessSuccess(it, "上传分片")
                }
            }
        }

        /**
         * Wraps another body and reports a running total of bytes written. Length and content type
         * come unchanged from the wrapped body, so the multipart part headers stay correct.
         */
        private class CountingRequestBody(
            private val delegate: RequestBody,
            private val onBytesWritten: (Long) -> Unit
        ) : RequestBody() {
            override fun contentType() = delegate.contentType()
            override fun contentLength() = delegate.contentLength()
            override fun writeTo(sink: okio.BufferedSink) {
                var written = 0L
                val countingSink = object : ForwardingSink(sink) {
                    // The total counts only the wrapped body's bytes and not the multipart
                    // boundaries, so it matches the file size. It grows in steps set by when the
                    // buffered sink emits data.
                    override fun write(source: Buffer, byteCount: Long) {
                        super.write(source, byteCount)
                        written += byteCount
                        onBytesWritten(written)
                    }
                }.buffer()
                delegate.writeTo(countingSink)
                // Without this flush, the last bytes held in the buffer would never reach the real
                // sink, and the request body would be cut short.
                countingSink.flush()
            }
        }
        
        /**
         * 合并所有分片
         */
        private fun mergeChunks(
            fileHash: String,
            fileName: String,
            chunkTotal: Int,
            userId: Int,
            onCall: (okhttp3.Call?) -> Unit
        ): okhttp3.Response {
            Log.d(TAG, "请求合并分片: $fileName ($chunkTotal 个分片)")
            
            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("fileHash", fileHash)
                .addFormDataPart("fileName", fileName)
                .addFormDataPart("chunkTotal", chunkTotal.toString())
                .addFormDataPart("user_id", userId.toString())
                .build()
                
            val request = Request.Builder()
                .url("${cloudStoreUrl}/api/app/cloud/merge")
                .post(requestBody)
                .build()
                
            val response = execute(request, onCall)
                
            // 检查合并结果
            if (!response.isSuccessful) {
                Log.e(TAG, "分片合并失败: HTTP ${response.code}")
                try {
                    // peekBody copies the body without consuming it, so the caller can still read
                    // it. The Response is returned unclosed, and closing it is the caller's job.
                    Log.e(TAG, "错误响应体: ${response.peekBody(Long.MAX_VALUE).string()}")
                } catch (e: Exception) {
                    Log.e(TAG, "无法读取错误响应体: 与服务器连接异常")
                }
            }
            
            return response
        }
        
        /**
         * 上传较小的文件（不分片）到云盘存储
         * 使用PUT方法一次性上传
         * 
         * @param context 应用上下文
         * @param userId 用户ID
         * @param fileUri 要上传的文件的Uri
         * @param fileName 文件名
         * @param progressCallback 上传进度回调函数，参数为当前进度(bytes), 总大小(bytes), 状态描述
         */
        fun uploadSmallFile(
            context: Context,
            userId: Int,
            fileUri: Uri,
            fileName: String,
            taskId: String,
            onCall: (okhttp3.Call?) -> Unit = {},
            progressCallback: (Long, Long, String) -> Unit
        ): JSONObject {
            val sourceDir = taskDirectory(context, taskId)
            val sourceFile = File(sourceDir, "source")
            return try {
                // Total is 0 here because the size is known only after the copy.
                progressCallback(0, 0, "准备上传...")
                context.contentResolver.openInputStream(fileUri).use { input ->
                    requireNotNull(input) { "无法读取上传文件" }
                    sourceFile.outputStream().use { output -> input.copyTo(output) }
                }
                val fileSize = sourceFile.length()
                Log.d(TAG, "开始小文件上传: $fileName")
                progressCallback(0, fileSize, "上传文件中...")
                // Falls back to application/octet-stream when neither source below gives a type.
                val mimeType = getMimeType(context, fileUri) ?: "application/octet-stream"
                var reportedBytes = 0L
                val requestBody = CountingRequestBody(
                    sourceFile.asRequestBody(mimeType.toMediaTypeOrNull())
                ) { transferred ->
                    val delta = transferred - reportedBytes
                    if (delta > 0) {
                        reportedBytes = transferred
                        progressCallback(transferred, fileSize, "上传文件中...")
                    }
                }
                val fileBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", fileName, requestBody)
                    .addFormDataPart("user_id", userId.toString())
                    .build()
                Log.d(TAG, "上传小文件请求: $fileName (MIME: $mimeType)")
                val request = Request.Builder()
                    .url("${cloudStoreUrl}/api/app/cloud/pushSmallFile")
                    .put(fileBody)
                    .build()
                // Resets the shown progress to 0 just before sending. The counting body then
                // drives it up to fileSize.
                progressCallback(0, fileSize, "正在上传...")
                execute(request, onCall).use { response ->
                    val responseText = response.body?.string() ?: "{}"
                    if (!response.isSuccessful) {
                        Log.e(TAG, "小文件上传失败: HTTP ${response.code}, $responseText")
                        throw IOException("上传文件失败: ${response.code}")
                    }
                    // Unlike the chunk path, a blank successful body makes JSONObject throw.
                    val result = JSONObject(responseText)
                    requireBusinessSuccess(result, "小文件上传")
                    progressCallback(fileSize, fileSize, "上传完成")
                    result
                }
            } catch (e: Exception) {
                Log.e(TAG, "上传小文件失败", e)
                throw e
            } finally {
                sourceDir.deleteRecursively()
            }
        }
        
        /**
         * 获取文件MIME类型
         */
        private fun getMimeType(context: Context, uri: Uri): String? {
            // 尝试从URL获取扩展名
            val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            if (!extension.isNullOrEmpty()) {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)?.let { return it }
            }
            
            // 尝试从ContentProvider获取
            return context.contentResolver.getType(uri)
        }
    }
}
