/*
 * Names the stages and end states an upload can be in.
 */
package com.ld.sqysj.manager

enum class UploadStatus {
    PREPARING,
    UPLOADING,
    COMPLETED,
    FAILED,
    CANCELLED
}
