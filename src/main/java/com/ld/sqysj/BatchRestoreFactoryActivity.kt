/*
 * Lists the user's devices under tabs (one "all" tab plus one per group), lets the user tick
 * devices, and after two confirmation dialogs posts one shell command for every ticked device to
 * the server. onCreate builds the views, then starts two independent requests: VIP packages, used
 * only to label rows, and the full device list, which builds the tabs. Picking a group tab empties
 * the visible list and fetches that group's devices. The adapter holds the activity's own
 * currentGroupDevices, selectedDevices and vipLevelMap collections, so any change to them shows
 * only after a notify call. Each tick is reported back through a callback that refreshes the count
 * label and the confirm button.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.ld.sqysj.R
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

/**
 * 批量恢复出厂页面
 */
class BatchRestoreFactoryActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "BatchRestoreFactoryActivity"
    }

    // UI组件
    private lateinit var ivBack: ImageView
    private lateinit var tabLayout: TabLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var btnConfirm: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var tvSelectedCount: TextView

    // 数据
    private val allDeviceList = mutableListOf<DeviceInfo>()
    private val groupList = mutableListOf<GroupInfo>()
    /**
     * The list on screen, shared by reference with the adapter. It is cleared and refilled in
     * place, never replaced, so the adapter keeps seeing it.
     */
    private val currentGroupDevices = mutableListOf<DeviceInfo>()
    /**
     * Shared with the adapter and never cleared on tab change, so ticks from one tab stay when
     * another tab is shown. Membership uses DeviceInfo's equals and hashCode, so a device reloaded
     * by a group request counts as ticked only if it compares equal to the stored one.
     */
    private val selectedDevices = mutableSetOf<DeviceInfo>()

    // VIP套餐数据缓存
    private val vipLevelMap = mutableMapOf<Int, VipLevel>()

    // 适配器
    private lateinit var adapter: BatchRestoreAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_batch_restore_factory)

        // initViews must run before the two loads, because their callbacks touch the lateinit
        // adapter and views.
        initViews()
        setupListeners()
        loadVipLevels()
        loadDeviceData()
    }

    /**
     * 初始化VIP套餐数据
     */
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
                            baseResponse.data?.forEach { vipLevel ->
                                vipLevelMap[vipLevel.id] = vipLevel
                            }
                            // Rebinds rows drawn before the packages arrived, so they switch from
                            // the vip_level fallback to package names and specs. A failed or
                            // non-200 answer leaves the map empty and the fallback in place.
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
        ivBack = findViewById(R.id.iv_back)
        tabLayout = findViewById(R.id.tab_layout)
        recyclerView = findViewById(R.id.recycler_view)
        btnConfirm = findViewById(R.id.btn_confirm)
        progressBar = findViewById(R.id.progress_bar)
        tvSelectedCount = findViewById(R.id.tv_selected_count)

        // 设置RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter receives the same collection objects, not copies, and calls
        // updateSelectedCount after every tick.
        adapter = BatchRestoreAdapter(currentGroupDevices, selectedDevices, vipLevelMap) { updateSelectedCount() }
        recyclerView.adapter = adapter

        // 初始化选中状态
        updateSelectedCount()
    }

    private fun setupListeners() {
        ivBack.setOnClickListener {
            finish()
        }

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Position 0 is the "all" tab; position n maps to groupList[n - 1], because
                // setupTabs adds groups in list order after "all".
                tab?.let { filterDevicesByGroup(it.position) }
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        btnConfirm.setOnClickListener {
            // The button is already disabled at zero selections; this check keeps the dialog from
            // opening with nothing to send.
            if (selectedDevices.isEmpty()) {
                CustomToast.showShort(this, "请选择要恢复出厂的设备")
                return@setOnClickListener
            }

            showRestoreConfirmDialog()
        }
    }

    private fun loadDeviceData() {
        showLoading()

        // Uses 0 when no user id is saved, and the request is still sent.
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
                        if (baseResponse?.code == 200) {
                            handleDeviceData(baseResponse.data)
                        } else {
                            val message = baseResponse?.msg ?: "获取设备列表失败"
                            CustomToast.showShort(this@BatchRestoreFactoryActivity, message)
                        }
                    } else {
                        CustomToast.showShort(this@BatchRestoreFactoryActivity, "网络请求失败: ${response.code()}")
                    }
                }

                override fun onFailure(call: Call<BaseResponse<DeviceListResponse>>, t: Throwable) {
                    hideLoading()
                    Log.e(TAG, "获取设备列表失败", t)
                    CustomToast.showShort(this@BatchRestoreFactoryActivity, "网络连接失败")
                }
            })
    }

    private fun handleDeviceData(data: DeviceListResponse) {
        // 保存分组数据
        groupList.clear()
        // A null group list gives no group tabs, leaving only "all".
        groupList.addAll(data.group ?: emptyList())

        // 保存设备数据
        allDeviceList.clear()
        // Only nonExpiredIDsData goes into the full list; a null value leaves it empty.
        data.nonExpiredIDsData?.let { allDeviceList.addAll(it) }

        // 设置Tab
        setupTabs()

        // 默认显示全部设备
        filterDevicesByGroup(0)
    }

    private fun setupTabs() {
        // Tabs are rebuilt from scratch so a reload does not duplicate group tabs.
        tabLayout.removeAllTabs()

        // 添加"全部"Tab
        val allTab = tabLayout.newTab().setText("全部")
        tabLayout.addTab(allTab)

        // 添加各分组Tab
        groupList.forEach { group ->
            val tab = tabLayout.newTab().setText(group.group_name)
            tabLayout.addTab(tab)
        }
    }

    /**
     * Clears the list first in both branches, so a group tab shows an empty list and a 0 total
     * until its request returns. For example, tab 2 loads groupList[1].id.
     */
    private fun filterDevicesByGroup(tabPosition: Int) {
        currentGroupDevices.clear()

        if (tabPosition == 0) {
            // "全部"Tab - 显示所有设备
            currentGroupDevices.addAll(allDeviceList)
            adapter.notifyDataSetChanged()
            updateSelectedCount()
        } else {
            // 具体分组 - 从API加载该分组的设备
            adapter.notifyDataSetChanged()
            updateSelectedCount()
            // Tab positions and groupList indexes stay aligned only while setupTabs is the sole
            // place that adds tabs.
            val group = groupList[tabPosition - 1]
            loadGroupDevices(group.id)
        }
    }

    private fun loadGroupDevices(groupId: Int) {
        showLoading()

        RetrofitManager.apiService.getGroupDevices(groupId, 100, "desc", getSavedUserId())
            .enqueue(object : Callback<BaseResponse<List<DeviceInfo>>> {
                override fun onResponse(
                    call: Call<BaseResponse<List<DeviceInfo>>>,
                    response: Response<BaseResponse<List<DeviceInfo>>>
                ) {
                    // The spinner is hidden before the stale check. With two group requests in
                    // flight, the first answer to arrive hides it while the other is still
                    // pending.
                    hideLoading()
                    // The answer of a group whose tab is no longer selected is dropped.
                    if (groupList.getOrNull(tabLayout.selectedTabPosition - 1)?.id != groupId) return

                    if (response.isSuccessful) {
                        val baseResponse = response.body()
                        if (baseResponse?.code == 200) {
                            // The list is cleared again here because the "all" tab or an earlier
                            // answer may have refilled it since filterDevicesByGroup ran.
                            currentGroupDevices.clear()
                            baseResponse.data?.let { currentGroupDevices.addAll(it) }
                            adapter.notifyDataSetChanged()
                            updateSelectedCount()
                        } else {
                            val message = baseResponse?.msg ?: "获取分组设备失败"
                            CustomToast.showShort(this@BatchRestoreFactoryActivity, message)
                        }
                    } else {
                        CustomToast.showShort(this@BatchRestoreFactoryActivity, "网络请求失败: ${response.code()}")
                    }
                }

                override fun onFailure(call: Call<BaseResponse<List<DeviceInfo>>>, t: Throwable) {
                    hideLoading()
                    Log.e(TAG, "获取分组设备失败", t)
                    CustomToast.showShort(this@BatchRestoreFactoryActivity, "网络连接失败")
                }
            })
    }

    /**
     * The selected count covers every tab while the total covers only the visible list. For
     * example, 3 ticked under "all" and then an empty group shown gives "已选中 3/0 台设备", with the
     * button enabled and reading "恢复出厂(3)".
     */
    private fun updateSelectedCount() {
        val selectedCount = selectedDevices.size
        val totalCount = currentGroupDevices.size

        tvSelectedCount.text = "已选中 $selectedCount/$totalCount 台设备"
        btnConfirm.isEnabled = selectedCount > 0
        btnConfirm.text = if (selectedCount > 0) "恢复出厂($selectedCount)" else "恢复出厂"
    }

    /**
     * executeRestore is reachable only through the positive button of the second dialog;
     * cancelling either dialog leaves the selection unchanged.
     */
    private fun showRestoreConfirmDialog() {
        val message = "确定要恢复选中的 ${selectedDevices.size} 台设备的出厂设置吗？\n\n⚠️ 警告：此操作将清除设备上的所有数据，包括已安装的应用、用户数据等，且无法恢复！"

        AlertDialog.Builder(this)
            .setTitle("批量恢复出厂")
            .setMessage(message)
            .setPositiveButton("确定恢复") { _, _ ->
                // 第二次确认
                AlertDialog.Builder(this)
                    .setTitle("最终确认")
                    .setMessage("您即将清除这些设备的所有数据，此操作不可逆！\n\n请再次确认是否继续？")
                    .setPositiveButton("确定清除") { _, _ ->
                        executeRestore()
                    }
                    .setNegativeButton("取消", null)
                    .show()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun executeRestore() {
        showLoading()

        // 构建设备列表
        val deviceList = selectedDevices.map { it.phone_identify }

        // 构建请求参数 - 使用 JSON 格式
        val requestBody = mapOf(
            "deviceList" to deviceList,
            "cmd" to "setprop wipedata 1"
        )

        // For two devices this gives {"deviceList":["id1","id2"],"cmd":"setprop wipedata 1"},
        // where id1 and id2 are their phone_identify values, sent as one JSON body.
        val jsonBody = Gson().toJson(requestBody)
        val body = jsonBody.toRequestBody("application/json".toMediaTypeOrNull())

        Log.d(TAG, "执行批量恢复出厂操作，设备数量: ${deviceList.size}")
        Log.d(TAG, "请求JSON: $jsonBody")

        RetrofitManager.apiService.executeShellCommandWithBody(body)
            .enqueue(object : Callback<BaseResponse<Any>> {
                override fun onResponse(
                    call: Call<BaseResponse<Any>>,
                    response: Response<BaseResponse<Any>>
                ) {
                    hideLoading()

                    if (response.isSuccessful) {
                        val baseResponse = response.body()
                        if (baseResponse?.code == 200) {
                            // Only a 200 code closes the page. Every other outcome keeps the page
                            // and the selection, so the user can confirm again.
                            CustomToast.showLong(this@BatchRestoreFactoryActivity, "设备正在恢复出厂设置，请稍等片刻")
                            // 返回上一页
                            finish()
                        } else {
                            val message = baseResponse?.msg ?: "批量恢复出厂失败"
                            CustomToast.showShort(this@BatchRestoreFactoryActivity, message)
                        }
                    } else {
                        CustomToast.showShort(this@BatchRestoreFactoryActivity, "网络请求失败: ${response.code()}")
                    }
                }

                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    hideLoading()
                    Log.e(TAG, "批量恢复出厂失败", t)
                    CustomToast.showShort(this@BatchRestoreFactoryActivity, "网络连接失败")
                }
            })
    }

    /**
     * Reads the id from the private "app_prefs" store, defaulting to 0 when none is saved.
     */
    private fun getSavedUserId(): Int {
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        return prefs.getInt("user_id", 0)
    }

    /**
     * A single spinner is shared by all requests, so any finishing request hides it.
     */
    private fun showLoading() {
        progressBar.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        progressBar.visibility = View.GONE
    }

    /**
     * 批量恢复出厂适配器
     */
    class BatchRestoreAdapter(
        private val devices: List<DeviceInfo>,
        private val selectedDevices: MutableSet<DeviceInfo>,
        private val vipLevelMap: Map<Int, VipLevel> = emptyMap(),
        private val onSelectionChanged: () -> Unit
    ) : RecyclerView.Adapter<BatchRestoreAdapter.ViewHolder>() {

        /**
         * Inflates one row per device; parent is passed with attachToRoot false so layout params
         * apply while RecyclerView still attaches the view itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_batch_restart_device, parent, false)
            return ViewHolder(view)
        }

        /**
         * Builds a row from the device and its VIP package. With package name "V", memory "4G",
         * storage "64G", android_version 10 and a null device_designation, the info line is "V 4G
         * + 64G | 安卓10 | " followed by phone_id.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val device = devices[position]

            // 获取VIP套餐信息
            val vipLevel = vipLevelMap[device.vip_id]
            // If vip_id has no entry, as before packages load, the row shows the device's
            // vip_level and no spec.
            val vipName = vipLevel?.vip_name ?: device.vip_level // 有数据用套餐名，没有则用vip_level

            // 获取内存和存储信息
            var deviceSpec = ""
            if (vipLevel != null) {
                try {
                    val deviceJson = vipLevel.device_json
                    if (deviceJson != null) {
                        val jsonObj = JSONObject(deviceJson)
                        val memory = jsonObj.optString("memory", "")
                        val storage = jsonObj.optString("storage", "")
                        // A spec is shown only when both memory and storage are non-empty; a
                        // missing key, an empty value or unparsable JSON leaves the spec empty.
                        if (memory.isNotEmpty() && storage.isNotEmpty()) {
                            deviceSpec = " $memory + $storage"
                        }
                    }
                } catch (e: Exception) {
                    // 解析失败忽略
                }
            }

            holder.tvDeviceName.text = device.nick_name
            holder.tvDeviceInfo.text =
                "$vipName$deviceSpec | 安卓${device.android_version} | ${device.device_designation ?: device.phone_id}"
            holder.tvStatus.text = if (device.online_status) "在线" else "离线"
            holder.tvStatus.setTextColor(
                if (device.online_status)
                    holder.itemView.context.resources.getColor(android.R.color.holo_green_dark)
                else
                    holder.itemView.context.resources.getColor(android.R.color.darker_gray)
            )

            // 设置选中状态
            val isSelected = selectedDevices.contains(device)
            holder.checkBox.isChecked = isSelected
            // Listeners are set again on every bind, so a recycled holder always toggles the
            // device it currently shows.
            holder.itemView.setOnClickListener { toggleSelection(device) }
            // A checkbox tap flips its own checked state first; toggleSelection then rebinds from
            // the set, so the set decides what is shown.
            holder.checkBox.setOnClickListener { toggleSelection(device) }
        }

        /**
         * Adds the device if absent and removes it if present, then rebinds all rows and tells the
         * activity to refresh the count and button.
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
         * Reads the shared list's current size, which changes whenever the activity refills it.
         */
        override fun getItemCount(): Int = devices.size

        /**
         * Looks up the four child views once per holder so binding does not search the layout
         * again.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val checkBox: CheckBox = view.findViewById(R.id.checkbox)
            val tvDeviceName: TextView = view.findViewById(R.id.tv_device_name)
            val tvDeviceInfo: TextView = view.findViewById(R.id.tv_device_info)
            val tvStatus: TextView = view.findViewById(R.id.tv_status)
        }
    }
}
