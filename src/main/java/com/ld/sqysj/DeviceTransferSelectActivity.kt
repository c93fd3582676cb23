/*
 * Lets the user pick devices and returns them to the caller as a parcelable list under
 * "selected_devices" with RESULT_OK. onCreate binds the views and builds the adapter before
 * starting two independent requests, one for VIP levels and one for all of the user's phones. The
 * phone reply fills the group and device lists and rebuilds the tabs. Tab 0 shows the locally held
 * full list, and any other tab fetches that group's devices from the server. The adapter reads the
 * same list and map instances this class holds, so they are changed in place and then
 * notifyDataSetChanged is called.
 */
package com.ld.sqysj

import android.content.Intent
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.ld.sqysj.adapter.DeviceTransferSelectAdapter
import com.ld.sqysj.network.RetrofitManager
import com.ld.sqysj.network.model.BaseResponse
import com.ld.sqysj.network.model.DeviceInfo
import com.ld.sqysj.network.model.DeviceListResponse
import com.ld.sqysj.network.model.GroupInfo
import com.ld.sqysj.network.model.VipLevel
import com.ld.sqysj.utils.CustomToast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

open class DeviceTransferSelectActivity : AppCompatActivity() {
    /** Shown when confirm is pressed with nothing picked. */
    protected open val emptySelectionMessage = "请选择要转移的设备"
    private lateinit var ivBack: ImageView
    private lateinit var tabLayout: TabLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvSelectedCount: TextView
    private lateinit var btnConfirm: Button
    private lateinit var progressBar: ProgressBar

    /**
     * Created in setupRecyclerView; every network callback touches it, so it must exist before any
     * request is sent.
     */
    private lateinit var adapter: DeviceTransferSelectAdapter

