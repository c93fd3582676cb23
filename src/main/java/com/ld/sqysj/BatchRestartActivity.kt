/*
 * Lets the user pick cloud phones from a list and send them a reboot command in one server
 * request. `onCreate` builds the views first and then starts two independent asynchronous loads:
 * the VIP level table used to label rows, and the user's device list with its groups. The device
 * list fills the tabs; "全部" shows the locally held devices, and any other tab asks the server for
 * that group's devices. The activity and the adapter share the same device list, selection set and
 * VIP map, so a change made by one is seen by the other after a notify. The selection survives tab
 * switches, and confirming sends every selected device, not only those shown in the current tab.
 */
package com.ld.sqysj

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.ld.sqysj.network.RetrofitManager
import com.ld.sqysj.network.model.BaseResponse
import com.ld.sqysj.network.model.DeviceInfo
import com.ld.sqysj.network.model.DeviceListResponse
import com.ld.sqysj.network.model.GroupInfo
import com.ld.sqysj.network.model.VipLevel
import com.ld.sqysj.utils.CustomToast
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BatchRestartActivity : AppCompatActivity() {
    
    companion object {
        private const val TAG = "BatchRestartActivity"
    }
    
    private lateinit var tabLayout: TabLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var btnConfirm: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var tvSelectedCount: TextView
    
    private lateinit var adapter: BatchRestartAdapter
    /**
     * Non-expired devices from the last full load; this is the source for the "全部" tab, which
     * needs no new request.
     */
    private val allDeviceList = mutableListOf<DeviceInfo>()
    /**
     * Kept in tab order, so tab N (N ≥ 1) corresponds to `groupList[N - 1]`.
     */
    private val groupList = mutableListOf<GroupInfo>()
    /**
     * The same list instance is handed to the adapter, so it must be changed in place and never
     * reassigned.
     */
    private val currentGroupDevices = mutableListOf<DeviceInfo>()
    /**
     * Membership uses `DeviceInfo` equals/hashCode, because `mutableSetOf` is a `LinkedHashSet`;
     * the adapter adds to and removes from this same set.
     */
    private val selectedDevices = mutableSetOf<DeviceInfo>()
    
    // VIP套餐配置映射
    private val vipLevelMap = mutableMapOf<Int, VipLevel>()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 固定为竖屏方向
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        
        setContentView(R.layout.activity_batch_restart)
        
        // `initViews` must run before the loads and listeners, because both callbacks touch the
        // lateinit `adapter` and `tabLayout`.
        initViews()
        setupListeners()
        loadVipLevels()
        loadDeviceData()
    }
    
    private fun loadVipLevels() {
        RetrofitManager.apiService.getVipLevels()
            .enqueue(object : Callback<BaseResponse<List<VipLevel>>> {
                override fun onResponse(
                    call: Call<BaseResponse<List<VipLevel>>>,
                    response: Response<BaseResponse<List<VipLevel>>>
                ) {
                    if (response.isSuccessful) {
                        val baseResponse = response.body()
                        if (baseResponse?.code == 200) {
                            // A later entry with a duplicate id replaces an earlier one; a null
                            // `data` leaves the map unchanged.
                            baseResponse.data?.forEach { vipLevel ->
                                vipLevelMap[vipLevel.id] = vipLevel
                            }
                            // Rows bound before this point show `device.vip_level` with no spec,
                            // so they are rebound to pick up the names.
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
                
                override fun onFailure(call: Call<BaseResponse<List<VipLevel>>>, t: Throwable) {
                    Log.e(TAG, "获取VIP套餐数据失败", t)
                }
            })
    }
    
    private fun initViews() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        
        tabLayout = findViewById(R.id.tab_layout)
        recyclerView = findViewById(R.id.recycler_view)
        btnConfirm = findViewById(R.id.btn_confirm)
        progressBar = findViewById(R.id.progress_bar)
        tvSelectedCount = findViewById(R.id.tv_selected_count)
        
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The callback keeps the counter and button in step after every checkbox toggle.
        adapter = BatchRestartAdapter(currentGroupDevices, selectedDevices, vipLevelMap) {
            updateSelectedCount()
        }
        recyclerView.adapter = adapter
        
        // Starts at "已选中 0/0" with the button disabled until data arrives.
        updateSelectedCount()
    }
    
    private fun setupListeners() {
        // Tab切换监听
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let { filterDevicesByGroup(it.position) }
            }
            override fun onTabReselected(tab: TabLayout.Tab?) {}
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
        })
        
        // 确定按钮
        btnConfirm.setOnClickListener {
            // The button is already disabled at zero selections, so this mainly guards against a
            // stale enabled state.
            if (selectedDevices.isEmpty()) {
                CustomToast.showShort(this, "请选择要重启的设备")
                return@setOnClickListener
            }
            
            showRestartConfirmDialog()
        }
    }
    
    private fun loadDeviceData() {
        showLoading()
        // Falls back to 0 when no id has been saved; the request is still sent.
        val userId = getSavedUserId()
        
        RetrofitManager.apiService.getAllPhones(userId)
            .enqueue(object : Callback<BaseResponse<DeviceListResponse>> {
                override fun onResponse(
                    call: Call<BaseResponse<DeviceListResponse>>,
                    response: Response<BaseResponse<DeviceListResponse>>
                ) {
                    hideLoading()
                    if (response.isSuccessful) {
                        val baseResponse = response.body()
                        // Three failure paths exist: the server code is not 200 or the body is
                        // null, the HTTP status is not successful, or the network fails
                        // (`onFailure`). Each path hides the spinner.
                        if (baseResponse?.code == 200) {
                            handleDeviceData(baseResponse.data)
                        } else {
                            CustomToast.showShort(this@BatchRestartActivity, 
                                baseResponse?.msg ?: "获取设备列表失败")
                        }
                    } else {
                        CustomToast.showShort(this@BatchRestartActivity, 
                            "网络请求失败: ${response.code()}")
                    }
                }
                
                override fun onFailure(call: Call<BaseResponse<DeviceListResponse>>, t: Throwable) {
                    hideLoading()
                    Log.e(TAG, "获取设备列表失败", t)
                    CustomToast.showShort(this@BatchRestartActivity, "网络连接失败")
                }
            })
    }
    
    private fun handleDeviceData(data: DeviceListResponse) {
        // 处理分组数据
        groupList.clear()
        // A null group list leaves only the "全部" tab.
        groupList.addAll(data.group ?: emptyList())
        
        // 处理设备数据
        allDeviceList.clear()
        // Only `nonExpiredIDsData` is kept, so expired devices never appear here.
        data.nonExpiredIDsData?.let { allDeviceList.addAll(it) }
        
        // 设置分组Tab
        setupTabs()
        
        // 默认显示全部设备
        filterDevicesByGroup(0)
    }
    
    private fun setupTabs() {
        // Old tabs are removed so that tab positions match the freshly cleared `groupList`.
        tabLayout.removeAllTabs()
        
        // 添加"全部"Tab
        tabLayout.addTab(tabLayout.newTab().setText("全部"))
        
        // 添加分组Tab
        groupList.forEach { group ->
            tabLayout.addTab(tabLayout.newTab().setText(group.group_name))
        }
    }
    
    /**
     * Position 0 is filled from memory at once; other positions are cleared and notified first, so
     * the previous tab's rows disappear (total shows 0) while the group request runs.
     */
    private fun filterDevicesByGroup(tabPosition: Int) {
        currentGroupDevices.clear()
        
        if (tabPosition == 0) {
            // 全部设备
            currentGroupDevices.addAll(allDeviceList)
            adapter.notifyDataSetChanged()
            updateSelectedCount()
        } else {
            adapter.notifyDataSetChanged()
            updateSelectedCount()
            // 获取分组ID
            val groupId = groupList[tabPosition - 1].id
            // For example, tab 2 maps to `groupList[1].id`.
            loadGroupDevices(groupId)
        }
    }
    
    private fun loadGroupDevices(groupId: Int) {
        showLoading()
        
        // Asks for the group's devices with the literal arguments 100 and "desc" plus the saved
        // user id.
        RetrofitManager.apiService.getGroupDevices(groupId, 100, "desc", getSavedUserId())
            .enqueue(object : Callback<BaseResponse<List<DeviceInfo>>> {
                override fun onResponse(
                    call: Call<BaseResponse<List<DeviceInfo>>>,
                    response: Response<BaseResponse<List<DeviceInfo>>>
                ) {
                    // The spinner is hidden before the staleness check, so it also disappears when
                    // a late answer is dropped. When "全部" is selected, `getOrNull(-1)` yields
                    // null, so any group answer is dropped as well.
                    hideLoading()
                    // The answer of a group whose tab is no longer selected is dropped.
                    if (groupList.getOrNull(tabLayout.selectedTabPosition - 1)?.id != groupId) return
                    if (response.isSuccessful) {
                        val baseResponse = response.body()
                        if (baseResponse?.code == 200) {
                            currentGroupDevices.clear()
                            currentGroupDevices.addAll(baseResponse.data ?: emptyList())
                            adapter.notifyDataSetChanged()
                            updateSelectedCount()
                        } else {
                            CustomToast.showShort(this@BatchRestartActivity, 
                                baseResponse?.msg ?: "获取分组设备失败")
                        }
                    } else {
                        CustomToast.showShort(this@BatchRestartActivity, 
                            "网络请求失败: ${response.code()}")
                    }
                }
                
                override fun onFailure(call: Call<BaseResponse<List<DeviceInfo>>>, t: Throwable) {
                    hideLoading()
                    Log.e(TAG, "获取分组设备失败", t)
                    CustomToast.showShort(this@BatchRestartActivity, "网络连接失败")
                }
            })
    }
    
    /**
     * The total counts only the current tab, while the selection spans all tabs. For example, 3
     * devices picked under "全部" and then a switch to a 2-device group shows "已选中 3/2".
     */
    private fun updateSelectedCount() {
        val selectedCount = selectedDevices.size
        val totalCount = currentGroupDevices.size
        
        tvSelectedCount.text = "已选中 ${selectedCount}/${totalCount} 台设备"
        btnConfirm.isEnabled = selectedCount > 0
        btnConfirm.text = if (selectedCount > 0) "重启设备(${selectedCount})" else "重启设备"
    }
    
    private fun showRestartConfirmDialog() {
        val message = "重启云手机能够完全关闭后台进程，释放内存和CPU占用，恢复手机运行速度\n\n确定要重启选中的 ${selectedDevices.size} 台设备吗？"
        
        AlertDialog.Builder(this)
            .setTitle("重启云手机")
            .setMessage(message)
            .setPositiveButton("重启") { _, _ ->
                executeRestart()
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    /**
     * Sends the whole selection, including devices not visible in the current tab.
     */
    private fun executeRestart() {
        showLoading()
        
        // 构建重启命令请求体
        val deviceList = selectedDevices.map { it.phone_identify }
        // With two devices selected, the serialized body is
        // `{"deviceList":["id1","id2"],"cmd":"reboot"}`. `mapOf` keeps insertion order, so the
        // keys appear in that order.
        val requestBody = mapOf(
            "deviceList" to deviceList,
            "cmd" to "reboot"
        )
        
        // 使用Gson将Map转换为JSON字符串
        val jsonString = Gson().toJson(requestBody)
        // The body is built by hand rather than from a typed model, so the content type is set
        // explicitly to JSON.
        val requestBodyObj = jsonString.toRequestBody("application/json".toMediaTypeOrNull())
        
        Log.d(TAG, "执行重启操作，设备数量: ${deviceList.size}")
        Log.d(TAG, "请求JSON: $jsonString")
        
        RetrofitManager.apiService.executeShellCommandWithBody(requestBodyObj)
            .enqueue(object : Callback<BaseResponse<Any>> {
                override fun onResponse(
                    call: Call<BaseResponse<Any>>,
                    response: Response<BaseResponse<Any>>
                ) {
                    hideLoading()
                    if (response.isSuccessful) {
                        val baseResponse = response.body()
                        // Success closes the screen. On failure the activity stays open with the
                        // selection unchanged, so the user can retry.
                        if (baseResponse?.code == 200) {
                            CustomToast.showLong(this@BatchRestartActivity, 
                                "云手机将在一分钟内完成重启，期间无法控制云手机")
                            finish()
                        } else {
                            CustomToast.showShort(this@BatchRestartActivity, 
                                baseResponse?.msg ?: "重启设备失败")
                        }
                    } else {
                        CustomToast.showShort(this@BatchRestartActivity, 
                            "网络请求失败: ${response.code()}")
                    }
                }
                
                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    hideLoading()
                    Log.e(TAG, "重启设备失败", t)
                    CustomToast.showShort(this@BatchRestartActivity, "网络连接失败")
                }
            })
    }
    
    private fun getSavedUserId(): Int {
        // Private preferences file "app_prefs", key "user_id", default 0.
        return getSharedPreferences("app_prefs", MODE_PRIVATE).getInt("user_id", 0)
    }
    
    private fun showLoading() {
        progressBar.visibility = View.VISIBLE
    }
    
    private fun hideLoading() {
        progressBar.visibility = View.GONE
    }
    
    // RecyclerView适配器
    class BatchRestartAdapter(
        private val devices: List<DeviceInfo>,
        private val selectedDevices: MutableSet<DeviceInfo>,
        private val vipLevelMap: Map<Int, VipLevel> = emptyMap(),
        private val onSelectionChanged: () -> Unit
    ) : RecyclerView.Adapter<BatchRestartAdapter.ViewHolder>() {
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_batch_restart_device, parent, false)
            return ViewHolder(view)
        }
        
        /**
         * Listeners are replaced on every bind because holders are recycled; each closure captures
         * the device bound at that moment.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val device = devices[position]
            
            // 获取VIP套餐信息
            val vipLevel = vipLevelMap[device.vip_id]
            // Until the VIP table loads, or when `vip_id` has no entry, the name falls back to the
            // device's own `vip_level` text.
            val vipName = vipLevel?.vip_name ?: device.vip_level
            
            // 从device_json中提取内存和存储信息
            var deviceSpec = ""
            // The spec is appended only when `device_json` parses and both fields are non-empty.
            // For example, memory "4G" and storage "64G" give " 4G + 64G". Any parse exception
            // leaves the spec empty.
            vipLevel?.let { level ->
                try {
                    level.device_json?.let { jsonStr ->
                        val json = JSONObject(jsonStr)
                        val memory = json.optString("memory", "")
                        val storage = json.optString("storage", "")
                        if (memory.isNotEmpty() && storage.isNotEmpty()) {
                            deviceSpec = " $memory + $storage"
                        }
                    }
                } catch (e: Exception) {
                    // 忽略解析错误
                }
            }
            
            holder.tvDeviceName.text = device.nick_name
            // Reads "<vip><spec> | 安卓<version> | <designation>", using `phone_id` when
            // `device_designation` is null.
            holder.tvDeviceInfo.text = "$vipName$deviceSpec | 安卓${device.android_version} | ${device.device_designation ?: device.phone_id}"
            holder.tvStatus.text = if (device.online_status) "在线" else "离线"
            holder.tvStatus.setTextColor(if (device.online_status) 
                ContextCompat.getColor(holder.itemView.context, android.R.color.holo_green_dark) 
            else 
                ContextCompat.getColor(holder.itemView.context, android.R.color.darker_gray)
            )
            
            // The checkbox is always set from the shared set, never from the view's own state,
            // because recycled holders carry the old state.
            holder.checkBox.isChecked = selectedDevices.contains(device)
            
            // 点击条目或复选框都应该触发选择
            holder.itemView.setOnClickListener {
                toggleSelection(device)
            }
            
            // A click on the checkbox flips its own state first. `toggleSelection` then updates
            // the set, and the notify rebinds the row, so the box ends up matching the set.
            holder.checkBox.setOnClickListener {
                toggleSelection(device)
            }
        }
        
        override fun getItemCount() = devices.size
        
        /**
         * Flips membership. `notifyDataSetChanged` rebinds every row, and the callback refreshes
         * the activity's count and button.
         */
        private fun toggleSelection(device: DeviceInfo) {
            if (selectedDevices.contains(device)) {
                selectedDevices.remove(device)
            } else {
                selectedDevices.add(device)
            }
            notifyDataSetChanged()
            onSelectionChanged()
        }
        
        /**
         * Looks up the row's views once per holder so that binds do not repeat `findViewById`.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val checkBox: CheckBox = view.findViewById(R.id.checkbox)
            val tvDeviceName: TextView = view.findViewById(R.id.tv_device_name)
            val tvDeviceInfo: TextView = view.findViewById(R.id.tv_device_info)
            val tvStatus: TextView = view.findViewById(R.id.tv_status)
        }
    }
}
