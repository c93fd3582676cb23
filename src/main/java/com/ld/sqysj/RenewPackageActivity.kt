/*
 * Renewal screen for devices picked on the previous screen. The intent supplies the device list
 * and a VIP id. The id is sent with a fixed system version id to fetch system packages. Only
 * packages whose system_version_name equals one of the devices' android_version are kept, and each
 * item flagged renew_display becomes a tappable card. A tap stores the item and its system
 * package, and the renew button passes both, with the devices' phone ids, to
 * RenewBottomSheetDialog. Selection fields are shared state: selectPackage sets them together and
 * showEmptyPackageView clears them together.
 */
package com.ld.sqysj

import android.app.Dialog
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ld.sqysj.network.RetrofitManager
import com.ld.sqysj.network.model.BaseResponse
import com.ld.sqysj.network.model.DeviceInfo
import com.ld.sqysj.network.model.PackageItem
import com.ld.sqysj.network.model.SystemPackage
import com.ld.sqysj.utils.CustomToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RenewPackageActivity : AppCompatActivity() {
    companion object {
        // 请求套餐时使用的系统版本ID
        private const val DEFAULT_SIDE = 4
        private const val TAG = "RenewPackageActivity"
    }

    private lateinit var packageContainer: LinearLayout
    private lateinit var tvSelectedDevices: TextView
    /**
     * The card container whose isSelected is true; holding it lets selectPackage un-highlight the
     * previous card, so at most one card appears selected.
     */
    private var selectedView: View? = null
    /**
     * Set together with selectedSystemPackage in selectPackage and cleared together in
     * showEmptyPackageView; the renew button checks both before opening the sheet.
     */
    private var selectedPackage: PackageItem? = null
    private var selectedSystemPackage: SystemPackage?=null
    private val selectedDevices = mutableListOf<DeviceInfo>()// 选中的设备信息
    /**
     * A set, so devices sharing a version collapse: devices on "10", "10" and "12" give {"10",
     * "12"}. Each entry is compared by exact string equality against system_version_name.
     */
    private val androidVersions = mutableSetOf<String>()// 安卓版本集合

    /**
     * Stays 0 when the intent has no "vipId" extra, and that 0 is still sent in the package
     * request.
     */
    private var vipId: Int = 0// VIP ID，用于显示对应的套餐

    /**
     * Holds only the packages that passed the version filter; handleSystemPackages rebuilds it and
     * displayPackages reads it.
     */
    private val systemPackages = mutableListOf<SystemPackage>() // 储存获取到的系统套餐数据

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT // 强制竖屏
        setContentView(R.layout.activity_renew_package)
        // initViews must come before getIntentData, which writes to tvSelectedDevices, and
        // loadPackages comes last because the request uses vipId and the response filter needs
        // androidVersions.
        initViews()
        getIntentData()
        setupListeners()
        loadPackages()
    }

    private fun initViews() {
        packageContainer = findViewById(R.id.package_container)
        tvSelectedDevices = findViewById(R.id.tv_selected_devices)
    }

    private fun getIntentData() {
        // 获取传递的设备信息
        intent.getIntArrayExtra("selectedDeviceIds")
        // API 33 added the typed overload; older releases only have the untyped, deprecated form.
        val devices = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableArrayListExtra("selectedDevices", DeviceInfo::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra<DeviceInfo>("selectedDevices")
        }

        // 获取传递的VIP ID
        vipId = intent.getIntExtra("vipId", 0)

        // An empty but non-null list also takes this branch, showing a count of 0 and leaving
        // androidVersions empty, so no package can match later.
        if ( devices != null) {
            selectedDevices.addAll(devices)
            tvSelectedDevices.text = "已选${selectedDevices.size}台设备"
            // 收集安卓版本
            selectedDevices.forEach { androidVersions.add(it.android_version) }

            // 添加调试日志
            Log.d(TAG, "设备安卓版本: $androidVersions, VIP ID: $vipId")
        } else {
            Log.e(TAG, "没有传递设备信息")
            CustomToast.showShort(this, "未选择任何设备")
            finish()
        }
    }

    private fun setupListeners() {
        // 返回按钮
        findViewById<View>(R.id.btn_back).setOnClickListener {
            finish()
        }

        // 设备详情按钮
        findViewById<View>(R.id.btn_device_detail).setOnClickListener {
            showDeviceDetailDialog()
        }

        // 更换设备按钮
        findViewById<View>(R.id.btn_change_devices).setOnClickListener {
            // Only closes this screen, returning to the previous one where devices can be picked
            // again; no result is set.
            finish()
        }

        // 立即续费按钮
        findViewById<View>(R.id.btn_renew_now).setOnClickListener {
            // Both are non-null only after a card tap and before any later empty view reset, so a
            // selection can't outlive the cards it came from.
            if (selectedPackage != null && selectedSystemPackage != null) {
                // One id per device, in the same order as selectedDevices.
                val deviceIds = selectedDevices.map { it.phone_id } // 获取所有选中设备的phone_id
                showRenewBottomSheet(deviceIds)
            } else {
                CustomToast.showShort(this, "请先选择套餐")
            }
        }
    }

    /**
     * The request runs asynchronously; Retrofit on Android delivers these callbacks on the main
     * thread, which the view changes inside them rely on.
     */
    private fun loadPackages() {
        // 调用API获取套餐信息,需要传递VIP ID和系统版本ID
        RetrofitManager.apiService.getVipPackages(
            vip_id = vipId,// VIP等级ID
            system_version_id = DEFAULT_SIDE  // 系统版本ID
        ).enqueue(object : Callback<BaseResponse<List<SystemPackage>>> {
            override fun onResponse(
                call: Call<BaseResponse<List<SystemPackage>>>,
                response: Response<BaseResponse<List<SystemPackage>>>
            ) {
                if (response.isSuccessful) {
                    val baseResponse = response.body()
                    // The body's own code is checked apart from the HTTP status. A missing body
                    // makes baseResponse null, so it falls to the else branch with the fallback
                    // message.
                    if (baseResponse?.code == 200) {
                        handleSystemPackages(baseResponse.data)
                    }else{
                        CustomToast.showShort(this@RenewPackageActivity, baseResponse?.msg ?: "获取套餐信息失败")
                        // 显示空套餐界面
                        showEmptyPackageView()
                    }
                } else {
                    CustomToast.showShort(this@RenewPackageActivity, "网络请求失败: ${response.code()}")
                    showEmptyPackageView()
                }
            }

            override fun onFailure(call: Call<BaseResponse<List<SystemPackage>>>, t: Throwable) {
                // 显示网络错误
                Log.e(TAG, "获取套餐信息失败", t)
                CustomToast.showShort(this@RenewPackageActivity, "网络连接失败")
                // 显示空套餐界面
                showEmptyPackageView()
            }
        })
    }

    /**
     * A null or empty response, or one where no version matches, ends in the empty view. Example:
     * androidVersions {"10"} with packages named "10" and "12" keeps only the "10" package.
     */
    private fun handleSystemPackages(data: List<SystemPackage>?) {
        if (!data.isNullOrEmpty()) {
            systemPackages.clear()// 清空已储存的套餐数据
            // 过滤出选中的安卓版本对应的套餐
            data.forEach { systemPackage ->
                if (androidVersions.contains(systemPackage.system_version_name)) {
                    systemPackages.add(systemPackage)
                }
            }

            if (systemPackages.isEmpty()) {
                showEmptyPackageView()
            } else {
                displayPackages()
            }
        } else {
            showEmptyPackageView()
        }
    }

    /**
     * removeAllViews drops earlier cards or an empty view first. Cards are added in response
     * order, system package by system package, skipping items whose renew_display is false.
     */
    private fun displayPackages() {
        packageContainer.removeAllViews()

        systemPackages.forEach { systemPackage ->
            val packageList = systemPackage.activate_package.filter { it.renew_display }
            if (packageList.isNotEmpty()) {
                // 依次添加每个套餐
                packageList.forEach { packageItem ->
                    addPackageItem(packageItem, systemPackage)
                }
            }
        }

        // 如果没有任何套餐显示，显示空套餐界面
        if (packageContainer.childCount == 0) {
            showEmptyPackageView()
        }
    }

    private fun addPackageItem(packageItem: PackageItem, systemPackage: SystemPackage) {
        val inflater = LayoutInflater.from(this)
        val packageView = inflater.inflate(R.layout.item_package, packageContainer, false)

        // 拼接【title】vip_level 作为vipLevelText显示
        val deviceVipLevel = selectedDevices.firstOrNull()?.vip_level ?: ""
        // A null or empty title yields no prefix. Otherwise it is bracketed, e.g. title "A" with
        // level "VIP" shows "【A】VIP".
        val packageTitle = packageItem.title?.takeIf { it.isNotEmpty() }?.let { "【$it】" } ?: ""
        val vipLevelText = "$packageTitle$deviceVipLevel"

        // 设置数据
        packageView.findViewById<TextView>(R.id.tv_vip_level).text = vipLevelText// 显示拼接后的字符串
        packageView.findViewById<TextView>(R.id.tv_system_version).text = systemPackage.system_version_name
        packageView.findViewById<TextView>(R.id.tv_days).text = "${packageItem.day}天"
        packageView.findViewById<TextView>(R.id.tv_tag).text = packageItem.tag
        val originPrice = packageItem.origin_price
        // Several prices exist per item, and the card shows the lowest with a "起" suffix; an empty
        // price map shows 0.00.
        val minPrice = packageItem.price.values.minOrNull() ?: 0.0
        // Daily price is based on the lowest price, e.g. 30.0 over 30 days shows ¥1.00/天.
        val dailyPrice = minPrice / packageItem.day.toDouble()
        // 原价：带删除线灰色
        val originPriceView = packageView.findViewById<TextView>(R.id.tv_origin_price)
        originPriceView.text = "¥${"%.2f".format(originPrice)}"
        // OR-ing keeps the view's existing paint flags and only adds the strike-through.
        originPriceView.paintFlags = originPriceView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        // 售价显示minPrice
        packageView.findViewById<TextView>(R.id.tv_price).text = "¥${"%.2f".format(minPrice)}起"
        // 日均售价显示
        packageView.findViewById<TextView>(R.id.tv_daily_price).text = "¥${"%.2f".format(dailyPrice)}/天"
        // 活动名称（如有）
        val tvActivateName = packageView.findViewById<TextView>(R.id.tv_activate_name)
        if (!packageItem.activate_name.isNullOrEmpty()) {
            tvActivateName.text = packageItem.activate_name
            tvActivateName.visibility = View.VISIBLE
        } else {
            tvActivateName.visibility = View.GONE
        }
        // The listener sits on the inner container, so that view, not the inflated root, is the
        // one whose selected state toggles.
        packageView.findViewById<View>(R.id.package_item_container).setOnClickListener { view ->
            selectPackage(view, packageItem, systemPackage)
        }


        packageContainer.addView(packageView)
    }

    /**
     * The previous card is un-highlighted before the new one is marked. Item and system package
     * are captured per card, so the pair stored always belongs together.
     */
    private fun selectPackage(view: View, packageItem: PackageItem, systemPackage: SystemPackage) {
        selectedView?.isSelected = false
        view.isSelected = true
        selectedView = view

        selectedPackage = packageItem// 储存选中的套餐
        selectedSystemPackage = systemPackage// 储存对应的系统套餐
    }

    /**
     * Selection is cleared here because the cards it pointed to are gone, which makes the renew
     * button ask for a package again.
     */
    private fun showEmptyPackageView() {
        packageContainer.removeAllViews()

        // 添加空套餐提示
        val inflater = LayoutInflater.from(this)
        val emptyView = inflater.inflate(R.layout.view_package_empty, packageContainer, false)
        packageContainer.addView(emptyView)

        selectedView = null
        selectedPackage = null
        selectedSystemPackage = null
    }

    private fun showDeviceDetailDialog() {
        /**
         * 该方法显示一个设备详情对话框，列出当前选中的设备信息
         * 用户点击设备详情按钮时调用此方法
         */
        val dialog = Dialog(this)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_selected_devices)

        val window = dialog.window
        // A fully transparent background, full width and bottom gravity make the dialog sit as a
        // panel at the screen bottom, letting the layout's own background show.
        window?.setBackgroundDrawable(ColorDrawable(0))
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setGravity(android.view.Gravity.BOTTOM)

        dialog.findViewById<ImageButton>(R.id.btn_close).setOnClickListener {
            dialog.dismiss()
        }

        val rvDevices = dialog.findViewById<RecyclerView>(R.id.rv_devices)
        rvDevices.layoutManager = LinearLayoutManager(this)
        // The adapter is given the activity's own selectedDevices list, not a copy.
        rvDevices.adapter = DeviceDetailAdapter(selectedDevices)

        dialog.show()
    }

    // 设备详情列表适配器，显示等级、名称、ID与剩余时间
    inner class DeviceDetailAdapter(private val devices: List<DeviceInfo>) :
        RecyclerView.Adapter<DeviceDetailAdapter.ViewHolder>() {
        /**
         * Looks up the four row views once per holder so binding only sets text and colour. It is
         * inner, so it can reach the adapter.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvVipLevel: TextView = view.findViewById(R.id.tv_vip_level)
            val tvDeviceName: TextView = view.findViewById(R.id.tv_device_name)
            val tvDeviceId: TextView = view.findViewById(R.id.tv_device_id)
            val tvRemainingTime: TextView = view.findViewById(R.id.tv_remaining_time)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_device_detail, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val device = devices[position]
            // Read at bind time, so the label shows whichever package is selected when the dialog
            // is opened; with none selected there is no prefix.
            val packageTitle = selectedPackage?.title
            val titleLabel = if (!packageTitle.isNullOrEmpty()) "【$packageTitle】" else ""
            holder.tvVipLevel.text = "$titleLabel${device.vip_level} 安卓${device.android_version}"
            // 更具体的等级需先于 "vip" 判断
            when {
                // Example: "GVIP" lowercases to "gvip". It fails the "svip" test and matches
                // "gvip" before the plain "vip" branch can take it.
                device.vip_level.lowercase(Locale.getDefault()).contains("svip") -> holder.tvVipLevel.setTextColor(resources.getColor(android.R.color.holo_purple))
                device.vip_level.lowercase(Locale.getDefault()).contains("gvip") -> holder.tvVipLevel.setTextColor(resources.getColor(android.R.color.holo_green_light))
                device.vip_level.lowercase(Locale.getDefault()).contains("xvip") -> holder.tvVipLevel.setTextColor(resources.getColor(android.R.color.holo_blue_bright))
                device.vip_level.lowercase(Locale.getDefault()).contains("vip") -> holder.tvVipLevel.setTextColor(resources.getColor(android.R.color.holo_orange_light))
                else -> holder.tvVipLevel.setTextColor(resources.getColor(android.R.color.holo_blue_light))
            }
            holder.tvDeviceName.text = device.nick_name
            holder.tvDeviceId.text = "ID ${device.phone_id}"
            // 计算剩余到期时间
            try {
                // Text that doesn't match this pattern makes parse throw, and the catch below
                // shows "未知".
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val overTime = sdf.parse(device.over_time)
                val now = Date()
                // An end time equal to or before now counts as expired.
                if (overTime != null && overTime.after(now)) {
                    val diff = overTime.time - now.time
                    // Example: diff 90,000,000 ms gives 1 day with 3,600,000 ms left, so 1 hour
                    // and "1天1时". Diff 5,400,000 ms gives 0 days, 1 hour and 30 minutes, so
                    // "1时30分".
                    val days = diff / (1000 * 60 * 60 * 24)
                    val hours = (diff % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60)
                    val minutes = (diff % (1000 * 60 * 60)) / (1000 * 60)
                    val remain = when {
                        days > 0 -> "${days}天${hours}时"
                        else -> "${hours}时${minutes}分"
                    }
                    holder.tvRemainingTime.text = "$remain"
                } else {
                    holder.tvRemainingTime.text = "已过期"
                }
            } catch (e: Exception) {
                holder.tvRemainingTime.text = "未知"
            }
        }

        override fun getItemCount(): Int = devices.size
    }

    /**
     * The non-null assertions rely on the renew button's check, which is this method's only
     * caller.
     */
    private fun showRenewBottomSheet(deviceIds: List<Int>) {
        val systemPackage = selectedSystemPackage!!
        val packageItem = selectedPackage!!

        // 传递数据给 BottomSheetDialogFragment
        val bottomSheetFragment = RenewBottomSheetDialog(systemPackage, packageItem, deviceIds)
        bottomSheetFragment.show(supportFragmentManager, "RenewBottomSheet")
    }
}
