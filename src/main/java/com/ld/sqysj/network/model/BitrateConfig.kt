/*
 * A quality preset. Gson fills it from the server, and it is passed between screens as a
 * Parcelable, written and read field by field in one fixed order.
 */
package com.ld.sqysj.network.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 码率配置（画质档位），随投屏页面一起传递
 */
data class BitrateConfig(
    val id: Int = 0,
    val name: String = "",
    val maxSize: Int = 0,
    val videoBitRate: Int = 0,
    val audioBitRate: Int = 0,
    val fps: Int = 0
) : Parcelable {
    // Reads in the order writeToParcel writes.
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // This write order must match the reads in the Parcel constructor; swapping any two fields
        // would shift every value after them.
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeInt(maxSize)
        parcel.writeInt(videoBitRate)
        parcel.writeInt(audioBitRate)
        parcel.writeInt(fps)
    }

    override fun describeContents(): Int = 0

    /**
     * The companion is named CREATOR, the static field Android looks up to rebuild the object from
     * a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<BitrateConfig> {
        override fun createFromParcel(parcel: Parcel): BitrateConfig = BitrateConfig(parcel)

        override fun newArray(size: Int): Array<BitrateConfig?> = arrayOfNulls(size)
    }
}
