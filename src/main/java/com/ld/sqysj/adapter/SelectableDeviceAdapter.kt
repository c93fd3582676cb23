/*
 * Shows devices with a checkbox, name, id and time left until expiry, and tracks picks as a set of
 * phone_id values owned by the adapter. Each per-row checkbox change updates that set and reports
 * the device with its new state. selectAll and deselectAll change the set in bulk and rebind
 * without reporting. getSelectedDevices maps the chosen ids back to each device's raw expiry
 * string.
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * 可多选的设备列表适配器
 *
 * 设计说明：
 * - 支持多选模式
 * - 显示设备名称、ID、剩余时长
 * - 选中状态变化时触发回调
 */
class SelectableDeviceAdapter(
    private val devices: List<DeviceInfo>,

    // 设备选中状态变化回调
    // 参数：device - 状态变化的设备
    //       isSelected - 是否被选中
    private val onItemCheckedChange: (DeviceInfo, Boolean) -> Unit
) : RecyclerView.Adapter<SelectableDeviceAdapter.ViewHolder>() {

    // 选中的设备ID集合
    private val selectedDevices = mutableSetOf<Int>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_selectable_device, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = devices[position]
        // 复用的 ViewHolder 上仍挂着上一个设备的监听器，绑定前先移除
        holder.checkbox.setOnCheckedChangeListener(null)
        // Bind runs while no listener is attached, so restoring the saved state does not report a
        // change.
        holder.bind(device, selectedDevices.contains(device.phone_id))

        holder.itemView.setOnClickListener {
            // Flipping the box triggers the listener below, so a row tap and a checkbox tap go
            // through the same path.
            holder.checkbox.isChecked = !holder.checkbox.isChecked
        }

        holder.checkbox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                selectedDevices.add(device.phone_id)
            } else {
                selectedDevices.remove(device.phone_id)
            }
            onItemCheckedChange(device, isChecked)
        }
    }

    override fun getItemCount() = devices.size

    /**
     * 获取所有选中设备的ID和原始过期时间
     */
    fun getSelectedDevices(): Map<Int, String> {
        // The result follows the order of the devices list; if two devices share a phone_id,
        // associate keeps the later one's over_time.
        return devices.filter { selectedDevices.contains(it.phone_id) }
            .associate { it.phone_id to it.over_time }
    }

    /**
     * 获取已选中设备数量
     */
    fun getSelectedCount(): Int = selectedDevices.size

    /**
     * 全选所有设备
     */
    fun selectAll() {
        devices.forEach { selectedDevices.add(it.phone_id) }
        // Rebinding sets checkbox states with listeners detached, so onItemCheckedChange does not
        // fire for bulk changes.
        notifyDataSetChanged()
    }

    /**
     * 取消全选
     */
    fun deselectAll() {
        selectedDevices.clear()
        notifyDataSetChanged()
    }

    /**
     * ViewHolder 类
     * 显示单个设备的信息，包括复选框、设备名、ID和剩余时长
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkbox: CheckBox = itemView.findViewById(R.id.checkbox)
        private val tvDeviceName: TextView = itemView.findViewById(R.id.tv_device_name)
        private val tvDeviceId: TextView = itemView.findViewById(R.id.tv_device_id)
        private val tvTimeLeft: TextView = itemView.findViewById(R.id.tv_time_left)

        fun bind(device: DeviceInfo, isSelected: Boolean) {
            checkbox.isChecked = isSelected
            tvDeviceName.text = device.nick_name
            tvDeviceId.text = "ID ${device.phone_id}"

            // 计算并显示剩余时长
            val timeLeft = calculateTimeLeft(device.over_time)
            tvTimeLeft.text = "剩余时长 $timeLeft"
        }

        /**
         * 计算剩余时长
         * 计算过期时间与当前时间的差值
         *
         * @param overTimeStr 设备过期时间字符串，格式: yyyy-MM-dd HH:mm:ss
         * @return 格式化的剩余时长字符串，如 "12时30分"
         */
        private fun calculateTimeLeft(overTimeStr: String): String {
            return try {
                val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                // A string that does not match the pattern throws and yields "计算错误"; only a null
                // parse result gives the zero text.
                val overTime = formatter.parse(overTimeStr) ?: return "0小时0分"
                val now = Date()

                // An expiry time before now shows as expired instead of a negative duration.
                if (overTime.before(now)) {
                    return "已过期"
                }

                val diffMs = overTime.time - now.time
                val hours = TimeUnit.MILLISECONDS.toHours(diffMs)
                // Hours are not split into days. For a diffMs of 45,000,000, hours is 12 and
                // minutes is 750 minus 720, giving "12时30分", while 50 hours left shows "50时0分".
                // Both values truncate toward zero.
                val minutes = TimeUnit.MILLISECONDS.toMinutes(diffMs) - TimeUnit.HOURS.toMinutes(hours)

                "${hours}时${minutes}分"
            } catch (e: Exception) {
                "计算错误"
            }
        }
    }
}
