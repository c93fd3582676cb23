package com.ld.sqysj.network.model

import com.google.gson.annotations.SerializedName

/** Asks the server whether a file may be uploaded: the user's, of this size and SHA-256 (lowercase hex). */
data class FileValidationRequest(
    @SerializedName("user_id")
    val userId: Int,
    @SerializedName("file_size")
    val fileSize: Long,
    @SerializedName("file_hash")
    val fileHash: String
)
