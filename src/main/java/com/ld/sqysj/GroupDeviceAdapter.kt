/*
 * Binds each DeviceInfo in a fixed list to a row built from the item_group_device layout. Each row
 * shows the VIP tier with an optional memory and storage suffix, the name, the ID, the Android
 * version, and the time left until over_time. VipLevel entries are looked up by the device's
 * vip_id in the map given at construction. Taps on the row or on its change-group label are passed
 * back to the caller through the two lambdas.
 */
package com.ld.sqysj

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ld.sqysj.network.model.DeviceInfo
import com.ld.sqysj.network.model.VipLevel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * 分组设备列表适配器
 */
class GroupDeviceAdapter(
    private val devices: List<DeviceInfo>,
    private val vipLevelMap: Map<Int, VipLevel> = emptyMap(),
    private val onItemClick: (DeviceInfo) -> Unit,
    private val onChangeGroupClick: (DeviceInfo) -> Unit
) : RecyclerView.Adapter<GroupDeviceAdapter.ViewHolder>() {

    /**
     * Views are resolved by resource name through getIdentifier when the holder is created, so
     * each row looks them up once and every later bind reuses them.
     */
    class ViewHolder(view: android.view.View) : RecyclerView.ViewHolder(view) {
        val tvVipLevel: TextView = view.findViewById(
            view.resources.getIdentifier("tv_vip_level", "id", view.context.packageName)
        )
        val tvDeviceName: TextView = view.findViewById(
            view.resources.getIdentifier("tv_device_name", "id", view.context.packageName)
        )
        val tvDeviceId: TextView = view.findViewById(
            view.resources.getIdentifier("tv_device_id", "id", view.context.packageName)
        )
        val tvRemainingTime: TextView = view.findViewById(
            view.resources.getIdentifier("tv_remaining_time", "id", view.context.packageName)
        )
        val tvAndroidVersion: TextView = view.findViewById(
            view.resources.getIdentifier("tv_android_version", "id", view.context.packageName)
        )
        val tvChangeGroup: TextView = view.findViewById(
            view.resources.getIdentifier("tv_change_group", "id", view.context.packageName)
        )
    }

    /**
     * Inflates with attachToRoot false because the RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            parent.resources.getIdentifier("item_group_device", "layout", parent.context.packageName),
            parent,
            false
        )
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = devices[position]

        // 显示VIP等级和配置信息
        val vipLevel = vipLevelMap[device.vip_id]
        // Falls back to the device's own vip_level text when its vip_id has no entry in the map.
        val vipName = vipLevel?.vip_name ?: device.vip_level
        
        // 从device_json解析内存和存储信息
        var configInfo = ""
        try {
            // The config suffix is added only when the VIP JSON has both a non-empty memory and a
            // non-empty storage: "4G" and "64G" give " 4G + 64G". Malformed JSON is caught and
            // leaves the suffix empty.
            if (vipLevel?.device_json != null) {
                val deviceJson = JSONObject(vipLevel.device_json)
                val memory = deviceJson.optString("memory", "")
                val storage = deviceJson.optString("storage", "")
                if (memory.isNotEmpty() && storage.isNotEmpty()) {
                    configInfo = " $memory + $storage"
                }
            }
        } catch (e: Exception) {
            // 解析失败，不显示配置信息
        }
        
        holder.tvVipLevel.text = "$vipName$configInfo"

        // 设备名称
        holder.tvDeviceName.text = device.nick_name

        // 设备ID (显示device_designation)
        holder.tvDeviceId.text = "ID ${device.device_designation ?: device.phone_id}"

        // Android版本
        holder.tvAndroidVersion.text = "安卓${device.android_version}"

        // 计算剩余时间 (over_time - current_time)
        try {
            // over_time must match "yyyy-MM-dd HH:mm:ss"; any exception while parsing lands in the
            // catch below and shows 未知 in gray.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val overDate = dateFormat.parse(device.over_time)
            val nowDate = Date()
            
            // An end time at or before now shows 已过期 in red.
            if (overDate != null && overDate.after(nowDate)) {
                val diffMillis = overDate.time - nowDate.time
                // Splits the gap into whole days, leftover hours and leftover minutes: 2 days 3 h
                // 15 min ahead is 184,500,000 ms, giving 2, 3 and 15.
                val days = diffMillis / (24 * 60 * 60 * 1000)
                val hours = (diffMillis % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000)
                val minutes = (diffMillis % (60 * 60 * 1000)) / (60 * 1000)
                
                // The largest non-zero part picks the format. A day or more shows days and hours
                // in green. Under a day shows hours and minutes in orange, so 90 minutes gives
                // 1时30分. Under an hour shows minutes only in red, so anything under a minute reads
                // 0分钟.
                when {
                    days > 0 -> {
                        holder.tvRemainingTime.text = "${days}天${hours}时"
                        holder.tvRemainingTime.setTextColor(holder.itemView.resources.getColor(android.R.color.holo_green_dark))
                    }
                    hours > 0 -> {
                        holder.tvRemainingTime.text = "${hours}时${minutes}分"
                        holder.tvRemainingTime.setTextColor(holder.itemView.resources.getColor(android.R.color.holo_orange_dark))
                    }
                    else -> {
                        holder.tvRemainingTime.text = "${minutes}分钟"
                        holder.tvRemainingTime.setTextColor(holder.itemView.resources.getColor(android.R.color.holo_red_dark))
                    }
                }
            } else {
                holder.tvRemainingTime.text = "已过期"
                holder.tvRemainingTime.setTextColor(holder.itemView.resources.getColor(android.R.color.holo_red_dark))
            }
        } catch (e: Exception) {
            holder.tvRemainingTime.text = "未知"
            holder.tvRemainingTime.setTextColor(holder.itemView.resources.getColor(android.R.color.darker_gray))
        }

        // 点击事件
        holder.itemView.setOnClickListener {
            // Both listeners are set again on every bind, so a recycled holder reports the device
            // now at its position rather than the one it first showed.
            onItemClick(device)
        }

        // 更改分组
        holder.tvChangeGroup.setOnClickListener {
            onChangeGroupClick(device)
        }
    }

    /**
     * The row count follows the list passed in, which this adapter never changes.
     */
    override fun getItemCount(): Int = devices.size
}
