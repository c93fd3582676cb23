/*
 * Renders a device list in which each row shows a name, a configuration line built from an
 * optional VIP level lookup, and an online status, and lets the user pick several devices. Picks
 * live in one set owned by the adapter. Row and checkbox clicks both toggle membership and then
 * fire a no-argument callback, so callers read the current picks through getSelectedDevices.
 * Checkbox state is rebuilt from that set on every bind, since holders are reused across
 * positions.
 */
package com.ld.sqysj.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ld.sqysj.R
import com.ld.sqysj.network.model.DeviceInfo
import com.ld.sqysj.network.model.VipLevel
import org.json.JSONObject

/**
 * 文件推送设备选择适配器
 * 支持多选
 */
class FilePushSelectAdapter(
    private val devices: List<DeviceInfo>,
    private val vipLevelMap: Map<Int, VipLevel> = emptyMap(),
    private val onSelectionChanged: () -> Unit
) : RecyclerView.Adapter<FilePushSelectAdapter.DeviceViewHolder>() {

    /**
     * Membership follows DeviceInfo equality, and because the set lives in the adapter rather than
     * the views, picks persist while scrolling.
     */
    private val selectedDevices = mutableSetOf<DeviceInfo>()

    /**
     * toSet returns a new set, so callers cannot change the selection through the result.
     */
    fun getSelectedDevices(): Set<DeviceInfo> = selectedDevices.toSet()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_batch_restart_device, parent, false)
        return DeviceViewHolder(view)
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        holder.bind(devices[position])
    }

    override fun getItemCount(): Int = devices.size

    inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cbDevice: CheckBox = itemView.findViewById(R.id.checkbox)
        private val tvDeviceName: TextView = itemView.findViewById(R.id.tv_device_name)
        private val tvDeviceConfig: TextView = itemView.findViewById(R.id.tv_device_info)
        private val tvDeviceStatus: TextView = itemView.findViewById(R.id.tv_status)

        fun bind(device: DeviceInfo) {
            // 设置设备名称
            tvDeviceName.text = device.nick_name.ifEmpty { "我的设备" }

            // 设置设备配置文本: "VIP17 12G + 64G | 安卓12 | 设备备注"
            // 如果从 vipLevelMap 获取到 VIP 等级，使用其信息
            val vipLevel = vipLevelMap[device.vip_id]
            // Falls back to the device's own level text when vip_id has no entry in the map, as
            // always happens with the default empty map.
            val vipName = vipLevel?.vip_name ?: device.vip_level

            // 从 device_json 中提取内存和存储
            var memStorageStr = ""
            // Memory and storage appear only when both are non-empty; with memory "12G" and
            // storage "64G" the line becomes "VIP17 12G + 64G | 安卓12 | note". Malformed JSON is
            // swallowed, leaving the line without that part.
            if (vipLevel != null) {
                try {
                    val deviceJson = vipLevel.device_json
                    if (deviceJson != null) {
                        val obj = JSONObject(deviceJson)
                        val mem = obj.optString("memory", "")
                        val storage = obj.optString("storage", "")
                        if (mem.isNotEmpty() && storage.isNotEmpty()) {
                            memStorageStr = " $mem + $storage"
                        }
                    }
                } catch (e: Exception) {
                    // 忽略解析错误
                }
            }

            val androidVer = device.android_version
            // With no designation, the phone_id is shown in its place.
            val deviceNote = device.device_designation ?: device.phone_id.toString()

            tvDeviceConfig.text = "${vipName}${memStorageStr} | 安卓${androidVer} | $deviceNote"

            // 设置在线状态
            tvDeviceStatus.text = if (device.online_status) "在线" else "离线"
            tvDeviceStatus.setTextColor(
                itemView.context.resources.getColor(
                    if (device.online_status) android.R.color.holo_green_dark else android.R.color.darker_gray,
                    null
                )
            )

            // 设置选中状态
            cbDevice.isChecked = selectedDevices.contains(device)

            // 点击事件
            itemView.setOnClickListener {
                toggleSelection(device)
            }
            // A checkbox tap flips the box on its own first, and toggleSelection then sets it from
            // set membership, so box and set stay matched.
            cbDevice.setOnClickListener {
                toggleSelection(device)
            }
        }

        private fun toggleSelection(device: DeviceInfo) {
            if (selectedDevices.contains(device)) {
                selectedDevices.remove(device)
                cbDevice.isChecked = false
            } else {
                selectedDevices.add(device)
                cbDevice.isChecked = true
            }
            onSelectionChanged()
        }
    }
}
