/*
 * Binds a fixed list of groups to rows showing each group's name and its device count, looked up
 * by group id in a supplied map, and reports row taps with the tapped group.
 */
package com.ld.sqysj.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ld.sqysj.R
import com.ld.sqysj.network.model.GroupInfo

/**
 * 分组列表适配器
 */
class GroupAdapter(
    private val groups: List<GroupInfo>,
    private val deviceCounts: Map<Int, Int>,  // group_id -> device_count
    private val onItemClick: (GroupInfo) -> Unit
) : RecyclerView.Adapter<GroupAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_group, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val group = groups[position]
        // Groups absent from the map show a count of 0.
        val deviceCount = deviceCounts[group.id] ?: 0
        holder.bind(group, deviceCount)
        // Set on every bind, so a reused row reports the group it now shows.
        holder.itemView.setOnClickListener {
            onItemClick(group)
        }
    }

    override fun getItemCount(): Int = groups.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvGroupName: TextView = itemView.findViewById(R.id.tv_group_name)
        private val tvDeviceCount: TextView = itemView.findViewById(R.id.tv_device_count)

        fun bind(group: GroupInfo, deviceCount: Int) {
            tvGroupName.text = group.group_name
            // A count of 3 displays as "(3)".
            tvDeviceCount.text = "($deviceCount)"
        }
    }
}
