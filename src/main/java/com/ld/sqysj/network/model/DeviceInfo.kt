/*
 * Holds one device record and lets it pass between Android components as a Parcel. The secondary
 * constructor reads fields in exactly the order writeToParcel writes them. Booleans are stored as
 * 1 or 0 ints. Nodes are written as a count, then each map's size and its key/value pairs, using
 * the companion's nested read and write helpers.
 */
package com.ld.sqysj.network.model

import android.os.Parcel
import android.os.Parcelable

data class DeviceInfo(
    val id: Int = 0,                    // 设备id
    val phone_id: Int = 0,
    val user_id: Int = 0,
    val nick_name: String = "",
    val phone_identify: String = "",
    val consul_id: String = "",
    val created_at: String = "",
    val updated_at: String = "",
    val over_time: String = "",
    val android_version: String = "",
    val vip_level:String = "",
    val vip_id: Int = 0,
    val adb_type:Boolean=false,
    val online_status:Boolean = true,
    val device_json:String = "",
    var configText: String = "",
    val device_designation: String? = null,   // 设备名称（可为空）
    val nodes: List<Map<String, String>> = emptyList()  // 节点信息（nodes字段）
) : Parcelable {
    /**
     * Rebuilds an instance from a Parcel, so any change to field order or type must be mirrored in
     * writeToParcel, or every later value is read from the wrong position. Null strings become
     * empty, except device_designation, which stays null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt() == 1,
        parcel.readInt() == 1,
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString(),
        nodes = readNodesFromParcel(parcel)
    ) {

    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(phone_id)
        parcel.writeInt(user_id)
        parcel.writeString(nick_name)
        parcel.writeString(phone_identify)
        parcel.writeString(consul_id)
        parcel.writeString(created_at)
        parcel.writeString(updated_at)
        parcel.writeString(over_time)
        parcel.writeString(android_version)
        parcel.writeString(vip_level)
        parcel.writeInt(vip_id)
        // Booleans are written as ints, and the constructor treats only 1 as true.
        parcel.writeInt(if (adb_type) 1 else 0)
        parcel.writeInt(if (online_status) 1 else 0)
        parcel.writeString(device_json)
        parcel.writeString(configText)
        // writeString accepts null, so a missing designation survives the round trip.
        parcel.writeString(device_designation)
        writeNodesToParcel(parcel, nodes)
    }

    override fun describeContents(): Int = 0

    /**
     * Naming the companion CREATOR exposes it as the static field Android looks up to unparcel
     * this class.
     */
    companion object CREATOR : Parcelable.Creator<DeviceInfo> {
        private fun readNodesFromParcel(parcel: Parcel): List<Map<String, String>> {
            val size = parcel.readInt()
            // A zero or negative count yields an empty list and reads nothing more.
            if (size <= 0) return emptyList()
            val result = ArrayList<Map<String, String>>(size)
            repeat(size) {
                val mapSize = parcel.readInt()
                val map = LinkedHashMap<String, String>()
                repeat(mapSize) {
                    val key = parcel.readString().orEmpty()
                    val value = parcel.readString().orEmpty()
                    // Entries with a blank key or value are dropped, and maps left empty are
                    // skipped, so written [{a=1, b=}, {c=}] reads back as [{a=1}].
                    if (key.isNotBlank() && value.isNotBlank()) {
                        map[key] = value
                    }
                }
                if (map.isNotEmpty()) {
                    result.add(map)
                }
            }
            return result
        }

        private fun writeNodesToParcel(parcel: Parcel, nodes: List<Map<String, String>>) {
            // Writes every entry unfiltered, because filtering happens only on read.
            parcel.writeInt(nodes.size)
            nodes.forEach { node ->
                parcel.writeInt(node.size)
                node.forEach { (k, v) ->
                    parcel.writeString(k)
                    parcel.writeString(v)
                }
            }
        }

        override fun createFromParcel(parcel: Parcel): DeviceInfo {
            return DeviceInfo(parcel)
        }

        override fun newArray(size: Int): Array<DeviceInfo?> {
            return arrayOfNulls(size)
        }
    }
}
