/*
 * Holds one page of consumption records with page number, page size and total count.
 */
package com.ld.sqysj.network.model

import com.google.gson.annotations.SerializedName

data class ConsumptionData(
    val list: List<ConsumptionRecord>,
    val page: Int,
    @SerializedName("pageSize")
    val pageSize: Int,
    val total: Int,
    val user: String
)
