/*
 * A RecyclerView adapter that shows one row per ActivationCodeActivity.ActivationProgress item, in
 * list order. Each row shows the code, a device label and a Chinese status with a matching color.
 * The row layout and its view IDs are looked up by resource name at runtime instead of through R
 * constants.
 */
package com.ld.sqysj

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ActivationProgressAdapter(
    private val items: List<ActivationCodeActivity.ActivationProgress>
) : RecyclerView.Adapter<ActivationProgressAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // getIdentifier returns 0 when no layout has this name, and inflating id 0 throws
        // Resources.NotFoundException.
        val view = LayoutInflater.from(parent.context)
            .inflate(parent.resources.getIdentifier("item_activation_progress", "layout", parent.context.packageName), parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.tvCode.text = item.code
        
        // 设备编码逻辑：如果有deviceInfo显示设备名称，否则显示"新设备"
        if (item.deviceInfo != null) {
            holder.tvDeviceCode.text = item.deviceInfo?.device_designation
            holder.tvDeviceCode.setTextColor(Color.parseColor("#666666"))
        } else {
            holder.tvDeviceCode.text = "新设备"
            holder.tvDeviceCode.setTextColor(Color.parseColor("#999999"))
        }
        
        // 状态映射逻辑 - 将英文错误转换为中文
        val statusText = when {
            item.status.isEmpty() -> "等待中"
            item.status.equals("success", ignoreCase = true) -> "成功"
            item.status.contains("not found", ignoreCase = true) -> "激活码错误"
            item.status.contains("is used", ignoreCase = true) -> "已使用"
            item.status.contains("激活码已经被使用", ignoreCase = true) -> "已使用"
            item.status.contains("record not found", ignoreCase = true) -> "激活码错误"
            item.status.contains("activateCode is not found", ignoreCase = true) -> "激活码错误"
            item.status.contains("activateCode is used", ignoreCase = true) -> "已使用"
            else -> item.status
        }
        
        holder.tvStatus.text = statusText
        
        // 根据状态设置不同颜色
        holder.tvStatus.setTextColor(when (statusText) {
            "成功" -> Color.parseColor("#4CAF50")
            "等待中" -> Color.parseColor("#FF9800")
            else -> Color.parseColor("#F44336")
        })
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The three IDs are resolved by name once per holder, not on every bind.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCode: TextView = view.findViewById(view.resources.getIdentifier("tv_activation_code", "id", view.context.packageName))
        val tvDeviceCode: TextView = view.findViewById(view.resources.getIdentifier("tv_device_code", "id", view.context.packageName))
        val tvStatus: TextView = view.findViewById(view.resources.getIdentifier("tv_status", "id", view.context.packageName))
    }
}
