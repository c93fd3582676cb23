/*
 * Shows a fixed list of DeviceInfo rows in a RecyclerView. onCreateViewHolder inflates
 * item_device, and onBindViewHolder passes the row's device to ViewHolder.bind and wires the two
 * click callbacks. bind fills in the name, the ID line and the remaining time. The remaining time
 * is measured from over_time to the device clock at bind time, so it only changes when the row is
 * bound again.
 */
package com.ld.sqysj.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ld.sqysj.R
import com.ld.sqysj.network.model.DeviceInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class DeviceAdapter(
    private val devices: List<DeviceInfo>,
    private val onItemClick: (DeviceInfo) -> Unit,
    private val onChangeGroupClick: (DeviceInfo) -> Unit
) : RecyclerView.Adapter<DeviceAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_device, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = devices[position]
        holder.bind(device)

        // Listeners are set again on every bind so that a recycled holder calls back with the
        // device it now shows, not the one it held before.
        holder.itemView.setOnClickListener {
            onItemClick(device)
        }

        holder.btnChangeGroup.setOnClickListener {
            onChangeGroupClick(device)
        }
    }

    override fun getItemCount(): Int = devices.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvDeviceName: TextView = itemView.findViewById(R.id.tv_device_name)
        private val tvDeviceId: TextView = itemView.findViewById(R.id.tv_device_id)
        private val tvTimeLeft: TextView = itemView.findViewById(R.id.tv_time_left)
        val btnChangeGroup: Button = itemView.findViewById(R.id.btn_change_group)

        fun bind(device: DeviceInfo) {
            tvDeviceName.text = device.nick_name

            // 系统版本信息
            val systemInfo = extractSystemInfo(device.phone_identify)
            tvDeviceId.text = "ID ${device.phone_id} $systemInfo"

            // 计算剩余时间
            val timeLeft = calculateTimeLeft(device.over_time)
            tvTimeLeft.text = "剩余时长 $timeLeft"
        }

        private fun extractSystemInfo(phoneIdentify: String): String {
            // 暂时返回默认值
            return "安卓7.1"
        }

        /**
         * Parses over_time as yyyy-MM-dd HH:mm:ss and splits the gap to now into whole hours and
         * leftover minutes; for example, 2h35m ahead gives 2 hours and 155-120=35 minutes, shown
         * as 2时35分, while a past time gives 已过期 and any parse exception gives 计算错误.
         */
        private fun calculateTimeLeft(overTimeStr: String): String {
            return try {
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val overTime = sdf.parse(overTimeStr) ?: return "0小时0分"
                val now = Date()

                if (overTime.before(now)) {
                    return "已过期"
                }

                val diff = overTime.time - now.time
                val hours = TimeUnit.MILLISECONDS.toHours(diff)
                val minutes = TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(hours)

                "${hours}时${minutes}分"
            } catch (e: Exception) {
                "计算错误"
            }
        }
    }
}
