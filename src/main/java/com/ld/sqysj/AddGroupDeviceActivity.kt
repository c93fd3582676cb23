/*
 * Lets the user pick devices, from the full device list or from another group's list, and add them
 * to the group whose ID and name arrive in the launching intent. onCreate reads those extras,
 * builds the views and starts three independent requests: VIP levels for display, the target
 * group's current devices, and the full device list together with the group tabs. A tab click sets
 * currentTabId first and then reloads deviceList, and each list callback drops its answer when
 * currentTabId no longer matches. Confirming merges the target group's current devices with the
 * adapter's selection and sends the whole set in one update request, so the current-devices load
 * must have succeeded first.
 */
package com.ld.sqysj

import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ld.sqysj.network.RetrofitManager
import com.ld.sqysj.network.model.BaseResponse
import com.ld.sqysj.network.model.DeviceInfo
import com.ld.sqysj.network.model.DeviceListResponse
import com.ld.sqysj.network.model.GroupInfo
import com.ld.sqysj.network.model.UpdateGroupRequest
import com.ld.sqysj.network.model.VipLevel
import com.ld.sqysj.utils.CustomToast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 添加设备到分组页面
 */
class AddGroupDeviceActivity : AppCompatActivity() {
    /**
     * The two EXTRA keys are the intent extras a caller sets to open this page; TAG only labels
     * log lines.
     */
    companion object {
        private const val TAG = "AddGroupDeviceActivity"
        const val EXTRA_GROUP_ID = "group_id"
        const val EXTRA_GROUP_NAME = "group_name"
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyView: LinearLayout
    private lateinit var btnConfirm: Button
    private lateinit var adapter: SelectableGroupDeviceAdapter
    /**
     * Handed to the adapter once in initViews and afterwards only cleared and refilled in place,
     * never reassigned, so every change here must be followed by a notify call on the adapter.
     */
    private val deviceList = mutableListOf<DeviceInfo>()
    private val groupList = mutableListOf<GroupInfo>()
    /**
     * Filled in place by loadVipLevels after the map has already been passed to the adapter's
     * constructor; that callback then refreshes the whole list.
     */
    private val vipLevelMap = mutableMapOf<Int, VipLevel>() // 存储套餐ID和对应的VIP等级信息
    /**
     * Written only by setCurrentTab and read by every list callback to discard answers that belong
     * to a tab the user has since left.
     */
    private var currentTabId: Int = -1 // 当前选中的标签ID，-1表示"全部"
    private lateinit var tabContainer: LinearLayout
    /**
     * -1 is also the default of getIntExtra, so a missing extra makes onCreate finish at once.
     */
    private var groupId: Int = -1
    private var groupName: String = ""
    private val existingGroupDevices = mutableMapOf<Int, String>() // key: phone_id, value: over_time
    /**
     * Set only after a 200 answer for the target group and never reset, so a later failed reload
     * keeps the earlier map and the flag.
     */
    private var existingGroupDevicesLoaded = false
    /**
     * Read once from shared preferences; 0 when no user ID was ever saved.
     */
    private var userId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_group_device)
        
        groupId = intent.getIntExtra(EXTRA_GROUP_ID, -1)
        groupName = intent.getStringExtra(EXTRA_GROUP_NAME) ?: "未知分组"
        userId = getSavedUserId()
        
        // Finishing here, before initViews, means no lateinit view or adapter is set; the return
        // keeps the loads below from running and touching them.
        if (groupId == -1) {
            CustomToast.showShort(this, "分组ID无效")
            finish()
            return
        }
        
        // initViews must come before the loads: loadAllPhones calls the adapter and the progress
        // bar immediately, and reading an unset lateinit property throws.
        initViews()
        setupListeners()
        
        // 加载VIP套餐数据
        loadVipLevels()
        
