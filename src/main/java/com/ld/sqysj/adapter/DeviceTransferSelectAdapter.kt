/*
 * Shows a checkable list of devices for choosing which ones to transfer, keeping the choices in a
 * set of phone_id values owned by the adapter. Each row shows the nickname, a summary line built
 * from the VIP level (with memory and storage parsed from its device_json), the remaining time
 * coloured by urgency, and the online state. Tapping the row, its info area or the checkbox
 * updates the set and then reports the device and its new state through onDeviceSelected. Because
 * bind reads the checkbox state from the set, selections survive holder recycling.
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
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

class DeviceTransferSelectAdapter(
    private val deviceList: List<DeviceInfo>,
    private val vipLevelMap: Map<Int, VipLevel> = emptyMap(),
    private val onDeviceSelected: (DeviceInfo, Boolean) -> Unit
) : RecyclerView.Adapter<DeviceTransferSelectAdapter.DeviceViewHolder>() {

    /**
     * The set is keyed by phone_id, so two devices that share a phone_id also share one selection
     * state.
     */
    private val selectedDevices = mutableSetOf<Int>() // 使用设备ID来跟踪选中状态

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_device_transfer_select, parent, false)
        return DeviceViewHolder(view)
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val device = deviceList[position]
        holder.bind(device)
    }

    override fun getItemCount(): Int = deviceList.size

    inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)
        private val tvDeviceName: TextView = itemView.findViewById(R.id.tv_device_name)
        private val tvDeviceInfo: TextView = itemView.findViewById(R.id.tv_device_info)
        private val tvRemainingTime: TextView = itemView.findViewById(R.id.tv_remaining_time)
        private val tvStatus: TextView = itemView.findViewById(R.id.tv_status)
        private val deviceInfoContainer: View = itemView.findViewById(R.id.device_info_container)

        fun bind(device: DeviceInfo) {
            // 设置设备名称
            tvDeviceName.text = device.nick_name
            
            // 设置设备信息
            val deviceDesignation = device.device_designation ?: device.phone_id.toString()
            val vipLevel = vipLevelMap[device.vip_id]
            val vipName = vipLevel?.vip_name ?: device.vip_level
            
            // 获取配置信息
            var configInfo = ""
            // Config text is added only when the level exists, its device_json parses, and both
            // memory and storage are non-empty. For example, {"memory":"4G","storage":"64G"}
            // yields " 4G + 64G". Any parse error leaves the text empty.
            if (vipLevel != null) {
                try {
                    val deviceJson = vipLevel.device_json
                    if (deviceJson != null) {
                        val jsonObject = JSONObject(deviceJson)
                        val memory = jsonObject.optString("memory", "")
                        val storage = jsonObject.optString("storage", "")
                        if (memory.isNotEmpty() && storage.isNotEmpty()) {
                            configInfo = " ${memory} + ${storage}"
                        }
                    }
                } catch (e: Exception) {
                    // 解析失败，忽略配置信息
                }
            }
            
            tvDeviceInfo.text = "$vipName$configInfo | 安卓${device.android_version} | $deviceDesignation"
            
            // 设置剩余时间
            val remainingTimeInfo = calculateRemainingTime(device.over_time)
            tvRemainingTime.text = remainingTimeInfo.text
            // The colour is chosen from the numbers returned by calculateRemainingTime. Seven or
            // more days is green. From 24 hours up to under 7 days is orange, since one or more
            // days already means at least 24 total hours. From 1 to 23 hours is red. Expired,
            // under an hour, or unparsable is grey.
            tvRemainingTime.setTextColor(when {
                remainingTimeInfo.days >= 7 -> 0xFF4CAF50.toInt() // 绿色
                remainingTimeInfo.days >= 3 || remainingTimeInfo.totalHours >= 24 -> 0xFFFF9800.toInt() // 橙色
                remainingTimeInfo.totalHours > 0 -> 0xFFF44336.toInt() // 红色
                else -> 0xFF757575.toInt() // 灰色
            })
            
            // 设置在线状态
            tvStatus.text = if (device.online_status) "在线" else "离线"
            tvStatus.setTextColor(if (device.online_status) 0xFF4CAF50.toInt() else 0xFFF44336.toInt())
            
            // 设置选中状态
            checkBox.isChecked = selectedDevices.contains(device.phone_id)
            
            // 设置点击事件
            deviceInfoContainer.setOnClickListener {
                toggleSelection(device)
            }
            
            itemView.setOnClickListener {
                toggleSelection(device)
            }
            
            // A checkbox click has already flipped isChecked by the time this listener runs, so
            // the new state is read directly.
            checkBox.setOnClickListener {
                updateSelection(device, checkBox.isChecked)
            }
        }
        
        /**
         * Setting isChecked in code does not fire the checkbox's click listener, so the set and
         * the callback are updated exactly once here.
         */
        private fun toggleSelection(device: DeviceInfo) {
            val isSelected = !checkBox.isChecked
            checkBox.isChecked = isSelected
            updateSelection(device, isSelected)
        }
        
        private fun updateSelection(device: DeviceInfo, isSelected: Boolean) {
            if (isSelected) {
                selectedDevices.add(device.phone_id)
            } else {
                selectedDevices.remove(device.phone_id)
            }
            // The callback fires on every tap, even if the set already held that state.
            onDeviceSelected(device, isSelected)
        }
        
        /**
         * ISO-style strings have 'T' replaced by a space and anything from '+' or 'Z' onward
         * removed. The parse reads from the start of the string, so trailing text after the
         * seconds field does not stop it.
         */
        private fun calculateRemainingTime(overTime: String): RemainingTimeInfo {
            return try {
                // 处理可能的ISO格式日期
                val cleanOverTime = if (overTime.contains("T")) {
                    // 处理ISO格式: 将T替换为空格并去掉时区部分
                    overTime.replace("T", " ").substringBefore("+").substringBefore("Z")
                } else {
                    overTime
                }
                
                // 解析结束时间
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                // A null parse result becomes 0L, which makes remainingMs negative and reports the
                // device as expired.
                val endTime = simpleDateFormat.parse(cleanOverTime)?.time ?: 0L
                val currentTime = System.currentTimeMillis()
                
                // 计算剩余时间（毫秒）
                val remainingMs = endTime - currentTime
                
                if (remainingMs <= 0) {
                    return RemainingTimeInfo("已到期", 0, 0)
                }
                
                // 转换为剩余时间
                val remainingHours = (remainingMs / (1000 * 60 * 60)).toInt()
                val remainingDays = remainingHours / 24
                val hours = remainingHours % 24
                
                val text = when {
                    remainingDays >= 1 -> {
                        if (hours > 0) {
                            "剩余 ${remainingDays}天${hours}小时"
                        } else {
                            "剩余 ${remainingDays}天"
                        }
                    }
                    // Under one full hour truncates to 0 hours, so the text reads "即将到期" and the
                    // colour stays grey.
                    remainingHours > 0 -> {
                        "剩余 ${remainingHours}小时"
                    }
                    else -> {
                        "即将到期"
                    }
                }
                
                // The third value is the total hours, not the remainder after whole days. The
                // colour thresholds in bind rely on that.
                RemainingTimeInfo(text, remainingDays, remainingHours)
            } catch (e: Exception) {
                // Any exception gives zero days and zero hours, so the row shows "解析失败" in grey.
                RemainingTimeInfo("解析失败", 0, 0)
            }
        }
    }
}
