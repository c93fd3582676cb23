package com.ld.sqysj.network.model

/** machineCode matches the records of a device by its designation. */
data class SearchCondition(val machineCode: String?)
