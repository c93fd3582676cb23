/*
 * Builds a three-level purchase picker: VIP group names, then Android version plus device
 * configuration, then the individual packages, ending in a bottom-sheet purchase dialog. VIP
 * levels are loaded once at startup and grouped by name. Choosing a name sends one package request
 * per level in that group, merges the results when all have answered, and sorts them into version
 * buttons. Choosing a version fills the package list. Every higher-level choice clears the current
 * package selection, so the buy button only works after a package row is tapped again.
 */
package com.ld.sqysj

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.ld.sqysj.network.RetrofitManager
import com.ld.sqysj.network.model.BaseResponse
import com.ld.sqysj.network.model.DeviceConfig
import com.ld.sqysj.network.model.PackageItem
import com.ld.sqysj.network.model.SystemPackage
import com.ld.sqysj.network.model.VipLevel
import com.ld.sqysj.utils.CustomToast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PurchaseActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "PurchaseActivity"
        private const val DEFAULT_SIDE = 4
    }

    /**
     * Filled in initViews(); the network callbacks write into these containers, so initViews()
     * must run before loadVipLevels().
     */
    private lateinit var vipLevelContainer: LinearLayout
    private lateinit var systemVersionContainer: LinearLayout
    private lateinit var packageContainer: LinearLayout
    private lateinit var emptyView: View

    private val vipLevels = mutableListOf<VipLevel>()
    private val systemPackages = mutableListOf<SystemPackage>()
    /**
     * Keyed by vip_name in first-seen order, which sets both the order of the name buttons and
     * which name is selected by default.
     */
    private val groupedVipLevels = LinkedHashMap<String, MutableList<VipLevel>>()

    private var selectedPackage: PackageItem? = null
    private var selectedSystemPackage: SystemPackage? = null
    /**
     * Name of the active VIP group; selectVipName compares against it to ignore repeated clicks on
     * the same name.
     */
    private var currentVipName: String = ""

    /**
     * The package row currently highlighted, so the next selection can clear its selected state.
     */
    private var selectedView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 设置为竖屏
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_purchase)

        // Order matters: views and listeners must exist before the asynchronous load can deliver
        // results into them.
        initViews()
        setupListeners()
        loadVipLevels()
    }

    private fun initViews() {
        vipLevelContainer = findViewById(R.id.vip_level_container)
        systemVersionContainer = findViewById(R.id.system_version_container)
        packageContainer = findViewById(R.id.package_container)

        // 初始化空视图 - inflate一次即可
        emptyView = LayoutInflater.from(this)
            .inflate(R.layout.view_package_empty, packageContainer, false)
    }

    private fun setupListeners() {
        findViewById<View>(R.id.btn_back).setOnClickListener {
            finish()
        }

        findViewById<View>(R.id.btn_buy_now).setOnClickListener {
            // Both fields are set together only by selectPackage, and showPurchaseBottomSheet
            // relies on both being non-null.
            if (selectedPackage != null && selectedSystemPackage != null) {
                // 显示购买底部表单
                showPurchaseBottomSheet()
            } else {
                CustomToast.showShort(this, "请先选择套餐")
            }
        }
    }

    private fun loadVipLevels() {
        RetrofitManager.apiService.getVipLevels()
            .enqueue(object : Callback<BaseResponse<List<VipLevel>>> {
                override fun onResponse(
                    call: Call<BaseResponse<List<VipLevel>>>,
                    response: Response<BaseResponse<List<VipLevel>>>
                ) {
                    if (response.isSuccessful) {
                        val responseData = response.body()
                        // A 2xx HTTP status is not enough; the body's own code must be 200, and a
                        // missing body falls through to the generic message.
                        if (responseData != null && responseData.code == 200) {
                            handleVipLevels(responseData.data)
                        } else {
                            CustomToast.showShort(this@PurchaseActivity, responseData?.msg ?: "获取VIP等级失败")
                        }
                    } else {
                        CustomToast.showShort(this@PurchaseActivity, "网络请求失败: ${response.code()}")
                    }
                }

                override fun onFailure(call: Call<BaseResponse<List<VipLevel>>>, t: Throwable) {
                    Log.e(TAG, "获取VIP等级失败", t)
                    CustomToast.showShort(this@PurchaseActivity, "网络连接失败")
                }
            })
    }

    /**
     * Null and empty lists are treated the same and leave the current state untouched apart from a
     * toast.
     */
    private fun handleVipLevels(data: List<VipLevel>?) {
        if (!data.isNullOrEmpty()) {
            vipLevels.clear()
            vipLevels.addAll(data)

            // 按VIP name分组
            groupedVipLevels.clear()
            // Levels sharing a vip_name go into one bucket; for example A1, B1, A2 gives {A: [A1,
            // A2], B: [B1]}.
            vipLevels.forEach { vipLevel ->
                if (!groupedVipLevels.containsKey(vipLevel.vip_name)) {
                    groupedVipLevels[vipLevel.vip_name] = mutableListOf()
                }
                groupedVipLevels[vipLevel.vip_name]?.add(vipLevel)
            }

            // 显示VIP名称列表
            vipLevelContainer.removeAllViews()
            var isFirstVip = true
            for (vipName in groupedVipLevels.keys) {
                val textView = LayoutInflater.from(this)
                    .inflate(R.layout.item_vip_level, vipLevelContainer, false) as TextView
                textView.text = vipName
                textView.setOnClickListener {
                    selectVipName(vipName)
                }
                vipLevelContainer.addView(textView)

                // Selects the first group right after its button is added, which starts its
                // package requests at once.
                if (isFirstVip) {
                    selectVipName(vipName)
                    isFirstVip = false
                }
            }
        } else {
            CustomToast.showShort(this, "暂无VIP等级数据")
        }
    }

    private fun selectVipName(vipName: String) {
        // Clicking the active name again does nothing, so no duplicate requests are sent.
        if (currentVipName == vipName) return

        // 清除前一个选中状态
        selectedView = null
        selectedPackage = null
        selectedSystemPackage = null

        // 更新VIP名称选中状态
        for (i in 0 until vipLevelContainer.childCount) {
            val child = vipLevelContainer.getChildAt(i) as TextView
            val name = child.text.toString()
            child.isSelected = name == vipName
            child.setTextColor(
                if (name == vipName) resources.getColor(
                    android.R.color.holo_blue_dark,
                    null
                )
                else resources.getColor(android.R.color.darker_gray, null)
            )
        }

        currentVipName = vipName
        // 获取该VIP分组下所有VIP等级的套餐数据
        fetchAllPackagesForVipGroup(vipName)
    }

    /**
     * Sends one request per VIP level in the group and collects everything into one list. Retrofit
     * delivers these callbacks on the Android main thread, so the plain counter and list are
     * updated one callback at a time. Each request counts as done on success, on a non-200 body
     * and on failure, so handleSystemPackages runs once after the last one answers, with whatever
     * packages were collected.
     */
    private fun fetchAllPackagesForVipGroup(vipName: String) {
        val vipLevels = groupedVipLevels[vipName] ?: return
        systemPackages.clear()

        var completedRequests = 0
        val totalRequests = vipLevels.size
        val allSystemPackages = mutableListOf<SystemPackage>()

        for (vipLevel in vipLevels) {
            // Parsed once per level and shared by every package returned for that level.
            val deviceConfig = parseDeviceConfig(vipLevel.device_json)
            RetrofitManager.apiService.getVipPackages(vipLevel.id, DEFAULT_SIDE)
                .enqueue(object : Callback<BaseResponse<List<SystemPackage>>> {
                    override fun onResponse(
                        call: Call<BaseResponse<List<SystemPackage>>>,
                        response: Response<BaseResponse<List<SystemPackage>>>
                    ) {
                        completedRequests++

                        if (response.isSuccessful) {
                            val responseData = response.body()
                            if (responseData != null && responseData.code == 200) {
                                responseData.data?.forEach { systemPackage ->
                                    systemPackage.configInfo = deviceConfig
                                    val memory = deviceConfig.memory
                                    val storage = deviceConfig.storage
                                    // Builds the label used for grouping, e.g. memory "4" and
                                    // storage "64" give "4+64G".
                                    systemPackage.configText = "$memory+${storage}G"
                                    // Stores the level id so handleSystemPackages can sort groups
                                    // by it.
                                    systemPackage.vip_id = vipLevel.id
                                    allSystemPackages.add(systemPackage)
                                }
                            }
                        }

                        if (completedRequests == totalRequests) {
                            handleSystemPackages(allSystemPackages)
                        }
                    }

                    override fun onFailure(
                        call: Call<BaseResponse<List<SystemPackage>>>,
                        t: Throwable
                    ) {
                        completedRequests++
                        Log.e(TAG, "获取套餐信息失败", t)

                        if (completedRequests == totalRequests) {
                            handleSystemPackages(allSystemPackages)
                        }
                    }
                })
        }
    }

    /**
     * Groups the merged packages into version/config buttons, sorts them, and auto-selects the
     * first one.
     */
    fun handleSystemPackages(packages: List<SystemPackage>) {
        systemPackages.clear()
        systemVersionContainer.removeAllViews()

        // 按系统版本和配置分组
        val groupedSystemVersions = packages.groupBy {
            "${it.system_version_name} ${it.configText}"
        }

        // 按系统版本配置排序：数字升序，若数字相等则按VIP ID升序
        val sortedGroupedSystemVersions = groupedSystemVersions.entries
            .map { (versionConfig, versionPackages) ->
                // 提取数字部分
                val parts = versionConfig.split(" ")
                // Uses only the first space-separated word of the key with everything except
                // digits and dots removed; "12" gives 12.0, while something like "8.1.0" fails to
                // parse and sorts as 0.0.
                val versionNumber = parts.getOrNull(0)?.replace(Regex("[^\\d.]"), "")?.toDoubleOrNull() ?: 0.0
                
                // 获取该系统版本下的最小VIP ID
                val minVipId = versionPackages.minOfOrNull { it.vip_id } ?: 0
                
                // 创建排序键：数字部分 + VIP ID
                val sortKey = "%010.1f".format(versionNumber) + "_${"%010d".format(minVipId)}"
                
                // sortedBy is stable, so groups with identical keys keep their groupBy order, and
                // associate keeps the sorted order for display.
                Triple(versionConfig, versionPackages, sortKey)
            }
            .sortedBy { it.third }
            .associate { it.first to it.second }

        // 显示系统版本配置列表
        for ((versionConfig, versionPackages) in sortedGroupedSystemVersions) {
            val textView = LayoutInflater.from(this)
                .inflate(R.layout.item_system_version, systemVersionContainer, false) as TextView
            // selectSystemVersion finds the active button by rebuilding this same prefixed text,
            // so both must use the same prefix.
            textView.text = "安卓$versionConfig"
            textView.setOnClickListener {
                selectSystemVersion(versionConfig, versionPackages)
            }
            systemVersionContainer.addView(textView)
        }

        // 自动选择第一个系统版本
        if (sortedGroupedSystemVersions.isNotEmpty()) {
            val firstVersionConfig = sortedGroupedSystemVersions.keys.first()
            selectSystemVersion(firstVersionConfig, sortedGroupedSystemVersions[firstVersionConfig] ?: emptyList())
        }
    }

    private fun selectSystemVersion(
        versionConfig: String,
        packages: List<SystemPackage>
    ) {
        // Clears the package selection because displayPackagesForVersion replaces every row.
        selectedView = null
        selectedPackage = null
        selectedSystemPackage = null

        // 更新系统版本选中状态
        for (i in 0 until systemVersionContainer.childCount) {
            val child = systemVersionContainer.getChildAt(i) as TextView
            child.isSelected = child.text.toString() == "安卓$versionConfig"
            child.setTextColor(
                if (child.isSelected) resources.getColor(android.R.color.holo_blue_dark, null)
                else resources.getColor(android.R.color.darker_gray, null)
            )
        }

        // 显示套餐列表
        displayPackagesForVersion(packages)
    }

    private fun displayPackagesForVersion(packages: List<SystemPackage>) {
        packageContainer.removeAllViews()

        // The placeholder is shown only for an empty list; packages whose activate_package lists
        // are all empty leave the container blank.
        if (packages.isEmpty()) {
            showEmptyPackageView()
            return
        }

        for (systemPackage in packages) {
            // Each activatable item becomes its own row, paired with the system package it belongs
            // to.
            for (packageItem in systemPackage.activate_package) {
                addPackageItem(packageItem, systemPackage)
            }
        }
    }

    /**
     * Any parse exception is logged and replaced by a fixed default, so the package labels can
     * always be built.
     */
    private fun parseDeviceConfig(deviceJson: String): DeviceConfig {
        return try {
            Gson().fromJson(deviceJson, DeviceConfig::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "解析设备配置失败: $deviceJson", e)
            DeviceConfig("8", "4", "64") // 默认配置
        }
    }

    private fun addPackageItem(packageItem: PackageItem, systemPackage: SystemPackage) {
        val packageView = LayoutInflater.from(this)
            .inflate(R.layout.item_package, packageContainer, false)

        // 设置VIP等级 - 从systemPackage获取VIP等级
        val vipLevelText =
            if (!packageItem.title.isNullOrEmpty()) "【${packageItem.title}】" else ""
        packageView.findViewById<TextView>(R.id.tv_vip_level).text =
            vipLevelText + systemPackage.vip_level

        // 设置系统版本 - 从systemPackage获取系统版本
        packageView.findViewById<TextView>(R.id.tv_system_version).text =
            systemPackage.system_version_name

        // 设置天数 - 从packageItem的day字段获取
        packageView.findViewById<TextView>(R.id.tv_days).text = "${packageItem.day}天"

        // 设置标签 - 从packageItem的tag字段获取
        packageView.findViewById<TextView>(R.id.tv_tag).text = packageItem.tag

        // 从price映射中取最小值作为当前价格
        val price = packageItem.price.values.minOrNull() ?: 0.0

        // 设置原价
        val originPrice = packageItem.origin_price

        // 使用套餐天数计算单日价格
        val packageDays = packageItem.day
        // Daily price is based on that lowest price, e.g. 30.0 over 30 days shows "¥1.00/天".
        val dailyPrice = price / packageDays

        packageView.findViewById<TextView>(R.id.tv_origin_price).apply {
            text = "¥%.2f".format(originPrice)
            // Adds the strike-through with OR so the flags already set on the view are kept.
            paintFlags = paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
        }

        packageView.findViewById<TextView>(R.id.tv_price).text = "¥%.2f起".format(price)

        // 设置单日价格
        packageView.findViewById<TextView>(R.id.tv_daily_price).text = "¥%.2f/天".format(dailyPrice)

        // 设置activate_name - 从packageItem的activate_name字段获取
        val activateNameView = packageView.findViewById<TextView>(R.id.tv_activate_name)
        if (!packageItem.activate_name.isNullOrEmpty()) {
            activateNameView.text = packageItem.activate_name
            activateNameView.visibility = View.VISIBLE
        } else {
            activateNameView.visibility = View.GONE
        }

        // 点击事件
        val clickableContainer = packageView.findViewById<View>(R.id.package_item_container)
        // The listener receives the inner container, so that view is the one marked selected and
        // stored in selectedView.
        clickableContainer.setOnClickListener {
            selectPackage(it, packageItem, systemPackage)
        }

        packageContainer.addView(packageView)
    }

    /**
     * Keeps a single highlighted row by clearing the previous one before marking the new one, and
     * records the pair the purchase dialog needs.
     */
    private fun selectPackage(view: View, packageItem: PackageItem, systemPackage: SystemPackage) {
        // 清除前一个选中状态
        selectedView?.isSelected = false

        // 设置当前选中状态
        view.isSelected = true
        selectedView = view

        selectedPackage = packageItem
        selectedSystemPackage = systemPackage
    }

    private fun showEmptyPackageView() {
        packageContainer.removeAllViews()

        // 如果 emptyView 已经被添加到其他父容器，先移除
        if (emptyView.parent != null) {
            (emptyView.parent as? ViewGroup)?.removeView(emptyView)
        }

        packageContainer.addView(emptyView)
        // An empty list has nothing to buy, so any earlier selection is dropped.
        selectedView = null
        selectedPackage = null
        selectedSystemPackage = null
    }

    private fun showPurchaseBottomSheet() {
        // The non-null assertions rely on the buy button handler checking both selections first.
        val bottomSheetDialog =
            PurchaseBottomSheetDialog(selectedSystemPackage!!, selectedPackage!!)
        bottomSheetDialog.show(supportFragmentManager, "PurchaseBottomSheet")
    }

    private data class PackageWithConfig(
        val packageItem: PackageItem,
        val systemPackage: SystemPackage
    )
}
