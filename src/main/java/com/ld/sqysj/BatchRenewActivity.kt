/*
 * Shows the signed-in user's non-expired devices for batch renewal, grouped into tabs by VIP level
 * name and, inside a level, into buttons by hardware config. The user ticks devices and then moves
 * on to RenewPackageActivity. Loading is a chain: loadDevices fetches devices, loadVipLevels
 * fetches level configs, processVipConfigData and processDeviceData build the lookup maps and
 * tabs, and updateDeviceConfigButtons and filterDevices fill the list. The tab (currentVipLevel)
 * and the config button (currentVipId) together decide which devices in allDevices are copied into
 * currentDevices, which is the list DeviceAdapter draws. Selection is kept in selectedDevices as
 * device ids, and the select-all box and the count label are recomputed after every change.
 */
package com.ld.sqysj

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.ld.sqysj.network.RetrofitManager
import com.ld.sqysj.network.model.BaseResponse
import com.ld.sqysj.network.model.DeviceConfig
import com.ld.sqysj.network.model.DeviceInfo
import com.ld.sqysj.network.model.DeviceListResponse
import com.ld.sqysj.network.model.VipLevel
import com.ld.sqysj.utils.CustomToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BatchRenewActivity : AppCompatActivity() {

    companion object {
        const val TAG = "BatchRenewActivity"
    }

    /**
     * These are bound in initViews by resource names looked up with getIdentifier. Almost every
     * other method touches them, so initViews must run before setupListeners and before any load
     * callback.
     */
    private lateinit var tabLayout: TabLayout
    private lateinit var androidVersionContainer: LinearLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var checkBoxSelectAll: CheckBox
    private lateinit var tvSelectedCount: TextView
    private lateinit var btnNext: Button
    private lateinit var adapter: DeviceAdapter

    // 数据相关
    private val allDevices = mutableListOf<DeviceInfo>()
    /**
     * Rows the adapter draws. filterDevices rebuilds this list from allDevices, and the sort
     * methods reorder it in place. allDevices keeps the server order, so any refilter drops a
     * chosen sort.
     */
    private val currentDevices = mutableListOf<DeviceInfo>()
    /**
     * Holds DeviceInfo.id, not phone_id. Because it is a set, ticking a device twice or running
     * select-all over rows already ticked adds no duplicates, and ids stay selected across sorts.
     */
    private val selectedDevices = mutableSetOf<Int>() // 存储选中的设备ID
    /**
     * mutableSetOf keeps first-seen order and drops repeats, so each level name gets one tab,
     * ordered by the first device that uses it.
     */
    private val vipLevels = mutableSetOf<String>() // VIP等级列表
    /**
     * Holds the selected tab's text. Buttons and rows appear only when this equals a key of
     * vipConfigsMap and the values in deviceVipNameMap.
     */
    private var currentVipLevel: String = "" // 当前选中的VIP等级
    /**
     * Zero means no config has been picked. updateDeviceConfigButtons replaces it with the level's
     * first config id when it is zero or is not among that level's configs.
     */
    private var currentVipId: Int = 0 // 当前选中的配置ID
    private val vipConfigList = mutableListOf<VipLevel>() // 存储VIP配置列表
    /**
     * Filled by processVipConfigData. Entries that share a vip_name are grouped in server order,
     * one button per entry, and entries whose device_json fails to parse are left out.
     */
    private val vipConfigsMap = mutableMapOf<String, MutableList<VipConfigInfo>>() // VIP等级与配置的映射
    /**
     * Keyed by DeviceInfo.id. A device whose vip_id matches no config gets no entry, and
     * filterDevices then compares it as an empty name.
     */
    private val deviceVipNameMap = mutableMapOf<Int, String>() // 设备ID与VIP名称的映射

    // 存储VIP配置信息的类
    data class VipConfigInfo(
        val id: Int,
        val configText: String, // 显示文本，如 "3+32G"
        val memory: String,
        val storage: String
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 设置屏幕方向为竖屏
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // getIdentifier returns 0 when no layout of that name exists, and setContentView then
        // throws. The catch closes the screen before initViews can look up views in a layout that
        // was never set.
        try {
            setContentView(
                resources.getIdentifier(
                    "activity_batch_renew",
                    "layout",
                    packageName
                )
            )
        } catch (e: Exception) {
            CustomToast.showShort(this, "无法加载布局: 与服务器连接异常")
            finish()
            return
        }

        // The order matters: views must be bound before listeners are attached, and the network
        // load comes last because its callbacks write to the tabs and the list.
        initViews()
        setupListeners()
        loadDevices()
    }

    private fun initViews() {
        tabLayout = findViewById(resources.getIdentifier("tab_layout", "id", packageName))
        androidVersionContainer =
            findViewById(resources.getIdentifier("android_version_container", "id", packageName))
        recyclerView = findViewById(resources.getIdentifier("rv_devices", "id", packageName))
        checkBoxSelectAll = findViewById(resources.getIdentifier("cb_select_all", "id", packageName))
        tvSelectedCount = findViewById(resources.getIdentifier("tv_selected_count", "id", packageName))
        btnNext = findViewById(resources.getIdentifier("btn_next", "id", packageName))

        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = DeviceAdapter()
        recyclerView.adapter = adapter

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // 切换设备等级时清空选择的设备
                selectedDevices.clear()
                // filterDevices below refreshes the adapter and the count.
                checkBoxSelectAll.isChecked = false
                // The tab text is the level name, because processDeviceData creates each tab with
                // setText(level).
                currentVipLevel = tab.text.toString()
                // This runs before filterDevices so that currentVipId is first moved to a config
                // of the new level. Otherwise the filter would still use the previous level's
                // config id.
                updateDeviceConfigButtons()
                filterDevices()
            }

            // Selecting a tab that is already selected lands here and changes nothing. For that
            // reason processDeviceData refreshes the buttons and the list itself after it selects
            // the first tab.
            override fun onTabReselected(tab: TabLayout.Tab) {}
            override fun onTabUnselected(tab: TabLayout.Tab) {}
        })

        // 返回按钮
        findViewById<View>(resources.getIdentifier("btn_back", "id", packageName)).setOnClickListener {
            finish()
        }

        // 排序按钮
        findViewById<View>(resources.getIdentifier("btn_sort", "id", packageName)).setOnClickListener { 
            showSortOptionsDialog()
        }
    }

    private fun setupListeners() {
        // 全选复选框: a click listener, so select-all following the rows never changes the selection
        checkBoxSelectAll.setOnClickListener {
            // A click listener runs after the CheckBox has already toggled, so isChecked here is
            // the new state.
            if (checkBoxSelectAll.isChecked) {
                // 全选当前过滤后的设备
                currentDevices.forEach { selectedDevices.add(it.id) }
            } else {
                // 清空所有已选设备
                selectedDevices.clear()
            }
            // Every row is rebound because each row's checkbox reads its state from
            // selectedDevices only in onBindViewHolder.
            adapter.notifyDataSetChanged()
            updateSelectedCount()
        }

        // 下一步按钮
        btnNext.setOnClickListener {
            if (selectedDevices.isEmpty()) {
                CustomToast.showShort(this, "请选择至少一个设备")
                return@setOnClickListener
            }

            // 跳转到套餐选择页面
            val intent = Intent(this, RenewPackageActivity::class.java)
            // 传递选中的设备和当前选择的VIP配置ID
            val selectedDeviceList = allDevices.filter { selectedDevices.contains(it.id) }
                .map { device ->
                    // 创建新的设备信息对象，包含VIP名称和配置
                    val vipName = deviceVipNameMap[device.id] ?: device.vip_level
                    // Copies are built so that vip_level can carry the display label, while the
                    // objects in allDevices keep their own vip_level. For example, a device in
                    // level SVIP with configText 4+64G is sent with vip_level "SVIP 4+64G".
                    DeviceInfo(
                        id = device.id,
                        phone_id = device.phone_id,
                        nick_name = device.nick_name,
                        over_time = device.over_time,
                        android_version = device.android_version,
                        vip_level = "$vipName ${device.configText}",
                        vip_id = device.vip_id,
                        configText = device.configText
                    )
                }
            // putParcelableArrayListExtra takes an ArrayList of Parcelable items, so this compiles
            // only because DeviceInfo is Parcelable. The list follows allDevices order, not the
            // order on screen.
            intent.putParcelableArrayListExtra("selectedDevices", ArrayList(selectedDeviceList))
            // Selection is cleared whenever the tab or the chosen config changes, and rows can
            // only be ticked from currentDevices. So the ticked devices all come from rows
            // filtered by this same currentVipId.
            intent.putExtra("vipId", currentVipId)
            startActivity(intent)
        }
    }

    private fun loadDevices() {
        val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // getInt falls back to 0 when user_id is absent, and 0 is read as not signed in.
        val userId = prefs.getInt("user_id", 0)

        if (userId == 0) {
            CustomToast.showShort(this, "用户未登录")
            finish()
            return
        }

        RetrofitManager.apiService.getAllPhones(userId)
            .enqueue(object : Callback<BaseResponse<DeviceListResponse>> {
                override fun onResponse(
                    call: Call<BaseResponse<DeviceListResponse>>,
                    response: Response<BaseResponse<DeviceListResponse>>
                ) {
                    if (response.isSuccessful) {
                        val data = response.body()?.data
                        // A successful response with null data ends the chain quietly, without
                        // loading levels or showing a toast.
                        if (data != null) {
                            allDevices.clear()
                            // Only nonExpiredIDsData is kept, so expired devices never enter
                            // allDevices. A null list leaves allDevices empty, and loading still
                            // continues.
                            data.nonExpiredIDsData?.let { allDevices.addAll(it) }
                            // 获取VIP配置
                            loadVipLevels()
                        }
                    } else {
                        CustomToast.showShort(
                            this@BatchRenewActivity,
                            "获取设备失败: ${response.message()}"
                        )
                    }
                }

                override fun onFailure(call: Call<BaseResponse<DeviceListResponse>>, t: Throwable) {
                    CustomToast.showShort(this@BatchRenewActivity, "网络连接失败")
                }
            })
    }

    private fun loadVipLevels() {
        // Levels are fetched only after devices arrive, because processDeviceData needs both
        // lists. This is the only caller.
        RetrofitManager.apiService.getVipLevels()
            .enqueue(object : Callback<BaseResponse<List<VipLevel>>> {
                override fun onResponse(
                    call: Call<BaseResponse<List<VipLevel>>>,
                    response: Response<BaseResponse<List<VipLevel>>>
                ) {
                    if (response.isSuccessful) {
                        val body = response.body()
                        // HTTP success is not enough: the body's own code must also be 200. Any
                        // other code is logged with the body's msg, and no tabs are built.
                        if (body != null && body.code == 200) {
                            // 保存VIP配置列表
                            vipConfigList.clear()
                            vipConfigList.addAll(body.data)

                            // 处理VIP配置数据
                            processVipConfigData()
                            
                            // 在VIP配置加载完成后，处理设备数据
                            processDeviceData()
                        } else {
                            Log.e(TAG, "获取VIP等级失败: ${body?.msg}")
                            CustomToast.showShort(this@BatchRenewActivity, "获取VIP等级信息失败")
                        }
                    } else {
                        Log.e(TAG, "获取VIP等级失败: ${response.code()}")
                        CustomToast.showShort(this@BatchRenewActivity, "获取VIP等级信息失败")
                    }
                }

                override fun onFailure(call: Call<BaseResponse<List<VipLevel>>>, t: Throwable) {
                    Log.e(TAG, "获取VIP等级失败", t)
                    CustomToast.showShort(this@BatchRenewActivity, "网络错误，无法获取VIP等级信息")
                }
            })
    }

    // 处理VIP配置数据
    private fun processVipConfigData() {
        // The map is rebuilt from scratch, so processing again cannot append configs twice.
        vipConfigsMap.clear()
        
        // 解析每个VIP等级的配置
        vipConfigList.forEach { vipLevel ->
            try {
                // A new Gson is made for each entry. Any exception from parsing, or from reading
                // memory and storage, skips only this entry, so one bad device_json does not drop
                // the others.
                val config = Gson().fromJson(vipLevel.device_json, DeviceConfig::class.java)
                // For memory "3" and storage "32" this gives "3+32G". It is the button label and
                // uses the same formula that processDeviceData uses for device.configText.
                val configText = "${config.memory}+${config.storage}G"
                
                val configInfo = VipConfigInfo(
                    id = vipLevel.id,
                    configText = configText,
                    memory = config.memory,
                    storage = config.storage
                )
                
                // 将配置添加到对应VIP等级的列表中
                val configsList = vipConfigsMap.getOrPut(vipLevel.vip_name) { mutableListOf() }
                // getOrPut creates the list the first time a name appears. Several config entries
                // with the same level name therefore become several buttons under one tab.
                configsList.add(configInfo)
                
                Log.d(TAG, "VIP配置: ${vipLevel.vip_name}, ID: ${vipLevel.id}, 配置: $configText")
            } catch (e: Exception) {
                Log.e(TAG, "解析VIP配置失败: ${vipLevel.device_json}", e)
            }
        }
    }

    // 处理设备数据，提取VIP等级和对应的配置
    private fun processDeviceData() {
        // Both are reset before the pass over allDevices, so they describe only the current device
        // list.
        vipLevels.clear()
        deviceVipNameMap.clear()
        
        allDevices.forEach { device ->
            // 找到对应的VIP配置项
            val vipConfig = vipConfigList.find { it.id == device.vip_id }
            
            // Matching compares the device's vip_id with the config entry's id, and the first
            // entry that matches wins.
            if (vipConfig != null) {
                // 设置VIP名称映射
                deviceVipNameMap[device.id] = vipConfig.vip_name
                
                // 解析设备的实际配置
                try {
                    val config = Gson().fromJson(vipConfig.device_json, DeviceConfig::class.java)
                    // configText is written onto the shared DeviceInfo object, so the adapter and
                    // the next-step copies read the same label. Unlike processVipConfigData, a
                    // parse failure here keeps the device and labels it "未知配置" instead of dropping
                    // it.
                    device.configText = "${config.memory}+${config.storage}G"
                } catch (e: Exception) {
                    device.configText = "未知配置"
                    Log.e(TAG, "解析设备配置失败: ${vipConfig.device_json}", e)
                }
                
                // 添加VIP名称到等级集合
                vipLevels.add(vipConfig.vip_name)
            } else {
                // 如果找不到对应的VIP配置，设置默认值
                device.configText = "未知配置"
                Log.e(TAG, "未找到匹配的VIP配置: vipId = ${device.vip_id}")
            }
        }

        // 更新TabLayout
        tabLayout.removeAllTabs()
        // Tabs come only from level names that some device uses, so a configured level with no
        // devices gets no tab.
        vipLevels.forEach { level ->
            tabLayout.addTab(tabLayout.newTab().setText(level))
        }

        // 默认选中第一个等级
        if (vipLevels.isNotEmpty()) {
            // first() is the level name of the first device in allDevices that had a matching
            // config.
            currentVipLevel = vipLevels.first()
            tabLayout.getTabAt(0)?.select()
        }

        // These calls are made explicitly because selecting a tab that is already selected goes to
        // onTabReselected, which does nothing. They make sure the buttons and the list are built
        // after loading in every case.
        updateDeviceConfigButtons()
        filterDevices()
    }

    private fun updateDeviceConfigButtons() {
        // The container is emptied first even when the level has no configs, so buttons from a
        // previous level never stay behind. On that early return currentVipId is left unchanged.
        androidVersionContainer.removeAllViews()
        
        // 获取当前VIP等级的所有配置
        val configs = vipConfigsMap[currentVipLevel] ?: return
        if (configs.isEmpty()) return
        
        // 如果currentVipId为0或者当前配置列表中没有对应的ID，则选择第一个配置
        if (currentVipId == 0 || !configs.any { it.id == currentVipId }) {
            // Example: the configs of level VIP have ids 7 and 9. If currentVipId is 12 from
            // another level, it becomes 7; if it is 9, it stays 9.
            currentVipId = configs.firstOrNull()?.id ?: 0
        }

        configs.forEach { config ->
            val button = Button(this).apply {
                text = config.configText
                textSize = 14f
                setPadding(dip2px(16), 0, dip2px(16), 0)
                // 设置按钮的宽度为包裹内容，这样可以并排显示
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    dip2px(40)
                ).apply {
                    marginEnd = dip2px(8) // 添加右边距，防止按钮太靠近
                }

                // The chosen config gets the filled drawable and white text, and the others get
                // the outline drawable and gray text. This is how the button row shows the current
                // choice.
                if (config.id == currentVipId) {
                    background = getDrawable(
                        resources.getIdentifier(
                            "bg_button_primary",
                            "drawable",
                            packageName
                        )
                    )
                    setTextColor(getColor(android.R.color.white))
                } else {
                    background = getDrawable(
                        resources.getIdentifier(
                            "bg_button_outline",
                            "drawable",
                            packageName
                        )
                    )
                    setTextColor(getColor(android.R.color.darker_gray))
                }

                setOnClickListener {
                    // Tapping the button that is already chosen keeps the selection. Tapping a
                    // different config clears it, because that config filters in a different set
                    // of devices.
                    if (currentVipId != config.id) {
                        selectedDevices.clear()
                        checkBoxSelectAll.isChecked = false
                    }
                    currentVipId = config.id
                    // Each button's style is fixed when it is created, so the highlight moves by
                    // rebuilding every button from scratch.
                    updateDeviceConfigButtons()
                    filterDevices()
                }
            }
            androidVersionContainer.addView(button)
        }
    }

    private fun filterDevices() {
        currentDevices.clear()
        allDevices.forEach { device ->
            val deviceVipName = deviceVipNameMap[device.id] ?: ""
            // A device shows only when both its level name and its exact vip_id match. For
            // example, with tab VIP and currentVipId 7, a VIP device with vip_id 9 stays hidden
            // until the 9 button is pressed.
            if (deviceVipName == currentVipLevel && device.vip_id == currentVipId) {
                currentDevices.add(device)
            }
        }
        adapter.notifyDataSetChanged()
        // Setting select-all afterwards does not fire its click listener, so it only reflects the
        // state. It is checked only when the list is non-empty and every row is selected.
        updateSelectedCount()
        
        // 更新全选状态
        checkBoxSelectAll.isChecked = currentDevices.isNotEmpty() && 
            currentDevices.all { selectedDevices.contains(it.id) }
    }

    private fun updateSelectedCount() {
        // The count covers the whole selection set and is labelled with the current level name.
        // For example, 3 ticked devices under VIP reads (3台VIP设备).
        val count = selectedDevices.size
        tvSelectedCount.text = "(${count}台${currentVipLevel}设备)"
    }

    private fun dip2px(dp: Int): Int {
        val scale = resources.displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 10 dp at density
        // 1.75 is 17.5, plus 0.5 gives 18.0, stored as 18.
        return (dp * scale + 0.5f).toInt()
    }

    // 设备列表适配器
    inner class DeviceAdapter : RecyclerView.Adapter<DeviceAdapter.ViewHolder>() {

        /**
         * Each holder looks up its views once, by resource name, and reuses them across binds.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val cbSelect: CheckBox = view.findViewById(
                view.resources.getIdentifier(
                    "cb_select",
                    "id",
                    view.context.packageName
                )
            )
            val tvVipLevel: TextView = view.findViewById(
                view.resources.getIdentifier(
                    "tv_vip_level",
                    "id",
                    view.context.packageName
                )
            )
            val tvDeviceName: TextView = view.findViewById(
                view.resources.getIdentifier(
                    "tv_device_name",
                    "id",
                    view.context.packageName
                )
            )
            val tvDeviceId: TextView = view.findViewById(
                view.resources.getIdentifier(
                    "tv_device_id",
                    "id",
                    view.context.packageName
                )
            )
            val tvRemainingTime: TextView = view.findViewById(
                view.resources.getIdentifier(
                    "tv_remaining_time",
                    "id",
                    view.context.packageName
                )
            )
            val tvAndroidVersion: TextView = view.findViewById(
                view.resources.getIdentifier(
                    "tv_android_version",
                    "id",
                    view.context.packageName
                )
            )
        }

        /**
         * attachToRoot is false because RecyclerView attaches the row itself. The parent is still
         * passed so the row's layout params resolve against it.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(
                    parent.resources.getIdentifier(
                        "item_device_renew",
                        "layout",
                        parent.context.packageName
                    ), parent, false
                )
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Rows index currentDevices, so every change to that list in this class is followed by
            // notifyDataSetChanged. The label falls back to the device's own vip_level when no
            // config matched its vip_id, and the text colour is picked by the lower-cased name.
            val device = currentDevices[position]

            // 获取设备的VIP名称
            val vipName = deviceVipNameMap[device.id] ?: device.vip_level

            // 设置VIP等级和配置
            holder.tvVipLevel.text = "$vipName ${device.configText}"

            // 设置VIP等级颜色
            when (vipName.lowercase(Locale.getDefault())) {
                "vip" -> holder.tvVipLevel.setTextColor(
                    resources.getColor(
                        android.R.color.holo_orange_light
                    )
                )

                "gvip" -> holder.tvVipLevel.setTextColor(
                    resources.getColor(
                        android.R.color.holo_green_light
                    )
                )

                "svip" -> holder.tvVipLevel.setTextColor(
                    resources.getColor(android.R.color.holo_purple)
                )

                "xvip" -> holder.tvVipLevel.setTextColor(
                    resources.getColor(
                        android.R.color.holo_blue_bright
                    )
                )

                else -> holder.tvVipLevel.setTextColor(
                    resources.getColor(
                        android.R.color.holo_blue_light
                    )
                )
            }

            // 设置设备昵称
            holder.tvDeviceName.text = device.nick_name
            // 设置设备ID
            holder.tvDeviceId.text = "ID ${device.phone_id}"

            // 设置安卓版本
            holder.tvAndroidVersion.text = "安卓${device.android_version}"

            // 计算剩余天数和小时
            try {
                // A new SimpleDateFormat is built on every bind. over_time must follow yyyy-MM-dd
                // HH:mm:ss and is read in the device's default time zone, and any exception while
                // parsing shows 未知.
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val overTime = sdf.parse(device.over_time)
                val now = Date()

                // A time equal to or earlier than now counts as expired.
                if (overTime != null && overTime.after(now)) {
                    val diffMillis = overTime.time - now.time
                    // One day is 86,400,000 ms, which still fits in an Int. Dividing the Long
                    // difference by it truncates toward zero.
                    val diffDays = diffMillis / (24 * 60 * 60 * 1000)
                    // Example: 2 days, 5 hours and 30 minutes left is 192,600,000 ms. That gives 2
                    // days, then 5 hours from the remainder within the day, and 30 minutes from
                    // the remainder within the hour.
                    val diffHours = (diffMillis % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000)
                    val diffMinutes = (diffMillis % (60 * 60 * 1000)) / (60 * 1000)

                    // With a day or more left the label shows days and hours, such as 2天5时. Under
                    // a day it shows hours and minutes, such as 0时45分.
                    if (diffDays > 0) {
                        holder.tvRemainingTime.text =
                            "${diffDays}天${diffHours}时"
                    } else {
                        holder.tvRemainingTime.text = "${diffHours}时${diffMinutes}分"
                    }
                } else {
                    holder.tvRemainingTime.text = "已过期"
                }
            } catch (e: Exception) {
                holder.tvRemainingTime.text = "未知"
            }

            // 设置选中状态
            holder.cbSelect.isChecked = selectedDevices.contains(device.id)

            // The listener is replaced on every bind because holders are recycled, and each one
            // captures the device of this bind. The list is not rebound, since the tapped box
            // already shows its new state.
            holder.cbSelect.setOnClickListener {
                if (holder.cbSelect.isChecked) {
                    selectedDevices.add(device.id)
                } else {
                    selectedDevices.remove(device.id)
                }
                updateSelectedCount()
                // Keeps select-all in step with the rows.
                checkBoxSelectAll.isChecked = currentDevices.isNotEmpty() &&
                        currentDevices.all { selectedDevices.contains(it.id) }
            }

            holder.itemView.setOnClickListener {
                // performClick toggles the checkbox and then runs its listener, so tapping
                // anywhere on the row acts like tapping the box.
                holder.cbSelect.performClick()
            }
        }

        override fun getItemCount(): Int = currentDevices.size
    }

    // 显示排序选项对话框
    private fun showSortOptionsDialog() {
        // Item positions map to the sort methods in the when below, so the array and the branches
        // must stay in the same order.
        val options = arrayOf("到期时间升序", "到期时间降序", "设备ID升序", "设备ID降序")
        
        AlertDialog.Builder(this)
            .setTitle("选择排序方式")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> sortDevicesByExpirationAsc()
                    1 -> sortDevicesByExpirationDesc()
                    2 -> sortDevicesByIdAsc()
                    3 -> sortDevicesByIdDesc()
                }
            }
            .show()
    }
    
    // 按到期时间升序排序
    private fun sortDevicesByExpirationAsc() {
        // Only currentDevices is reordered, and the next filterDevices rebuilds it in allDevices
        // order. sortBy is stable, so devices with equal times keep their relative order.
        if (currentDevices.size > 1) {
            currentDevices.sortBy { device ->
                try {
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    sdf.parse(device.over_time)?.time ?: 0L
                } catch (e: Exception) {
                    0L // 解析失败时排在最前
                }
            }
        }
        // The refresh and the toast run even with zero or one row, when there is nothing to
        // reorder.
        adapter.notifyDataSetChanged()
        CustomToast.showShort(this, "已按到期时间升序排列")
    }
    
    // 按到期时间降序排序
    private fun sortDevicesByExpirationDesc() {
        if (currentDevices.size > 1) {
            currentDevices.sortByDescending { device ->
                try {
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    sdf.parse(device.over_time)?.time ?: 0L
                } catch (e: Exception) {
                    0L // 解析失败时排在最后
                }
            }
        }
        // Because unparseable times use 0L, the smallest key, they end up last in this sort and
        // first in the ascending one.
        adapter.notifyDataSetChanged()
        CustomToast.showShort(this, "已按到期时间降序排列")
    }
    
    // 按设备ID升序排序
    private fun sortDevicesByIdAsc() {
        if (currentDevices.size > 1) {
            // This orders by phone_id, the value each row shows as its ID, not by the
            // DeviceInfo.id used for selection.
            currentDevices.sortBy { it.phone_id }
        }
        adapter.notifyDataSetChanged()
        CustomToast.showShort(this, "已按设备ID升序排列")
    }
    
    // 按设备ID降序排序
    private fun sortDevicesByIdDesc() {
        if (currentDevices.size > 1) {
            // This mirrors sortDevicesByIdAsc. Because sortByDescending is also stable, devices
            // with equal phone_id keep their relative order rather than swapping.
            currentDevices.sortByDescending { it.phone_id }
        }
        adapter.notifyDataSetChanged()
        CustomToast.showShort(this, "已按设备ID降序排列")
    }
}
