package com.ld.sqysj.network.model

import com.google.gson.annotations.SerializedName

/**
 * 节点服务（机房）：设备的 consul_id 为 "service_addr:service_port"
 */
data class NodeService(
    @SerializedName("service_addr")
    val serviceAddr: String = "",
    @SerializedName("service_port")
    val servicePort: Int = 0,
    val tags: List<String> = emptyList()
)
