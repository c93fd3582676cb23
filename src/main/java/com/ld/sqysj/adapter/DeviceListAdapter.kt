/*
 * Binds each DeviceInfo in a fixed list to one row showing a coloured VIP label, the nickname and
 * the time left until over_time. It also forwards clicks on the row, the settings button and the
 * renew button to three caller callbacks, each given that row's device. The VIP name comes from
 * vipLevelMap, keyed by vip_id, and falls back to the device's own vip_level when there is no
 * entry.
 */
package com.ld.sqysj.adapter

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ld.sqysj.R
import com.ld.sqysj.network.model.DeviceInfo
import com.ld.sqysj.network.model.VipLevel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DeviceListAdapter(
    private val devices: List<DeviceInfo>,
    private val vipLevelMap: Map<Int, VipLevel> = emptyMap(), // VIP等级映射
    private val onItemClick: (DeviceInfo) -> Unit,
    private val onSettingsClick: (DeviceInfo) -> Unit,
    private val onRenewClick: (DeviceInfo) -> Unit
) : RecyclerView.Adapter<DeviceListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvDeviceName: TextView = view.findViewById(R.id.tv_device_name)
        val tvRemainingTime: TextView = view.findViewById(R.id.tv_remaining_time)
        val btnSettings: Button = view.findViewById(R.id.btn_settings)
        val btnRenew: Button = view.findViewById(R.id.btn_renew)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_device_list, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = devices[position]

        // 设置设备名称和VIP等级
        // 使用VIP等级映射获取VIP名称，正确处理null值
        val vipLevel = vipLevelMap[device.vip_id]
        // The map entry's vip_name wins, so a device whose vip_id is missing from the map
        // (including when the default empty map is used) shows its raw vip_level instead.
        val vipName = vipLevel?.vip_name ?: device.vip_level
        // 着色部分：VIP名称和安卓版本
        val vipPart = "$vipName ${device.android_version}"
        val text = "$vipPart ${device.nick_name}"

        val spannableString = SpannableString(text)
        // 确保VIP名称已经trim并转换为小写
        val normalizedVipName = vipName.trim().lowercase(Locale.getDefault())
        val vipColor = when {
            normalizedVipName.startsWith("gvip") -> Color.parseColor("#D4E6F1") // 星光蓝 - GVIP
            normalizedVipName.startsWith("kvip") -> Color.parseColor("#FFE6A3") // 金色 - KVIP
            normalizedVipName.startsWith("svip") -> ContextCompat.getColor(holder.itemView.context, android.R.color.holo_purple) // 紫色 - SVIP
            normalizedVipName.startsWith("vip") -> Color.parseColor("#A8E6CF") // 苹果绿 - VIP
            else -> ContextCompat.getColor(holder.itemView.context, android.R.color.holo_blue_light) // 蓝色
        }
        // Only the VIP name and Android version are coloured, and the nickname keeps the default
        // colour. For example, vipName "SVIP" and version "12" give vipPart "SVIP 12", so
        // characters 0 to 6 are coloured.
        spannableString.setSpan(ForegroundColorSpan(vipColor), 0, vipPart.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        holder.tvDeviceName.text = spannableString

        // 设置剩余时间
        try {
            // Only strings in this exact pattern parse. A ParseException (or any other failure)
            // falls through to the catch block and shows "时间未知".
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val overDate = simpleDateFormat.parse(device.over_time)
            val currentDate = Date()

            // An end time equal to or earlier than now counts as expired.
            if (overDate != null && overDate.after(currentDate)) {
                val diffMs = overDate.time - currentDate.time
                // diffMs is a Long, so these divisions do not overflow. For example, 95,400,000 ms
                // gives days 1, hours 2 and minutes 30, which displays as "剩余1天2小时". Minutes are
                // shown only when less than an hour remains.
                val days = diffMs / (24 * 60 * 60 * 1000)
                val hours = (diffMs % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000)
                val minutes = (diffMs % (60 * 60 * 1000)) / (60 * 1000)

                holder.tvRemainingTime.text = when {
                    days > 0 -> "剩余${days}天${hours}小时"
                    hours > 0 -> "剩余${hours}小时"
                    else -> "剩余${minutes}分钟"
                }
            } else {
                holder.tvRemainingTime.text = "已过期"
            }
        } catch (e: Exception) {
            holder.tvRemainingTime.text = "时间未知"
        }

        // 点击事件
        holder.itemView.setOnClickListener {
            onItemClick(device)
        }

        holder.btnSettings.setOnClickListener {
            onSettingsClick(device)
        }

        holder.btnRenew.setOnClickListener {
            onRenewClick(device)
        }
    }

    override fun getItemCount(): Int = devices.size
}