    // 数据列表
    private val groupList = mutableListOf<GroupInfo>()
    private val allDeviceList = mutableListOf<DeviceInfo>()
    /**
     * The same instance is passed to the adapter, so clearing and refilling it here is what
     * changes the rows shown.
     */
    private val currentGroupDevices = mutableListOf<DeviceInfo>()
    /**
     * Kept across tab switches, so the count can exceed the visible total. For example, picking 3
     * devices under "全部" and then opening a group of 2 shows "已选中 3/2 台设备".
     */
    private val selectedDevices = mutableListOf<DeviceInfo>()
    /**
     * Keyed by VipLevel.id and handed to the adapter, which can look up a device's level. It stays
     * empty until the VIP request succeeds.
     */
    private val vipLevelMap = mutableMapOf<Int, VipLevel>()

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_transfer_select)

        initViews()
        setupRecyclerView()
        // Both requests run at once and either may answer first, so each callback refreshes the
        // adapter on its own.
        loadVipLevels()
        loadDeviceData()
    }
    private fun loadVipLevels() {
        RetrofitManager.apiService.getVipLevels().enqueue(object : Callback<BaseResponse<List<VipLevel>>> {
            override fun onResponse(call: Call<BaseResponse<List<VipLevel>>>, response: Response<BaseResponse<List<VipLevel>>>) {
                if (response.isSuccessful) {
                    val baseResponse = response.body()
                    // A null body or a code other than 200 is ignored without any message, leaving
                    // the map empty.
                    if (baseResponse?.code == 200) {
                        baseResponse.data?.forEach { vipLevel ->
                            vipLevelMap[vipLevel.id] = vipLevel
                        }
                        // 刷新适配器
                        adapter.notifyDataSetChanged()
                    }
                }
            }

            override fun onFailure(call: Call<BaseResponse<List<VipLevel>>>, t: Throwable) {
                android.util.Log.e("DeviceTransferSelect", "获取VIP套餐数据失败", t)
            }
        })
    }
    private fun initViews() {
        ivBack = findViewById(R.id.iv_back)
        tabLayout = findViewById(R.id.tab_layout)
        recyclerView = findViewById(R.id.recycler_view)
        tvSelectedCount = findViewById(R.id.tv_selected_count)
        btnConfirm = findViewById(R.id.btn_confirm)
        progressBar = findViewById(R.id.progress_bar)

        ivBack.setOnClickListener { finish() }

        btnConfirm.setOnClickListener { confirmSelection() }

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let { filterDevicesByGroup(it.position) }
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
    }

    private fun setupRecyclerView() {
        // The adapter reports each toggle here. The selection list and both labels are updated
        // from that callback only.
        adapter = DeviceTransferSelectAdapter(currentGroupDevices,vipLevelMap) { device, isSelected ->
            if (isSelected) {
                // contains relies on DeviceInfo equality, so toggling the same device on twice
                // still keeps one entry.
                if (!selectedDevices.contains(device)) {
                    selectedDevices.add(device)
                }
            } else {
                selectedDevices.remove(device)
            }
            updateSelectedCount()
            updateConfirmButtonState()
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun loadDeviceData() {
        showLoading(true)
        // A missing user_id falls back to 0, the same default getSavedUserId uses.
        val userId = getSharedPreferences("app_prefs", MODE_PRIVATE).getInt("user_id", 0)

        RetrofitManager.apiService.getAllPhones(userId).enqueue(object : Callback<BaseResponse<DeviceListResponse>> {
            override fun onResponse(
                call: Call<BaseResponse<DeviceListResponse>>,
                response: Response<BaseResponse<DeviceListResponse>>
            ) {
                // The spinner is hidden before the result is checked, so it also disappears on
                // error codes.
                showLoading(false)
                if (response.isSuccessful) {
                    val baseResponse = response.body()
                    if (baseResponse?.code == 200) {
                        handleDeviceData(baseResponse.data)
                    } else {
                        CustomToast.showShort(this@DeviceTransferSelectActivity, baseResponse?.msg ?: "获取设备列表失败")
                    }
                } else {
                    CustomToast.showShort(this@DeviceTransferSelectActivity, "网络请求失败")
                }
            }

            override fun onFailure(call: Call<BaseResponse<DeviceListResponse>>, t: Throwable) {
                showLoading(false)
                android.util.Log.e("DeviceTransferSelect", "获取设备列表失败", t)
                CustomToast.showShort(this@DeviceTransferSelectActivity, "网络连接失败")
            }
        })
    }

    private fun handleDeviceData(data: DeviceListResponse?) {
        data?.let { deviceData ->
            // 设置分组列表
            groupList.clear()
            // A null group list leaves only the "全部" tab.
            groupList.addAll(deviceData.group ?: emptyList())

            // 设置所有设备列表
            allDeviceList.clear()
            // Only nonExpiredIDsData is kept, so expired devices never appear in the "全部" tab.
            deviceData.nonExpiredIDsData?.let { allDeviceList.addAll(it) }

            // 设置标签页
            setupTabs()

            // 默认显示全部设备
            filterDevicesByGroup(0)
        }
    }

    /**
     * Tab order matters. Index 0 is "全部", and index i ≥ 1 stands for groupList[i - 1], which is
     * the mapping filterDevicesByGroup relies on.
     */
    private fun setupTabs() {
        tabLayout.removeAllTabs()

        // 添加"全部"标签页
        tabLayout.addTab(tabLayout.newTab().setText("全部"))

        // 添加分组标签页
        groupList.forEach { group ->
            tabLayout.addTab(tabLayout.newTab().setText(group.group_name))
        }
    }

    private fun filterDevicesByGroup(tabPosition: Int) {
        currentGroupDevices.clear()

        // Position 0 needs no request because allDeviceList is already held. Any other position
        // starts a fetch, and the list stays empty until it answers.
        when (tabPosition) {
            0 -> {
                // 全部设备
                showLoading(false)
                currentGroupDevices.addAll(allDeviceList)
                adapter.notifyDataSetChanged()
                updateSelectedCount()
            }
            else -> {
                // 加载所选分组的设备
                val group = groupList[tabPosition - 1]
                loadGroupDevices(group.id)
            }
        }
    }
    private fun loadGroupDevices(groupId: Int) {
        showLoading(true)
        val userId = getSavedUserId()

        // 调用API获取分组设备数据
        RetrofitManager.apiService.getGroupDevices(
            groupId,
            100,
            "desc",
            userId
        ).enqueue(object : Callback<BaseResponse<List<DeviceInfo>>> {
            override fun onResponse(call: Call<BaseResponse<List<DeviceInfo>>>, response: Response<BaseResponse<List<DeviceInfo>>>) {
                showLoading(false)
                // The answer of a group whose tab is no longer selected is dropped.
                if (groupList.getOrNull(tabLayout.selectedTabPosition - 1)?.id != groupId) return
                if (response.isSuccessful) {
                    val baseResponse = response.body()
                    if (baseResponse?.code == 200) {
                        // 更新当前显示的设备列表
                        currentGroupDevices.clear()
                        // A null data field is treated as an empty group rather than an error.
                        val devices = baseResponse.data ?: emptyList()
                        currentGroupDevices.addAll(devices)

                        // 刷新适配器
                        adapter.notifyDataSetChanged()

                        // 更新选中数量显示
                        updateSelectedCount()
                    } else {
                        CustomToast.showShort(this@DeviceTransferSelectActivity, baseResponse?.msg ?: "获取分组设备失败")
                    }
                } else {
                    CustomToast.showShort(
                        this@DeviceTransferSelectActivity,
                        "网络请求失败: ${response.code()}"
                    )
                }
            }

            override fun onFailure(call: Call<BaseResponse<List<DeviceInfo>>>, t: Throwable) {
                showLoading(false)
                android.util.Log.e("DeviceTransferSelect", "获取分组设备失败", t)
                CustomToast.showShort(this@DeviceTransferSelectActivity, "网络连接失败")
            }
        })
    }


    private fun updateSelectedCount() {
        // total counts only the current tab, while selected counts picks from every tab.
        val total = currentGroupDevices.size
        val selected = selectedDevices.size
        tvSelectedCount.text = "已选中 $selected/$total 台设备"
    }

    private fun updateConfirmButtonState() {
        // Enabled whenever at least one device is picked, whichever tab it came from.
        btnConfirm.isEnabled = selectedDevices.isNotEmpty()
    }

    private fun confirmSelection() {
        // Guards the case where the button is pressed while nothing is selected.
        if (selectedDevices.isEmpty()) {
            CustomToast.showShort(this, emptySelectionMessage)
            return
        }

        val resultIntent = Intent().apply {
            // The list is copied into an ArrayList because the extra needs that type, and each
            // DeviceInfo is written out as a Parcelable.
            putParcelableArrayListExtra("selected_devices", ArrayList(selectedDevices))
        }
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    private fun showLoading(show: Boolean) {
        // The spinner and the list are never visible together, so during any load the list is
        // hidden.
        progressBar.visibility = if (show) android.view.View.VISIBLE else android.view.View.GONE
        recyclerView.visibility = if (show) android.view.View.GONE else android.view.View.VISIBLE
    }

    // 辅助方法
    private fun getSavedUserId(): Int {
        // Uses the same preference file and default of 0 as loadDeviceData.
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        return prefs.getInt("user_id", 0)
    }

    private fun calculateRemainingDays(overTime: String): Int {
        try {
            val cleanOverTime = if (overTime.contains("T")) {
                val beforePlus = overTime.replace("T", " ").substringBefore("+")
                beforePlus.substringBefore("Z")
            } else {
                overTime
            }

            val format = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
            val expiryDate = format.parse(cleanOverTime)
            val currentTime = System.currentTimeMillis()
            val diff = (expiryDate?.time ?: 0L) - currentTime
            return maxOf(0, (diff / (86400000)).toInt())
        } catch (e: Exception) {
            return 0
        }
    }
}
