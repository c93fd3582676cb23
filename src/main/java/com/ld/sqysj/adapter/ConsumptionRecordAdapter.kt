/*
 * Shows a list of consumption and order records in a RecyclerView, one card per record.
 * onCreateViewHolder inflates a row layout found by name, ViewHolder looks up its child views
 * once, and onBindViewHolder fills them by choosing a branch on the record's payWay. The card's
 * status badge comes from setOrderStatus. A hidden details panel (device code and order number)
 * opens and closes through toggleDetails, and every bind resets it to collapsed. The adapter only
 * reads the records list and the optional VIP level list; it keeps no per-row state of its own.
 */
package com.ld.sqysj.adapter

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ld.sqysj.network.model.ConsumptionRecord
import com.ld.sqysj.network.model.VipLevel
import org.json.JSONObject

/**
 * vipLevels is used only for Alipay/WeChat purchase rows; with the default empty list those rows
 * fall back to "VIP<n>" with no memory/storage suffix.
 */
class ConsumptionRecordAdapter(
    private val records: List<ConsumptionRecord>,
    private val vipLevels: List<VipLevel> = emptyList()
) :
    RecyclerView.Adapter<ConsumptionRecordAdapter.ViewHolder>() {

    // 常见颜色定义
    private val COLOR_PRIMARY = "#529cff"      // 蓝色（主色调）
    /**
     * Used as the duration colour for activation-code rows; the other branches use their own
     * inline colours.
     */
    private val COLOR_ACCENT = "#FF5722"       // 深橙色（强调/激活码）
    /**
     * Duration colour for records whose payWay matches no known branch.
     */
    private val COLOR_BLACK = "#333333"        // 黑色（普通文字）

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The layout is resolved by name at runtime rather than through a compiled R reference.
        val layoutId = parent.resources.getIdentifier(
            "item_consumption_record", "layout", parent.context.packageName
        )
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = records.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            // Anything that throws from here to the end of binding is caught below, so a bad
            // record leaves a partly filled row instead of crashing the list.
            val data = records[position]
            holder.tvTime.text = data.createTime

            // 1. 设置订单状态
            setOrderStatus(holder.tvOrderStatus, data.status)

            // 2. 根据 payWay 显示不同内容
            when (data.payWay) {
                "activateCode" -> {
                    holder.tvTitle.text = "激活码新增设备"
                    // Prefers the record's own uuid, then the first activation code's uuid, then a
                    // placeholder text.
                    holder.tvContent.text = data.uuid
                        ?: data.activateCodes?.firstOrNull()?.uuid
                                ?: "无激活码信息"
                    // timeType 0 means hours and any other value means days, so buyDay 30 with
                    // timeType 1 shows "30天".
                    holder.tvDuration.text = "${data.buyDay}${if (data.timeType == 0) "小时" else "天"}"

                    holder.tvDuration.setTextColor(Color.parseColor(COLOR_ACCENT))
                }

                "translatePhone" -> {
                    holder.tvTitle.text = "转移云机"

                    // 优先使用 deviceDesignations，其次使用 devices，最后使用 deviceIdList
                    val deviceInfo = when {
                        // Designations win over devices, and devices over deviceIdList; only the
                        // first matching source is shown.
                        !data.deviceDesignations.isNullOrEmpty() -> {
                            "设备: ${data.deviceDesignations.joinToString(", ")}"
                        }
                        !data.devices.isNullOrEmpty() -> {
                            // Only the first device is shown, using its designation or, if that is
                            // null, its id.
                            val device = data.devices.first()
                            "设备: ${device.deviceDesignation ?: device.id}"
                        }
                        !data.deviceIdList.isNullOrEmpty() -> {
                            "设备ID: ${data.deviceIdList}"
                        }
                        else -> "设备信息不可用"
                    }

                    holder.tvContent.text = deviceInfo
                    // With no target id, only a generic "transfer completed" label is shown.
                    holder.tvDuration.text = if (data.targetTranslateId != null) {
                        "转移到${data.targetTranslateId}"
                    } else {
                        "转移完成"
                    }
                    holder.tvDuration.setTextColor(Color.parseColor("#9C27B0"))
                }

                "activateRenewPay" -> {
                    holder.tvTitle.text = "激活码续费设备"
                    // Uses the same uuid fallback chain as the activateCode branch; only the title
                    // and colour differ.
                    holder.tvContent.text = data.uuid
                        ?: data.activateCodes?.firstOrNull()?.uuid
                                ?: "无激活码信息"
                    holder.tvDuration.text = "${data.buyDay}${if (data.timeType == 0) "小时" else "天"}"
                    holder.tvDuration.setTextColor(Color.parseColor("#4CAF50"))
                }

                "zhifubao", "wechat" -> {
                    // 根据 isRenew 判断显示"新增"还是"续费"

                    holder.tvTitle.text = if (data.isRenew==1) "续费购买分配成功" else "新增购买分配成功"


                    // 尝试获取 VIP 描述
                    val vipLevel = vipLevels.find { it.id == data.vip }
                    // The name comes from the VIP level whose id equals the record's vip; with
                    // none, vip 3 becomes "VIP3".
                    val vipDesc = vipLevel?.vip_name ?: "VIP${data.vip}"

                    // 解析设备配置描述
                    var deviceConfigDesc = ""
                    if (vipLevel != null) {
                        try {
                            // Parse failures are caught, so the row still shows without a
                            // configuration suffix.
                            val deviceConfig = JSONObject(vipLevel.device_json)
                            val memory = deviceConfig.optString("memory", "")
                            val storage = deviceConfig.optString("storage", "")
                            // The suffix appears only when both values are non-empty; memory "4G"
                            // and storage "64G" give "(4G+64G)", and content reads like
                            // "VIP3(4G+64G) 30天*1".
                            if (memory.isNotEmpty() && storage.isNotEmpty()) {
                                deviceConfigDesc = "($memory+$storage)"
                            }
                        } catch (e: Exception) {
                            Log.e("ConsumptionAdapter", "解析设备配置失败", e)
                        }
                    }

                    // 格式：VIP3(4G+64G) 30天*1
                    holder.tvContent.text =
                        "$vipDesc$deviceConfigDesc ${data.buyDay}天*${data.buyNum}"

                    holder.tvDuration.text = "￥${data.totalPrice}"

                    // WeChat uses the primary blue, and Alipay ("zhifubao") a different blue.
                    holder.tvDuration.setTextColor(
                        when (data.payWay) {
                            "wechat" -> Color.parseColor(COLOR_PRIMARY)
                            else -> Color.parseColor("#1E88E5")
                        }
                    )
                }

                else -> {
                    holder.tvTitle.text = "未知消费记录"
                    holder.tvContent.text = data.content ?: ""
                    holder.tvDuration.text = data.duration ?: ""
                    holder.tvDuration.setTextColor(Color.parseColor(COLOR_BLACK))
                }
            }

            // 3. 设置设备编号（已取消/待支付不显示）
            if (data.status != 7 && data.status != 1) {
                // Unlike the transfer branch, an empty designation here also falls back to "设备ID:
                // <id>", and the record's single deviceDesignation is the last resort before the
                // placeholder. Pending (1) and cancelled (7) orders skip this and show only the
                // order number.
                val deviceInfo = when {
                    !data.deviceDesignations.isNullOrEmpty() -> {
                        data.deviceDesignations.joinToString(", ")
                    }
                    !data.devices.isNullOrEmpty() -> {
                        val device = data.devices.first()
                        device.deviceDesignation?.takeIf { it.isNotEmpty() } ?: "设备ID: ${device.id}"
                    }
                    else -> data.deviceDesignation ?: "无设备信息"
                }

                holder.tvDeviceCode.text = "设备编号：$deviceInfo\n订单号：${data.orderNum}"
            } else {
                holder.tvDeviceCode.text = "订单号：${data.orderNum}"
            }

            // 4. 设置展开/收起功能
            val toggleListener = View.OnClickListener {
                toggleDetails(holder)
            }

            // Both the title and the arrow toggle the same panel.
            holder.tvTitle.setOnClickListener(toggleListener)
            holder.ivExpand.setOnClickListener(toggleListener)

            // Holders are recycled, so the panel and arrow are reset to collapsed on every bind;
            // otherwise an expanded state would carry over to another record.
            holder.layoutDetails.visibility = View.GONE

            val ivExpandResId = holder.ivExpand.context.resources.getIdentifier(
                "ic_arrow_down", "drawable", holder.ivExpand.context.packageName
            )
            holder.ivExpand.setImageResource(ivExpandResId)

        } catch (e: Exception) {
            // The catch covers every branch above; fields set before the failure keep their new
            // values, and the rest keep whatever the recycled holder showed.
            Log.e("ConsumptionAdapter", "绑定数据失败: 与服务器连接异常", e)
        }
    }

    /**
     * The panel's current visibility is the only expansion state. Expanding flips it to visible
     * with an up arrow, collapsing flips it back with a down arrow, and a rebind collapses it
     * again.
     */
    private fun toggleDetails(holder: ViewHolder) {
        try {
            val context = holder.itemView.context

            if (holder.layoutDetails.visibility == View.VISIBLE) {
                holder.layoutDetails.visibility = View.GONE
                val ivExpandResId = context.resources.getIdentifier(
                    "ic_arrow_down", "drawable", context.packageName
                )
                holder.ivExpand.setImageResource(ivExpandResId)
            } else {
                holder.layoutDetails.visibility = View.VISIBLE
                val ivExpandResId = context.resources.getIdentifier(
                    "ic_arrow_up", "drawable", context.packageName
                )
                holder.ivExpand.setImageResource(ivExpandResId)
            }

        } catch (e: Exception) {
            Log.e("ConsumptionAdapter", "切换详情失败: 与服务器连接异常", e)
        }
    }

    /**
     * Maps a status code to a label, text colour and a rounded background. Code 3 and any unlisted
     * code show as "状态<n>" in grey; cancelled (7) shares that grey background.
     */
    private fun setOrderStatus(textView: TextView, status: Int) {
        val (statusText, color) = when (status) {
            1 -> "待支付" to "#FFA726"      // 橙色
            2 -> "处理中" to "#42A5F5"      // 蓝色
            4 -> "支付失败" to "#EF5350"    // 红色
            5 -> "未完成" to "#FFA726"      // 橙色
            6 -> "已完成" to "#66BB6A"      // 绿色
            7 -> "已取消" to "#999999"      // 灰色
            else -> "状态$status" to "#999999"
        }

        textView.text = statusText
        textView.setTextColor(Color.parseColor(color))

        val bgColor = when (status) {
            2 -> "#E3F2FD" // 淡蓝
            4 -> "#FFEBEE" // 淡红
            6 -> "#E8F5E9" // 淡绿
            1, 5 -> "#FFF3E0" // 淡橙
            else -> "#F5F5F5"
        }

        // A new drawable is built on each bind, so badges never share a mutable background.
        val drawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.parseColor(bgColor))
            // The 12dp corner radius is converted to pixels; at density 3.0 it becomes 36px.
            cornerRadius = 12f * textView.context.resources.displayMetrics.density
        }

        textView.background = drawable
    }

    /**
     * View ids are resolved by name once per holder, so later binds reuse these references without
     * searching again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // 直接使用 view.resources
        val tvTitle: TextView = view.findViewById(
            view.resources.getIdentifier("tv_record_title", "id", view.context.packageName)
        )
        val tvTime: TextView = view.findViewById(
            view.resources.getIdentifier("tv_record_time", "id", view.context.packageName)
        )
        val tvOrderStatus: TextView = view.findViewById(
            view.resources.getIdentifier("tv_order_status", "id", view.context.packageName)
        )
        val tvContent: TextView = view.findViewById(
            view.resources.getIdentifier("tv_record_content", "id", view.context.packageName)
        )
        val tvDuration: TextView = view.findViewById(
            view.resources.getIdentifier("tv_record_duration", "id", view.context.packageName)
        )
        val layoutDetails: LinearLayout = view.findViewById(
            view.resources.getIdentifier("layout_details", "id", view.context.packageName)
        )
        val tvDeviceCode: TextView = view.findViewById(
            view.resources.getIdentifier("tv_device_code", "id", view.context.packageName)
        )
        val ivExpand: ImageView = view.findViewById(
            view.resources.getIdentifier("iv_expand", "id", view.context.packageName)
        )
    }
}
