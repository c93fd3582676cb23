/*
 * Sorts upload tasks by start time, newest first, because o2 is compared against o1.
 */
package com.ld.sqysj

import com.ld.sqysj.manager.UploadTask

/**
 * 上传任务开始时间比较器
 * 用于按开始时间对上传任务排序
 */
class UploadTaskStartTimeComparator : Comparator<UploadTask> {
    override fun compare(o1: UploadTask, o2: UploadTask): Int {
        return o2.startTime.compareTo(o1.startTime)
    }
}
