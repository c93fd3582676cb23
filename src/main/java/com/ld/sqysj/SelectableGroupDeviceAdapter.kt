/*
 * Binds a list of devices to selectable rows, each showing a plan name with an optional memory and
 * storage spec, a remaining-time countdown colored by urgency, and a checkbox. Checked devices are
 * kept in the adapter's own selectedDevices set. The checkbox listener is the only place that adds
 * or removes them, and a tap on the whole row reaches it by toggling the checkbox. Callers read
 * the result through getSelectedCount and getSelectedDevices, and reset it with clearSelections,
 * which rebinds every row.
 */
package com.ld.sqysj

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ld.sqysj.network.model.DeviceInfo
import com.ld.sqysj.network.model.VipLevel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * devices is indexed by adapter position and vipLevelMap is keyed by vip_id. onItemCheckedChange
 * runs after the selection set has already been updated, so a caller that reads getSelectedCount
 * inside it sees the new count.
 */
class SelectableGroupDeviceAdapter(
    private val devices: List<DeviceInfo>,
    private val vipLevelMap: Map<Int, VipLevel> = emptyMap(),
    private val onItemCheckedChange: (DeviceInfo, Boolean) -> Unit
) : RecyclerView.Adapter<SelectableGroupDeviceAdapter.ViewHolder>() {

    /**
     * Selection is kept here rather than in the checkboxes, so it survives view recycling.
     * mutableSetOf keeps insertion order, so getSelectedDevices iterates devices in the order they
     * were checked.
     */
    private val selectedDevices = mutableSetOf<DeviceInfo>()

    /**
     * View ids are resolved by resource name through getIdentifier each time a holder is created,
     * so the inflated layout must define every one of these names.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cbSelect: CheckBox = view.findViewById(
            view.resources.getIdentifier("cb_select", "id", view.context.packageName)
        )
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
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The layout is also looked up by name. attachToRoot false lets RecyclerView add the view
        // itself while parent still supplies the layout params.
        val layoutId = parent.resources.getIdentifier(
            "item_selectable_group_device", "layout", parent.context.packageName)
        val view = LayoutInflater.from(parent.context).inflate(
            layoutId, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = devices[position]

        // 获取VIP等级和套餐详情
        val vipLevel = vipLevelMap[device.vip_id]
        // Falls back to the device's own vip_level text when vip_id has no entry in the map or
        // that entry's vip_name is null.
        val vipDisplayName = vipLevel?.vip_name ?: device.vip_level

        // 尝试从VipLevel中获取内存和存储信息
        var deviceSpec = ""
        // The suffix is added only when both memory and storage are non-empty: memory "a" and
        // storage "b" give " a + b". Malformed JSON is swallowed and leaves the suffix empty.
        if (vipLevel != null) {
            try {
                val deviceJson = vipLevel.device_json
                if (deviceJson != null) {
                    val jsonObj = JSONObject(deviceJson)
                    val memoryStr = jsonObj.optString("memory", "")
                    val storageStr = jsonObj.optString("storage", "")
                    if (memoryStr.isNotEmpty() && storageStr.isNotEmpty()) {
                        deviceSpec = " $memoryStr + $storageStr"
                    }
                }
            } catch (e: Exception) {
                // 如果解析失败，使用原始格式
            }
        }

        holder.tvVipLevel.text = "$vipDisplayName$deviceSpec"
        holder.tvDeviceName.text = device.nick_name
        // Shows device_designation when it is non-null and phone_id otherwise.
        holder.tvDeviceId.text = "ID ${device.device_designation ?: device.phone_id}"
        holder.tvAndroidVersion.text = "安卓${device.android_version}"

        // 计算剩余时间并显示（精确到分钟）
        try {
            // over_time must match this pattern. A parse failure falls into the catch below and
            // shows "未知" in gray.
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val expireDate = format.parse(device.over_time)
            val nowDate = Date()

            // An expiry equal to or earlier than the current moment takes the expired branch.
            if (expireDate != null && expireDate.after(nowDate)) {
                val diffInMillis = expireDate.time - nowDate.time
                // Worked example: a difference of 90,061,000 ms gives days 1, hours 1 and minutes
                // 1, shown as "1天1时" in green. A difference of 3,000,000 ms gives days 0, hours 0
                // and minutes 50, shown as "50分钟" in red. Leftover seconds are dropped by integer
                // division.
                val days = diffInMillis / (24 * 60 * 60 * 1000)
                val hours = (diffInMillis % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000)
                // Taking the remainder modulo one hour rather than one day keeps minutes in 0..59
                // whatever the day count.
                val minutes = (diffInMillis % (60 * 60 * 1000)) / (60 * 1000)

                val displayTime = when {
                    days > 0 -> {
                        "${days}天${hours}时"
                    }
                    hours > 0 -> {
                        "${hours}时${minutes}分"
                    }
                    else -> {
                        "${minutes}分钟"
                    }
                }

                holder.tvRemainingTime.text = displayTime

                // 根据剩余时间设置颜色
                when {
                    days > 0 -> {
                        // 至少1天，绿色
                        holder.tvRemainingTime.setTextColor(holder.itemView.resources.getColor(android.R.color.holo_green_dark))
                    }
                    hours > 0 -> {
                        // 少于1天但至少1小时，橙色
                        holder.tvRemainingTime.setTextColor(holder.itemView.resources.getColor(android.R.color.holo_orange_dark))
                    }
                    else -> {
                        // 少于1小时，红色
                        holder.tvRemainingTime.setTextColor(holder.itemView.resources.getColor(android.R.color.holo_red_dark))
                    }
                }
            } else {
                // 已过期
                holder.tvRemainingTime.text = "已过期"
                holder.tvRemainingTime.setTextColor(holder.itemView.resources.getColor(android.R.color.holo_red_dark))
            }
        } catch (e: Exception) {
            // 日期解析错误
            holder.tvRemainingTime.text = "未知"
            holder.tvRemainingTime.setTextColor(holder.itemView.resources.getColor(android.R.color.darker_gray))
        }

        // 复用的ViewHolder先解除旧监听器，避免设置选中状态时触发上一个设备的回调
        holder.cbSelect.setOnCheckedChangeListener(null)

        // 设置选中状态
        holder.cbSelect.isChecked = selectedDevices.contains(device)

        // 设置复选框点击监听器
        holder.cbSelect.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                selectedDevices.add(device)
            } else {
                selectedDevices.remove(device)
            }
            onItemCheckedChange(device, isChecked)
        }

        // 设置整个item的点击监听器
        holder.itemView.setOnClickListener {
            // The row tap toggles the checkbox instead of editing the set directly, so the tap
            // goes through the checkbox listener and the set and callback update once.
            holder.cbSelect.isChecked = !holder.cbSelect.isChecked
        }
    }

    override fun getItemCount(): Int = devices.size

    fun getSelectedCount(): Int = selectedDevices.size

    /**
     * Keys are phone_id and values are over_time. If two selected devices share a phone_id,
     * associate keeps the over_time of the one iterated last.
     */
    fun getSelectedDevices(): Map<Int, String> {
        return selectedDevices.associate { it.phone_id to it.over_time }
    }

    /**
     * Rebinding resets each visible checkbox. Because onBindViewHolder detaches the listener
     * before setting isChecked, onItemCheckedChange is not called for the cleared devices.
     */
    fun clearSelections() {
        selectedDevices.clear()
        notifyDataSetChanged()
    }
}
