package com.ld.sqysj.network.model

/** A page of the user's consumption records, of one payWay when it is set. */
data class ConsumptionRecordRequest(
    val currentUserId: Int,
    val page: Int,
    val pageSize: Int,
    val payWay: String? = null,
    val search: SearchCondition? = null
) {
    /** The activation records' form: one kind of record, size a page. */
    constructor(userId: Int, page: Int, size: Int, recordType: String) :
        this(userId, page, size, recordType, null)
}