        // 加载分组现有设备和所有设备
        loadExistingGroupDevices()
        // Both requests run at the same time and each hides the shared progress bar when its own
        // answer arrives.
        loadAllPhones()
    }

    /**
     * 获取VIP套餐数据
     */
    private fun loadVipLevels() {
        // Stores each level by its id. A non-200 answer or a failure leaves the map as it was, and
        // a failure is only logged, with nothing shown to the user.
        RetrofitManager.apiService.getVipLevels().enqueue(object : Callback<BaseResponse<List<VipLevel>>> {
            override fun onResponse(
                call: Call<BaseResponse<List<VipLevel>>>,
                response: Response<BaseResponse<List<VipLevel>>>
            ) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.code == 200) {
                        body.data?.forEach { vipLevel ->
                            vipLevelMap[vipLevel.id] = vipLevel
                        }
                        adapter.notifyDataSetChanged() // 刷新列表以更新套餐名称
                    }
                }
            }

            override fun onFailure(call: Call<BaseResponse<List<VipLevel>>>, t: Throwable) {
                Log.e(TAG, "获取VIP套餐数据失败", t)
            }
        })
    }

    private fun initViews() {
        recyclerView = findViewById(R.id.recycler_view)
        progressBar = findViewById(R.id.progress_bar)
        emptyView = findViewById(R.id.empty_view)
        btnConfirm = findViewById(R.id.btn_confirm)
        tabContainer = findViewById(R.id.tab_container)
        
        // 设置标题
        findViewById<TextView>(R.id.title_text).text = "添加设备到 $groupName"
        
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The lambda's two arguments are ignored; every selection change recomputes the count from
        // the adapter.
        adapter = SelectableGroupDeviceAdapter(deviceList, vipLevelMap) { _, _ ->
            updateConfirmButtonState()
        }
        recyclerView.adapter = adapter
        
        // 设置"全部"标签为默认选中状态
        setCurrentTab(findViewById(R.id.tab_all), -1)
    }

    private fun setupListeners() {
        findViewById<View>(R.id.btn_back).setOnClickListener {
            finish()
        }
        
        // The button is also disabled while nothing is selected, but this check still shows a hint
        // if the listener is reached with zero devices selected.
        btnConfirm.setOnClickListener {
            if (adapter.getSelectedCount() == 0) {
                CustomToast.showShort(this, "请至少选择一个设备")
            } else {
                updateGroup()
            }
        }
        
        // 设置全部标签点击事件
        findViewById<TextView>(R.id.tab_all).setOnClickListener { view ->
            setCurrentTab(view as TextView, -1)
            // Passing -1 sends control to loadAllPhones, which reloads the full list and rebuilds
            // the group tabs as well.
            loadGroupDevices(-1) // 加载所有设备
        }
    }

    /**
     * Clears the list and shows the empty view before the request, so the previous tab's devices
     * are not visible while waiting. On a 200 answer it refills deviceList with the non-expired
     * devices and, when groups come back, rebuilds the tabs.
     */
    private fun loadAllPhones() {
        showLoading(true)
        deviceList.clear()
        adapter.notifyDataSetChanged()
        showEmptyView(true)
        
        RetrofitManager.apiService.getAllPhones(userId).enqueue(object : Callback<BaseResponse<DeviceListResponse>> {
            override fun onResponse(call: Call<BaseResponse<DeviceListResponse>>, response: Response<BaseResponse<DeviceListResponse>>) {
                // A group tab picked meanwhile shows its own list.
                if (currentTabId != -1) return
                if (response.isSuccessful) {
                    val baseResponse = response.body()
                    if (baseResponse?.code == 200) {
                        val deviceListResponse = baseResponse.data
                        // 清空分组列表
                        groupList.clear()
                        // 处理未过期的设备
                        val nonExpiredDevices = deviceListResponse.nonExpiredIDsData
                        // A null or empty device list leaves deviceList empty and shows the empty
                        // view, but the group tabs are still processed below.
                        if (nonExpiredDevices != null && nonExpiredDevices.isNotEmpty()) {
                            // A second tap on "全部" has filled the list already.
                            deviceList.clear()
                            deviceList.addAll(deviceListResponse.nonExpiredIDsData)
                            adapter.notifyDataSetChanged()
                            showEmptyView(false)
                        } else {
                            showEmptyView(true)
                        }
                        // 处理分组列表
                        val groups = deviceListResponse.group
                        // With no groups in the answer createGroupTabs is skipped, so tabs built
                        // by an earlier load stay on screen.
                        if (groups != null && groups.isNotEmpty()) {
                            groupList.addAll(deviceListResponse.group)
                            createGroupTabs()
                        }
                    } else {
                        val errorMsg = baseResponse?.msg ?: "获取设备列表失败"
                        CustomToast.showShort(this@AddGroupDeviceActivity, errorMsg)
                        showEmptyView(true)
                    }
                } else {
                    CustomToast.showShort(this@AddGroupDeviceActivity, "网络请求失败: ${response.code()}")
                    showEmptyView(true)
                }
                // The stale-answer return above skips this line, leaving the progress bar to the
                // request of the tab that is now selected.
                showLoading(false)
            }

            override fun onFailure(call: Call<BaseResponse<DeviceListResponse>>, t: Throwable) {
                Log.e(TAG, "获取设备列表失败", t)
                if (currentTabId != -1) return
                CustomToast.showShort(this@AddGroupDeviceActivity, "网络连接失败")
                showLoading(false)
                showEmptyView(true)
            }
        })
    }
    
    /**
     * Any ID other than -1 fetches that group's devices with the same arguments
     * loadExistingGroupDevices uses and, if the tab is still selected, puts them into deviceList
     * through filterDevicesByTab.
     */
    private fun loadGroupDevices(tabGroupId: Int) {
        if (tabGroupId == -1) { // 点击了"全部"
            loadAllPhones()
            return
        }
        
        showLoading(true)
        deviceList.clear()
        adapter.notifyDataSetChanged()
        showEmptyView(true)
        
        RetrofitManager.apiService.getGroupDevices(tabGroupId, 100, "desc", getSavedUserId())
            .enqueue(object : Callback<BaseResponse<List<DeviceInfo>>> {
                override fun onResponse(
                    call: Call<BaseResponse<List<DeviceInfo>>>,
                    response: Response<BaseResponse<List<DeviceInfo>>>
                ) {
                    // The answer of a tab that is no longer selected is dropped.
                    if (currentTabId != tabGroupId) return
                    if (response.isSuccessful) {
                        val baseResponse = response.body()
                        if (baseResponse?.code == 200) {
                            // A null data field counts as an empty group, which ends in the empty
                            // view.
                            val groupDevices = baseResponse.data ?: emptyList()
                            filterDevicesByTab(tabGroupId, groupDevices)
                        } else {
                            val errorMsg = baseResponse?.msg ?: "获取分组设备失败"
                            CustomToast.showShort(this@AddGroupDeviceActivity, errorMsg)
                            showEmptyView(true)
                        }
                    } else {
                        CustomToast.showShort(this@AddGroupDeviceActivity, "网络请求失败: ${response.code()}")
                        showEmptyView(true)
                    }
                    showLoading(false)
                }

                override fun onFailure(call: Call<BaseResponse<List<DeviceInfo>>>, t: Throwable) {
                    Log.e(TAG, "获取分组设备失败", t)
                    if (currentTabId != tabGroupId) return
                    CustomToast.showShort(this@AddGroupDeviceActivity, "网络连接失败")
                    showLoading(false)
                    showEmptyView(true)
                }
            })
    }
    
    /**
     * Loads the target group (groupId), not the tab being viewed, so it never touches deviceList
     * or checks currentTabId. A non-200 answer or a failure leaves existingGroupDevicesLoaded
     * unchanged.
     */
    private fun loadExistingGroupDevices() {
        showLoading(true)
        RetrofitManager.apiService.getGroupDevices(groupId, 100, "desc", getSavedUserId())
            .enqueue(object : Callback<BaseResponse<List<DeviceInfo>>> {
                override fun onResponse(
                    call: Call<BaseResponse<List<DeviceInfo>>>,
                    response: Response<BaseResponse<List<DeviceInfo>>>
                ) {
                    if (response.isSuccessful) {
                        val baseResponse = response.body()
                        if (baseResponse?.code == 200) {
                            val groupDevices = baseResponse.data ?: emptyList()
                            // Clearing first makes a reload started from updateGroup replace the
                            // map instead of adding to it.
                            existingGroupDevices.clear()
                            groupDevices.forEach { device ->
                                existingGroupDevices[device.phone_id] = device.over_time
                            }
                            existingGroupDevicesLoaded = true
                            Log.d(TAG, "已加载分组现有设备: ${existingGroupDevices.size}个")
                        }
                    }
                    showLoading(false)
                }

                override fun onFailure(call: Call<BaseResponse<List<DeviceInfo>>>, t: Throwable) {
                    Log.e(TAG, "获取分组现有设备失败", t)
                    showLoading(false)
                }
            })
    }
    
    private fun updateGroup() {
        val newDevices = adapter.getSelectedDevices()
        if (newDevices.isEmpty()) {
            CustomToast.showShort(this, "请至少选择一个设备")
            return
        }
        // Sent without the group's current devices, the request would take them out of the group.
        if (!existingGroupDevicesLoaded) {
            CustomToast.showShort(this, "分组现有设备未加载，请稍后重试")
            // The reload only refills the map; nothing is resent automatically, so the user has to
            // tap confirm again once it has finished.
            loadExistingGroupDevices()
            return
        }
        
        showLoading(true)
        
        // 合并现有设备和新选择的设备
        val mergedDevices = HashMap<Int, String>()
        // The request carries every device of the group, not only the new ones, so the existing
        // map has to be loaded first; updateGroup sends nothing until that load has succeeded.
        mergedDevices.putAll(existingGroupDevices) // 先放入现有设备
        // Example: existing {5→"a", 7→"b"} and selected {7→"c", 9→"d"} merge to {5→"a", 7→"c",
        // 9→"d"}, so the log line reports 2, 2 and 3.
        mergedDevices.putAll(newDevices) // 再放入新选择的设备（会覆盖同ID的设备）
        
        Log.d(TAG, "原有设备: ${existingGroupDevices.size}个, 新选择设备: ${newDevices.size}个, 合并后: ${mergedDevices.size}个")
        
        // Arguments are positional, so their order must match the UpdateGroupRequest constructor.
        val request = UpdateGroupRequest(
            groupId,
            mergedDevices,
            groupName,
            userId
        )
        
        RetrofitManager.apiService.updateGroup(request)
            .enqueue(object : Callback<BaseResponse<Any>> {
                override fun onResponse(
                    call: Call<BaseResponse<Any>>,
                    response: Response<BaseResponse<Any>>
                ) {
                    showLoading(false)
                    if (response.isSuccessful) {
                        val baseResponse = response.body()
                        if (baseResponse?.code == 200) {
                            CustomToast.showShort(this@AddGroupDeviceActivity, "添加设备成功")
                            // RESULT_OK tells the caller the group changed; leaving through the
                            // back button finishes without a result, which the caller receives as
                            // RESULT_CANCELED.
                            setResult(RESULT_OK)
                            finish()
                        } else {
                            val errorMsg = baseResponse?.msg ?: "添加设备失败"
                            // On any failure the page stays open with the selection kept, so the
                            // user can tap confirm again.
                            CustomToast.showShort(this@AddGroupDeviceActivity, errorMsg)
                        }
                    } else {
                        CustomToast.showShort(this@AddGroupDeviceActivity, "网络请求失败: ${response.code()}")
                    }
                }

                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    Log.e(TAG, "更新分组失败", t)
                    CustomToast.showShort(this@AddGroupDeviceActivity, "网络连接失败")
                    showLoading(false)
                }
            })
    }
    
    /**
     * Rebuilds the tab row from groupList on each call, and the target group itself never gets a
     * tab.
     */
    private fun createGroupTabs() {
        // 清除现有标签（除了"全部"标签）
        for (i in tabContainer.childCount - 1 downTo 0) { // 从后向前删除
            val child = tabContainer.getChildAt(i)
            if (child.id != R.id.tab_all) {
                tabContainer.removeView(child)
            }
        }
        
        // 添加分组标签（排除当前要添加到的分组）
        groupList.forEach { group ->
            if (group.id != groupId) { // 排除当前分组
                val tabView = TextView(this)
                tabView.text = group.group_name
                tabView.setPadding(dpToPx(20), 0, dpToPx(20), 0)
                tabView.gravity = Gravity.CENTER
                tabView.textSize = 14f
                tabView.setTextColor(ContextCompat.getColor(tabView.context, R.color.colorTextSecondary))
                tabView.background = ContextCompat.getDrawable(tabView.context, R.drawable.tab_indicator)
                tabView.isSelected = false
                
                // 设置布局参数
                val layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                tabView.layoutParams = layoutParams
                
                // 设置标签点击事件
                tabView.setOnClickListener {
                    // setCurrentTab runs before the load so that currentTabId already equals
                    // group.id when the new request's callback compares them.
                    setCurrentTab(tabView, group.id)
                    loadGroupDevices(group.id) // 加载该分组的设备
                }
                
                tabContainer.addView(tabView)
            }
        }
    }
    
    /**
     * With -1 it only refreshes the current list. With a group ID it replaces deviceList when
     * groupDevices is non-null, and does nothing when it is null.
     */
    private fun filterDevicesByTab(tabGroupId: Int, groupDevices: List<DeviceInfo>? = null) {
        if (tabGroupId == -1) {
            // 显示全部设备
            adapter.notifyDataSetChanged()
            showEmptyView(deviceList.isEmpty())
        } else {
            // 显示指定分组的设备
            if (groupDevices != null) {
                deviceList.clear()
                deviceList.addAll(groupDevices)
                adapter.notifyDataSetChanged()
                showEmptyView(deviceList.isEmpty())
            }
        }
    }
    
    /**
     * Every TextView child of tabContainer is reset, including "全部" since it sits in the same
     * container, and then only the given tab is marked selected.
     */
    private fun setCurrentTab(tab: TextView, tabGroupId: Int) {
        // 重置所有标签为未选中状态
        for (i in 0 until tabContainer.childCount) {
            val child = tabContainer.getChildAt(i)
            if (child is TextView) {
                child.isSelected = false
                child.setTextColor(ContextCompat.getColor(this, R.color.colorTextSecondary))
            }
        }
        
        // 设置当前标签为选中状态
        tab.isSelected = true
        tab.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
        // Assigned last; all list callbacks compare their own tab ID against this value.
        currentTabId = tabGroupId
    }

    /**
     * Example: three selected devices give an enabled button labelled "确认 (3)" with the blue
     * background; zero selected gives a disabled "确认" with the gray background.
     */
    private fun updateConfirmButtonState() {
        val selectedCount = adapter.getSelectedCount()
        btnConfirm.isEnabled = selectedCount > 0
        
        if (selectedCount > 0) {
            btnConfirm.text = "确认 ($selectedCount)"
            btnConfirm.setBackgroundResource(R.drawable.bg_blue_button)
        } else {
            btnConfirm.text = "确认"
            btnConfirm.setBackgroundResource(R.drawable.bg_gray_button)
        }
    }

    private fun showLoading(show: Boolean) {
        progressBar.isVisible = show
    }

    /**
     * The list and the empty view always get opposite visibility.
     */
    private fun showEmptyView(show: Boolean) {
        emptyView.isVisible = show
        recyclerView.isVisible = !show
    }
    
    /**
     * Reads the preferences on every call, and loadGroupDevices and loadExistingGroupDevices call
     * it again instead of using userId; 0 when no ID is stored.
     */
    private fun getSavedUserId(): Int {
        val sharedPrefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        return sharedPrefs.getInt("user_id", 0)
    }
    
    /**
     * The result is truncated, not rounded: 20 dp at density 2.625 gives 52.5, which becomes 52
     * px.
     */
    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        return (dp * density).toInt()
    }
}
