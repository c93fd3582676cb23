/*
 * A RecyclerView adapter that shows one row per ConsumptionRecord: its id, a new-or-renewal tag,
 * the creation time, an activation code, device text and purchased duration. Each displayed value
 * is picked from several optional record fields by a fixed order of fallbacks. Tag drawables and
 * colors are resolved through the passed-in context, while view IDs, layouts and drawable names
 * are looked up by name at runtime.
 */
package com.ld.sqysj

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ld.sqysj.network.model.ConsumptionRecord

class ActivationRecordAdapter(
    private val context: Context,
    private val records: List<ConsumptionRecord>
) : RecyclerView.Adapter<ActivationRecordAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each of the six view IDs is resolved once when the holder is created.
         */
        val tvId: TextView = view.findViewById(view.resources.getIdentifier("tv_record_id", "id", view.context.packageName))
        val tvType: TextView = view.findViewById(view.resources.getIdentifier("tv_record_type", "id", view.context.packageName))
        val tvTime: TextView = view.findViewById(view.resources.getIdentifier("tv_record_time", "id", view.context.packageName))
        val tvCode: TextView = view.findViewById(view.resources.getIdentifier("tv_activation_code", "id", view.context.packageName))
        val tvDeviceId: TextView = view.findViewById(view.resources.getIdentifier("tv_device_id", "id", view.context.packageName))
        val tvDuration: TextView = view.findViewById(view.resources.getIdentifier("tv_duration", "id", view.context.packageName))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(parent.resources.getIdentifier("item_activation_record", "layout", parent.context.packageName), parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = records.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val record = records[position]
        
        // 设置记录ID
        holder.tvId.text = "#${record.id}"
        
        // 根据payWay和isRenew确定类型：新增 或 续费
        val isRenewRecord = record.payWay == "activateRenewPay" || record.isRenew == 1
        val typeText = if (isRenewRecord) "续费" else "新增"
        holder.tvType.text = typeText
        
        // Debug log
        Log.d("ActivationRecordAdapter", "记录#${record.id}: payWay=${record.payWay}, isRenew=${record.isRenew}, 显示类型=${typeText}")
        
        // 设置类型标签颜色和背景
        val renewBg = holder.itemView.resources.getIdentifier("bg_tag_renew", "drawable", holder.itemView.context.packageName)
        val newBg = holder.itemView.resources.getIdentifier("bg_tag_new", "drawable", holder.itemView.context.packageName)
        holder.tvType.background = ContextCompat.getDrawable(context, if (isRenewRecord) renewBg else newBg)
        // The text is white for both tag types, so only the background tells them apart.
        holder.tvType.setTextColor(ContextCompat.getColor(context, android.R.color.white))
        
        // 设置创建时间
        holder.tvTime.text = record.createTime
        
        // 设置激活码显示 - 优先使用顶层uuid字段
        val activationCode = record.uuid 
            ?: record.activateCodes?.firstOrNull()?.uuid
            ?: "无激活码信息"
        holder.tvCode.text = activationCode
        
        // 设置设备名称显示 - 优先使用deviceDesignations字段
        val deviceDisplay = when {
            !record.deviceDesignations.isNullOrEmpty() -> {
                record.deviceDesignations.joinToString(", ")
            }
            !record.devices.isNullOrEmpty() -> {
                val device = record.devices.firstOrNull()
                device?.deviceDesignation ?: "设备ID: ${device?.id}"
            }
            record.deviceDesignation != null -> record.deviceDesignation
            else -> {
                "无设备信息"
            }
        }
        holder.tvDeviceId.text = deviceDisplay
        
        // 设置时间信息显示 - 根据timeType显示天数或小时数
        val timeDisplay = when {
            record.timeType == 0 -> "${record.buyDay}小时"
            record.timeType == 1 -> "${record.buyDay}天"
            else -> "${record.buyDay}天"
        }
        holder.tvDuration.text = timeDisplay
    }
}
