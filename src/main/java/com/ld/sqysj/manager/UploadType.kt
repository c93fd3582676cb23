/*
 * Kinds of upload, matching UploadTaskManager's APK and small-file start methods.
 */
package com.ld.sqysj.manager

/**
 * 上传类型枚举
 */
enum class UploadType {
    APK,
    SMALL_FILE
}
