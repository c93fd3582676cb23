/*
 * Runs the main device screen: it fetches the user's cloud phones and groups, shows them either as
 * a screenshot grid or as a list, and opens the streaming, renewal, group, cloud disk and batch
 * screens from them. Every network call goes through RetrofitManager.apiService with enqueue
 * callbacks. Their results are written into shared fields (allDeviceList, deviceList, groupList,
 * vipLevelMap, bitrateConfigList), and the two adapter constructors receive the same list and map
 * objects. loadDeviceData is the full reload that also refreshes bitrate, announcement and plan
 * data, while timers rerun a silent list-only reload every 2 seconds and a user-info check every 5
 * seconds. Timers are started in onCreate and onResume and cancelled in onPause and onDestroy.
 * Column count and selected group are kept in the app_prefs preferences and restored before the
 * first load.
 */
package com.ld.sqysj

import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.os.Bundle
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.ld.sqysj.adapter.DeviceGridAdapter
import com.ld.sqysj.adapter.DeviceListAdapter
import com.ld.sqysj.manager.UpdateManager
import com.ld.sqysj.network.RetrofitManager
import com.ld.sqysj.network.model.BaseResponse
import com.ld.sqysj.network.model.DeviceInfo
import com.ld.sqysj.network.model.DeviceListResponse
import com.ld.sqysj.network.model.GroupInfo
import com.ld.sqysj.network.model.SessionRequest
import com.ld.sqysj.network.model.SessionResponse
import com.ld.sqysj.network.model.UserInfo
import com.ld.sqysj.network.model.VipLevel
import com.ld.sqysj.utils.CustomToast

import java.io.ByteArrayOutputStream
import java.util.Locale

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Lifecycle order matters here: initViews must run before restoreSettings and setupListeners,
 * because both touch lateinit views and adapters that initViews assigns.
 */
class DeviceListActivity : AppCompatActivity() {
    
    // UI组件
    private lateinit var tvDisplayMode: TextView
    /**
     * Shown only in preview mode; updateDisplayMode sets it to GONE for the list layout, where a
     * column count has no meaning.
     */
    private lateinit var tvColumnMode: TextView
    private lateinit var tvGroupMode: TextView
    /**
     * Its visibility is driven entirely by the is_new_user flag returned from
     * checkUserSingleLogin, so it can appear or vanish on any 5-second check.
     */
    private lateinit var tvNewUserGift: TextView
    private lateinit var btnRefresh: ImageButton
    private lateinit var recyclerView: RecyclerView
    private lateinit var btnGroupMenu: ImageButton
    private lateinit var progressBar: ProgressBar

    /**
     * The announcement bar is hidden by its close button, but handleAnnouncementData makes it
     * visible again after every successful announcement load.
     */
    private lateinit var announcementLayout: LinearLayout
    private lateinit var tvAnnouncement: TextView
    private lateinit var btnCloseAnnouncement: ImageView
    private lateinit var announcementScrollView: HorizontalScrollView
    /**
     * Both are recreated by startAnnouncementAutoScroll and set back to null by
     * stopAnnouncementAutoScroll, so a non-null runnable means a scroll loop may still be pending.
     */
    private var announcementScrollHandler: android.os.Handler? = null
    private var announcementScrollRunnable: Runnable? = null
    
    // 适配器
    private lateinit var gridAdapter: DeviceGridAdapter
    /**
     * Used only in LIST mode; unlike the grid adapter it receives a renew callback instead of a
     * screenshot fetcher.
     */
    private lateinit var listAdapter: DeviceListAdapter
    
    // 数据
    private var currentDisplayMode = DisplayMode.PREVIEW
    /**
     * The column popup only produces 2, 3 or 4 (position + 2). A stored value is read back
     * unchanged in restoreSettings.
     */
    private var currentColumnCount = 2 // 默认2列
    private var currentGroupId = -1 // -1表示全部分组
    /**
     * Persisted together with currentGroupId, so the label can show the last chosen group before
     * groupList has loaded.
     */
    private var currentGroupName = "全部分组"
    
    /**
     * The rows currently on screen. The same object goes to both adapter constructors, and the
     * code only changes it in place (clear/addAll) before notifying both adapters, never replacing
     * it.
     */
    private val deviceList = mutableListOf<DeviceInfo>()
    /**
     * Filled only by handleDeviceData from the full device request. Choosing "全部分组" copies it back
     * into deviceList without another network call.
     */
    private val allDeviceList = mutableListOf<DeviceInfo>() // 保存全部设备数据
    /**
     * Order matches the group popup offset by one, because the popup puts "全部分组" at position 0
     * ahead of these entries.
     */
    private val groupList = mutableListOf<GroupInfo>()
    /**
     * Keyed by VipLevel.id and looked up with DeviceInfo.vip_id. loadVipLevels only adds or
     * overwrites entries and never clears the map.
     */
    private val vipLevelMap = mutableMapOf<Int, VipLevel>() // 存储VIP套餐数据
    
    // 码率配置数据
    private val bitrateConfigList = mutableListOf<com.ld.sqysj.network.model.BitrateConfig>()
    /**
     * Stays null until the first non-empty bitrate response arrives. connectWithAdb then sends no
     * bitrate fields, only the audio flag.
     */
    private var defaultBitrateConfig: com.ld.sqysj.network.model.BitrateConfig? = null
    
    // 返回键退出时间跟踪
    private var lastBackPressTime = 0L
    
    // 定时刷新机制
    private var screenshotRefreshHandler: android.os.Handler? = null
    private val SCREENSHOT_REFRESH_INTERVAL = 3000L // 3秒刷新一次
    
    // 单点登录检查机制
    private var loginCheckHandler: android.os.Handler? = null
    private val LOGIN_CHECK_INTERVAL = 5000L // 5秒检查一次单点登录状态
    
    // 设备列表定时刷新机制
    private var deviceRefreshHandler: android.os.Handler? = null
    private val DEVICE_REFRESH_INTERVAL = 2000L // 2秒刷新一次设备列表
    
    // 新人福利弹窗标记
    private var hasShownNewUserGiftDialog = false
    
    /**
     * Values shared by every launch of the streaming screen.
     */
    companion object {
        private const val TAG = "DeviceListActivity"
        
        // 默认分辨率
        private const val DEFAULT_WIDTH = 720
        /**
         * Passed unchanged to ScrcpyActivityRefactored as the initial frame size for every device.
         */
        private const val DEFAULT_HEIGHT = 1280
        
        // WebSocket基础URL常量
        private const val WS_BASE_URL = "ws://"
        /**
         * Combined in connectWithAdb as WS_BASE_URL + consul_id + WS_PATH + phone_identify +
         * "?config=…".
         */
        private const val WS_PATH = "/ws/"
    }
    
    // 显示模式枚举
    enum class DisplayMode {
        /**
         * PREVIEW shows gridAdapter in a GridLayoutManager with currentColumnCount spans. LIST
         * shows listAdapter in a LinearLayoutManager.
         */
        PREVIEW, LIST
    }
    
    /**
     * Double-press exit: with a press at t=10 000 ms the hint is shown and the time stored. A
     * second press at t=11 500 ms is 1 500 ms later (≤ 2000), so it falls through to the default
     * back handling.
     */
    override fun onBackPressed() {
        val currentTime = System.currentTimeMillis()
        
        if (currentTime - lastBackPressTime > 2000) {
            // 第一次按返回键，显示提示
            CustomToast.showShort(this, "再按一次退出应用")
            lastBackPressTime = currentTime
        } else {
            // 2秒内再次按返回键，退出应用
            super.onBackPressed()
        }
    }
    
    /**
     * Views, then restored settings, then listeners, then data. restoreSettings and setupListeners
     * rely on the lateinit fields that initViews assigns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 强制设置为竖屏模式
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        
        setContentView(R.layout.activity_device_list)
        
        // 设置白色状态栏及深色状态栏图标
        window.statusBarColor = android.graphics.Color.WHITE
        // A white status bar needs the light-status-bar flag so its icons are drawn dark and stay
        // visible.
        window.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        
        // 初始化UI组件
        initViews()
        
        // 恢复设置
        restoreSettings()
        
        // 设置监听器
        setupListeners()
        
        // 加载数据
        loadDeviceData()
        
        // 检查版本更新
        checkForUpdate()
        
        // Runs after setupListeners, and setOnClickListener replaces the earlier listener on the
        // same view, so a tap on the refresh button runs refreshAllData, not the plain
        // loadDeviceData set there.
        val btnRefresh = findViewById<ImageButton>(R.id.btn_refresh)
        btnRefresh.setOnClickListener {
            // 刷新设备列表
            refreshAllData()
        }

        // Opens a bottom sheet whose buttons each open a separate batch screen.
        val btnBatchOperation = findViewById<ImageButton>(R.id.btn_batch_operation)
        btnBatchOperation.setOnClickListener {
            showBatchOperationDialog()
        }

        // 加载VIP套餐数据
        loadVipLevels()
        
        // 检查用户单点登录状态
        checkUserSingleLogin()
        
        // 启动定时刷新机制
        startPeriodicScreenshotRefresh()
        // Each start method first removes its own pending post, so these calls and the repeat
        // calls in onResume never leave two copies of a timer queued.
        startPeriodicLoginCheck()
        startPeriodicDeviceRefresh()
    }
    
    /**
     * onResume also runs right after onCreate on first launch, so the list and user-info requests
     * are sent there as well. Every later return to the screen reloads the list and restarts the
     * timers that onPause stopped.
     */
    override fun onResume() {
        super.onResume()
        // 页面恢复时重新加载数据，确保显示最新状态
        loadDeviceData()
        // 检查用户单点登录状态
        checkUserSingleLogin()

        // 重新启动定时刷新机制
        startPeriodicScreenshotRefresh()
        startPeriodicLoginCheck()
        startPeriodicDeviceRefresh()
        Log.d(TAG, "页面恢复，重新加载数据并启动定时刷新、登录检查和设备列表刷新")
    }
    
    /**
     * Stopping all three timers here keeps the silent list reload and user-info check from polling
     * while the screen is not visible.
     */
    override fun onPause() {
        super.onPause()
        // 页面不可见时停止定时刷新机制
        stopPeriodicScreenshotRefresh()
        stopPeriodicLoginCheck()
        stopPeriodicDeviceRefresh()
    }
    
    /**
     * Also cancels the announcement scroll loop, which onPause leaves running.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 页面销毁时停止定时刷新机制
        stopPeriodicScreenshotRefresh()
        stopPeriodicLoginCheck()
        stopPeriodicDeviceRefresh()
        stopAnnouncementAutoScroll()
    }

    /**
     * Also builds both adapters and installs the grid one. restoreSettings later replaces the
     * layout manager with the restored column count.
     */
    private fun initViews() {
        tvDisplayMode = findViewById(R.id.tv_display_mode)
        tvColumnMode = findViewById(R.id.tv_column_mode)
        tvGroupMode = findViewById(R.id.tv_group_mode)
        tvNewUserGift = findViewById(R.id.tv_new_user_gift)
        btnRefresh = findViewById(R.id.btn_refresh)

        // The gift can be claimed from this label at any time, as well as from the one-time dialog
        // shown by checkUserSingleLogin.
        tvNewUserGift.setOnClickListener {
            claimNewUserGift()
        }

        recyclerView = findViewById(R.id.recycler_view)
        btnGroupMenu = findViewById(R.id.btn_group_menu)
        progressBar = findViewById(R.id.progress_bar)

        // 公告相关视图
        announcementLayout = findViewById(R.id.announcement_layout)
        tvAnnouncement = findViewById(R.id.tv_announcement)
        btnCloseAnnouncement = findViewById(R.id.btn_close_announcement)
        announcementScrollView = findViewById(R.id.scroll_view_announcement)
         
        // 初始化导航点击事件
        val discoveryLayout = findViewById<View>(R.id.nav_discovery)
        // The discovery tab opens the purchase screen on top of this one, so back returns here.
        discoveryLayout.setOnClickListener {
            val intent = Intent(this, PurchaseActivity::class.java)
            startActivity(intent)
        }
        
        val profileLayout = findViewById<View>(R.id.nav_profile)
        // The profile tab replaces the whole task: NEW_TASK | CLEAR_TASK drops this activity from
        // the back stack, and finish() ends it at once.
        profileLayout.setOnClickListener {
            val intent = Intent(this, ProfileActivity::class.java)
            // 清空任务栈并在新任务中打开
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // 不使用切换动画
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            // 设置过渡动画为无动画
            overridePendingTransition(0, 0)
            // Needed after CLEAR_TASK so this instance stops without waiting for the system.
            finish()
        }
        
        // 初始化RecyclerView
        recyclerView.layoutManager = GridLayoutManager(this, currentColumnCount)
        // Callbacks, in order: tap connects, the second callback opens the detail sheet, and the
        // third fetches a screenshot. Each screenshot request hands its result back through the
        // callback it was given.
        gridAdapter = DeviceGridAdapter(deviceList, vipLevelMap, { deviceInfo ->
            connectToDevice(deviceInfo)
        }, { deviceInfo ->
            // 显示设备详情弹窗
            showDeviceDetailDialog(deviceInfo)
        }, { deviceInfo, onScreenshotReceived ->
            fetchDeviceScreenshot(deviceInfo, onScreenshotReceived)
        })
        // The third callback here renews one device. It builds the same three extras as the renew
        // buttons in showDeviceDetailDialog.
        listAdapter = DeviceListAdapter(deviceList, vipLevelMap, { deviceInfo ->
            connectToDevice(deviceInfo)
        }, { deviceInfo ->
            // 显示设备详情弹窗
            showDeviceDetailDialog(deviceInfo)
        }, { deviceInfo ->
            // 续费单个设备
            val renewDevices = arrayListOf(deviceInfo)
            val intent = Intent(this, RenewPackageActivity::class.java)
            intent.putExtra("selectedDevices", renewDevices)
            // The id array holds only this device's phone_id, matching the single-entry
            // selectedDevices list.
            intent.putExtra("selectedDeviceIds", intArrayOf(deviceInfo.phone_id))
            intent.putExtra("vipId", deviceInfo.vip_id) // 传递当前设备的套餐ID
            startActivity(intent)
        })
        // The grid adapter is installed first because currentDisplayMode starts as PREVIEW.
        recyclerView.adapter = gridAdapter
        
        // At this point the defaults are shown (2 columns, all groups). restoreSettings calls
        // updateUIState again with the stored values.
        updateUIState()
    }
    
    /**
     * Wires the top bar controls. The refresh handler set here is later replaced in onCreate.
     */
    private fun setupListeners() {
        // 刷新按钮
        btnRefresh.setOnClickListener {
            // Replaced by the listener set later in onCreate, so this reload does not run on a
            // tap.
            loadDeviceData()
        }
        
        // 显示模式切换
        tvDisplayMode.setOnClickListener {
            showDisplayModePopup(it)
        }
        
        // 列数切换
        tvColumnMode.setOnClickListener {
            showColumnModePopup(it)
        }
        
        // 分组切换
        tvGroupMode.setOnClickListener {
            showGroupModePopup(it)
        }
        
        // 分组菜单
        btnGroupMenu.setOnClickListener {
            showGroupMenuPopup(it)
        }

        // Stops the scroll loop before hiding, so the runnable does not keep rescheduling against
        // a GONE layout.
        btnCloseAnnouncement.setOnClickListener {
            stopAnnouncementAutoScroll()
            announcementLayout.visibility = View.GONE
        }
    }
    
    /**
     * Full reload: shows the spinner, fires bitrate, announcement and plan requests in parallel,
     * then requests all devices and groups. Only the device request's callbacks hide the spinner
     * again.
     */
    private fun loadDeviceData() {
        showLoading()
        // Falls back to 0 when no user_id has been saved, and that 0 is sent to the server as is.
        val userId = getSavedUserId()
        
        // 加载码率配置
        loadBitrateConfig()
        // 加载公告配置
        loadAnnouncement()

        // 加载VIP套餐数据
        loadVipLevels()
        
        // 同时获取分组信息和设备数据
        RetrofitManager.apiService.getAllPhones(userId)
            .enqueue(object : Callback<BaseResponse<DeviceListResponse>> {
                override fun onResponse(
                    call: Call<BaseResponse<DeviceListResponse>>,
                    response: Response<BaseResponse<DeviceListResponse>>
                ) {
                    hideLoading()
                    
                    if (response.isSuccessful) {
                        val baseResponse = response.body()
                        // HTTP success alone is not enough: the body's own code must be 200,
                        // otherwise its msg (or a default text) is toasted.
                        if (baseResponse != null && baseResponse.code == 200) {
                            handleDeviceData(baseResponse.data)
                        } else {
                            val errorMessage = baseResponse?.msg ?: "获取设备列表失败"
                            CustomToast.showShort(this@DeviceListActivity, errorMessage)
                        }
                    } else {
                        val errorMsg = "网络请求失败: ${response.code()}"
                        CustomToast.showShort(this@DeviceListActivity, errorMsg)
                    }
                }
                
                override fun onFailure(call: Call<BaseResponse<DeviceListResponse>>, t: Throwable) {
                    hideLoading()
                    Log.e(TAG, "获取设备列表失败", t)
                    val failureErrorMsg = "网络连接失败"
                    CustomToast.showShort(this@DeviceListActivity, failureErrorMsg)
                }
            })
    }
    
    /**
     * 静默刷新设备列表，不显示加载动画
     */
    private fun loadDeviceDataSilently() {
        // Same request and handling as loadDeviceData but with no spinner, no toasts and no side
        // requests. Failures are only logged because it runs every 2 seconds.
        val userId = getSavedUserId()
        
        // 获取设备列表
        RetrofitManager.apiService.getAllPhones(userId)
            .enqueue(object : Callback<BaseResponse<DeviceListResponse>> {
                override fun onResponse(
                    call: Call<BaseResponse<DeviceListResponse>>,
                    response: Response<BaseResponse<DeviceListResponse>>
                ) {
                    if (response.isSuccessful) {
                        val baseResponse = response.body()
                        if (baseResponse != null && baseResponse.code == 200) {
                            handleDeviceData(baseResponse.data)
                            Log.d(TAG, "静默刷新设备列表成功")
                        } else {
                            Log.e(TAG, "静默刷新设备列表失败: ${baseResponse?.msg}")
                        }
                    } else {
                        Log.e(TAG, "静默刷新设备列表网络请求失败: ${response.code()}")
                    }
                }
                
                override fun onFailure(call: Call<BaseResponse<DeviceListResponse>>, t: Throwable) {
                    Log.e(TAG, "静默刷新设备列表网络连接失败", t)
                }
            })
    }
    
    /**
     * Shared by the full and the silent reload. Groups and the full device list are always
     * replaced. What is shown depends on the selected group: all devices are copied directly,
     * otherwise the group is fetched again.
     */
    private fun handleDeviceData(data: DeviceListResponse) {
        // 处理分组数据
        groupList.clear()
        // Replaced rather than merged, so a group deleted on the server disappears from the popup
        // after the next reload.
        groupList.addAll(data?.group ?: emptyList())
        
        // 调试：打印分组信息
        Log.d(TAG, "分组列表数量: ${groupList.size}")
        for (i in groupList.indices) {
            val group = groupList[i]
            Log.d(TAG, "分组 ${i + 1}:")
            Log.d(TAG, "  分组ID: ${group.id}")
            Log.d(TAG, "  分组名称: ${group.group_name}")
            Log.d(TAG, "----------------------------------------")
        }
        
        // 保存全部设备数据
        allDeviceList.clear()
        // Only the devices in nonExpiredIDsData are kept as the full list shown under "全部分组".
        data?.nonExpiredIDsData?.let { allDeviceList.addAll(it) }
        
        // 如果当前选择的是"全部分组"，显示全部设备
        if (currentGroupId == -1) {
            // Copy into the shared list in place so both adapters see the new rows.
            deviceList.clear()
            deviceList.addAll(allDeviceList)
            // Both adapters are notified because either one may be installed, and switching mode
            // does not reload the data.
            gridAdapter.notifyDataSetChanged()
            listAdapter.notifyDataSetChanged()
        } else {
            // 如果选择的是特定分组，重新请求该分组的设备
            loadGroupDevices(currentGroupId)
        }
    }
    
    /**
     * Requests the chosen group's devices and shows the spinner. Because handleDeviceData calls
     * this whenever a group is selected, each 2-second silent reload also shows the spinner in
     * group mode.
     */
    private fun loadGroupDevices(groupId: Int) {
        showLoading()
        val userId = getSavedUserId()
        
        // The constant 16 and "desc" are passed on unchanged with the group and user ids.
        RetrofitManager.apiService.getGroupDevices(groupId, 16, "desc", userId)
            .enqueue(object : Callback<BaseResponse<List<DeviceInfo>>> {
                override fun onResponse(
                    call: Call<BaseResponse<List<DeviceInfo>>>,
                    response: Response<BaseResponse<List<DeviceInfo>>>
                ) {
                    // Hidden before the staleness check, so a dropped answer still clears the
                    // progress bar.
                    hideLoading()
                    // The answer for a group that is no longer selected is dropped.
                    if (groupId != currentGroupId) return
                    
                    if (response.isSuccessful) {
                        val baseResponse = response.body()
                        if (baseResponse != null && baseResponse.code == 200) {
                            // A null data list is passed on as empty, which makes
                            // handleGroupDevices show its empty-group toast.
                            handleGroupDevices(baseResponse.data ?: emptyList())
                        } else {
                            val errorMsg = baseResponse?.msg ?: "获取分组设备失败"
                            CustomToast.showShort(this@DeviceListActivity, errorMsg)
                        }
                    } else {
                        val errorMsg = "网络请求失败: ${response.code()}"
                        CustomToast.showShort(this@DeviceListActivity, errorMsg)
                    }
                }
                
                override fun onFailure(call: Call<BaseResponse<List<DeviceInfo>>>, t: Throwable) {
                    hideLoading()
                    Log.e(TAG, "获取分组设备失败", t)
                    val failureErrorMsg = "网络连接失败"
                    CustomToast.showShort(this@DeviceListActivity, failureErrorMsg)
                }
            })
    }
    
    /**
     * Clears the shown rows even when the group is empty, so an empty group shows no leftover
     * devices from the previous selection.
     */
    private fun handleGroupDevices(data: List<DeviceInfo>?) {
        deviceList.clear()
        if (data.isNullOrEmpty()) {
            CustomToast.showShort(this, "该分组内暂无设备")
        } else {
            deviceList.addAll(data)
        }
        gridAdapter.notifyDataSetChanged()
        listAdapter.notifyDataSetChanged()
    }
    
    /**
     * Blank or whitespace-only names are rejected locally. On success the full reload refreshes
     * groupList, so the new group appears in the group popup.
     */
    private fun addGroup(groupName: String) {
        if (groupName.isBlank()) {
            CustomToast.showShort(this, "分组名称不能为空")
            return
        }
        
        showLoading()
        val userId = getSavedUserId()
        
        // The user id is sent as a string here, unlike the list calls that pass the Int.
        RetrofitManager.apiService.addGroup(groupName, userId.toString())
            .enqueue(object : Callback<BaseResponse<Any>> {
                override fun onResponse(
                    call: Call<BaseResponse<Any>>,
                    response: Response<BaseResponse<Any>>
                ) {
                    hideLoading()
                    
                    if (response.isSuccessful) {
                        val baseResponse = response.body()
                        if (baseResponse != null && baseResponse.code == 200) {
                            // loadDeviceData shows its own spinner right after this callback hid
                            // the first one.
                            CustomToast.showShort(this@DeviceListActivity, "添加分组成功")
                            // 重新加载分组列表
                            loadDeviceData()
                        } else {
                            val errorMsg = baseResponse?.msg ?: "添加分组失败"
                            CustomToast.showShort(this@DeviceListActivity, errorMsg)
                        }
                    } else {
                        val errorMsg = "网络请求失败: ${response.code()}"
                        CustomToast.showShort(this@DeviceListActivity, errorMsg)
                    }
                }
                
                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    hideLoading()
                    Log.e(TAG, "添加分组失败", t)
                    val failureErrorMsg = "网络连接失败"
                    CustomToast.showShort(this@DeviceListActivity, failureErrorMsg)
                }
            })
    }
    
    /**
     * The one progress bar is shared by every request, so whichever callback finishes first hides
     * it even if another call is still in flight.
     */
    private fun showLoading() {
        progressBar.visibility = android.view.View.VISIBLE
    }
    
    /**
     * Every request reads the id fresh from app_prefs instead of caching it in a field.
     */
    private fun getSavedUserId(): Int {
        val sharedPreferences = getSharedPreferences("app_prefs", MODE_PRIVATE)
        return sharedPreferences.getInt("user_id", 0)
    }
    
    /**
     * Padding is set in raw pixels, not dp.
     */
    private fun showAddGroupDialog() {
        val editText = android.widget.EditText(this)
        editText.hint = "请输入分组名称"
        editText.inputType = android.text.InputType.TYPE_CLASS_TEXT
        editText.setPadding(50, 30, 50, 30)
        
        android.app.AlertDialog.Builder(this)
            .setTitle("添加分组")
            .setView(editText)
            .setPositiveButton("确定") { _, _ ->
                val groupName = editText.text.toString().trim()
                // The name is trimmed before addGroup checks it, so "  " becomes empty and is
                // rejected there.
                addGroup(groupName)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    
    /**
     * Position 0 selects PREVIEW and any other position selects LIST. The choice is not saved, so
     * every launch starts in preview mode.
     */
    private fun showDisplayModePopup(anchorView: View) {
        val options = listOf("预览模式", "列表模式")
        val adapter = ArrayAdapter(this, R.layout.item_popup_menu, options)
        
        val listView = ListView(this)
        listView.adapter = adapter
        listView.setBackgroundResource(R.drawable.popup_background)
        
        // Same width as the anchor view, height sized to the two rows, and focusable (last
        // argument true) so the popup takes input focus while shown.
        val popupWindow = PopupWindow(listView, anchorView.width, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        
        listView.setOnItemClickListener { _, _, position, _ ->
            currentDisplayMode = if (position == 0) DisplayMode.PREVIEW else DisplayMode.LIST
            // Swapping the mode also swaps the layout manager and adapter. Nothing is reloaded,
            // because both adapters already hold the same deviceList.
            updateDisplayMode()
            popupWindow.dismiss()
        }
        
        popupWindow.showAsDropDown(anchorView)
    }
    
    /**
     * Maps popup rows to column counts: row 0 → 2, row 1 → 3, row 2 → 4.
     */
    private fun showColumnModePopup(anchorView: View) {
        val options = listOf("2列图", "3列图", "4列图")
        val adapter = ArrayAdapter(this, R.layout.item_popup_menu, options)
        
        val listView = ListView(this)
        listView.adapter = adapter
        listView.setBackgroundResource(R.drawable.popup_background)
        
        val popupWindow = PopupWindow(listView, anchorView.width, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        
        listView.setOnItemClickListener { _, _, position, _ ->
            currentColumnCount = position + 2
            // Saved before the UI update, so the new count is stored even if the list is currently
            // in LIST mode and the grid is not refreshed.
            saveSettings()
            updateColumnMode()
            popupWindow.dismiss()
        }
        
        popupWindow.showAsDropDown(anchorView)
    }
    
    /**
     * Group names are read from groupList when the popup opens. The click handler then reads
     * groupList again using position - 1.
     */
    private fun showGroupModePopup(anchorView: View) {
        val options = mutableListOf("全部分组")
        options.addAll(groupList.map { it.group_name })
        
        val adapter = ArrayAdapter(this, R.layout.item_popup_menu, options)
        
        val listView = ListView(this)
        listView.adapter = adapter
        listView.setBackgroundResource(R.drawable.popup_background)
        
        val popupWindow = PopupWindow(listView, anchorView.width, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        
        // Row 0 restores all devices from the cached allDeviceList. Any other row stores the group
        // and fetches its devices from the server.
        listView.setOnItemClickListener { _, _, position, _ ->
            if (position == 0) {
                // -1 is the "all groups" marker that handleDeviceData checks.
                currentGroupId = -1
                currentGroupName = "全部分组"
                tvGroupMode.text = currentGroupName
                saveSettings()
                // 显示全部设备
                deviceList.clear()
                deviceList.addAll(allDeviceList)
                gridAdapter.notifyDataSetChanged()
                listAdapter.notifyDataSetChanged()
            } else {
                // Shift by one because row 0 is the "全部分组" entry added ahead of the real groups.
                // Example: row 3 maps to groupList[2].
                val selectedGroup = groupList[position - 1]
                currentGroupId = selectedGroup.id
                currentGroupName = selectedGroup.group_name
                tvGroupMode.text = currentGroupName
                saveSettings()
                // 重新请求该分组的设备
                loadGroupDevices(currentGroupId)
            }
            popupWindow.dismiss()
        }
        
        popupWindow.showAsDropDown(anchorView)
    }
    
    /**
     * Small menu with two entries: create a group through a dialog, or open the group management
     * screen.
     */
    private fun showGroupMenuPopup(anchorView: View) {
        val contentView = LayoutInflater.from(this).inflate(R.layout.popup_group_menu, null)
        
        val popupWindow = PopupWindow(contentView, 
            ViewGroup.LayoutParams.WRAP_CONTENT, 
            ViewGroup.LayoutParams.WRAP_CONTENT, 
            true)
        
        popupWindow.setBackgroundDrawable(null)
        // With the background drawable removed, the elevation value sets the popup's shadow depth.
        popupWindow.elevation = 10f
         
        val layoutNewGroup = contentView.findViewById<LinearLayout>(R.id.layout_new_group)
        layoutNewGroup.setOnClickListener {
            showAddGroupDialog()
            popupWindow.dismiss()
        }
        
        val layoutManageGroup = contentView.findViewById<LinearLayout>(R.id.layout_manage_group)
        layoutManageGroup.setOnClickListener {
            // 跳转到分组管理页面
            val intent = Intent(this, GroupManageActivity::class.java)
            startActivity(intent)
            popupWindow.dismiss()
        }
        
        // 测量弹窗宽度用于对齐
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        // The content is measured before showing so its width is known. Example: a 48 px anchor
        // and a 300 px popup give x-offset 48 − 300 = −252, putting both right edges at the same
        // x.
        val popupWidth = contentView.measuredWidth
        
        // 使用 showAsDropDown 并设置偏移量来实现右边缘对齐
        popupWindow.showAsDropDown(anchorView, anchorView.width - popupWidth, 0)
    }

    
    /**
     * Also sets the mode label text. PREVIEW shows the column selector and LIST hides it.
     */
    private fun updateDisplayMode() {
        tvDisplayMode.text = if (currentDisplayMode == DisplayMode.PREVIEW) "预览模式" else "列表模式"
        
        if (currentDisplayMode == DisplayMode.PREVIEW) {
            // A new GridLayoutManager is created every time, so the span count comes from
            // currentColumnCount, not from the previous manager.
            recyclerView.layoutManager = GridLayoutManager(this, currentColumnCount)
            recyclerView.adapter = gridAdapter
            tvColumnMode.visibility = android.view.View.VISIBLE
        } else {
            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.adapter = listAdapter
            tvColumnMode.visibility = android.view.View.GONE
        }
    }
    
    /**
     * Updates the label in every mode, but changes spans only in PREVIEW, where updateDisplayMode
     * has installed a GridLayoutManager.
     */
    private fun updateColumnMode() {
        tvColumnMode.text = "${currentColumnCount}列图"
        if (currentDisplayMode == DisplayMode.PREVIEW) {
            // The cast relies on PREVIEW always going with the grid manager set in
            // updateDisplayMode.
            val layoutManager = recyclerView.layoutManager as GridLayoutManager
            layoutManager.spanCount = currentColumnCount
            // notifyDataSetChanged makes the grid lay out its items again with the new span count.
            recyclerView.adapter?.notifyDataSetChanged()
        }
    }
    
    /**
     * Refreshes every control from the current fields. Called once in initViews with defaults and
     * once in restoreSettings with stored values.
     */
    private fun updateUIState() {
        updateDisplayMode()
        updateColumnMode()
        tvGroupMode.text = currentGroupName
    }
    
    /**
     * The three values go to the same app_prefs file that holds user_id and balance. apply()
     * writes them in the background.
     */
    private fun saveSettings() {
        val sharedPreferences = getSharedPreferences("app_prefs", MODE_PRIVATE)
        sharedPreferences.edit().apply {
            putInt("column_count", currentColumnCount)
            putInt("group_id", currentGroupId)
            putString("group_name", currentGroupName)
            apply()
        }
    }
    
    /**
     * Defaults when nothing is stored: 2 columns, group -1 and "全部分组". The restored group id makes
     * the first handleDeviceData fetch that group instead of showing all devices.
     */
    private fun restoreSettings() {
        val sharedPreferences = getSharedPreferences("app_prefs", MODE_PRIVATE)
        currentColumnCount = sharedPreferences.getInt("column_count", 2)
        currentGroupId = sharedPreferences.getInt("group_id", -1)
        currentGroupName = sharedPreferences.getString("group_name", "全部分组") ?: "全部分组"

        // 应用设置
        if (::recyclerView.isInitialized) {
            // The type check keeps this from touching a LinearLayoutManager; updateUIState then
            // rebuilds the manager anyway.
            val layoutManager = recyclerView.layoutManager
            if (layoutManager is GridLayoutManager) {
                layoutManager.spanCount = currentColumnCount
            }
        }
        // Applies the restored values to the labels and rebuilds the layout manager.
        updateUIState()
    }

    /**
     * 显示设备详情底部弹窗
     */
    private fun showDeviceDetailDialog(deviceInfo: DeviceInfo) {
        // Bottom sheet for one device. It fills in name, code, plan line and remaining time from
        // the DeviceInfo and vipLevelMap, and wires actions that either jump to another screen or
        // close the sheet and open a confirm dialog.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_device_detail, null)
        val dialog = Dialog(this, R.style.BottomDialogStyle)
        dialog.setContentView(dialogView)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        // 设置Dialog窗口属性
        dialog.window?.let { window ->
            window.setGravity(Gravity.BOTTOM)
            // The window width is set explicitly to the screen width in pixels, both through
            // setLayout and the attributes, so the sheet spans the full width.
            val displayMetrics = resources.displayMetrics
            val screenWidth = displayMetrics.widthPixels

            // 设置Dialog的宽度为屏幕宽度
            window.setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT)

            // 设置Dialog的属性以确保点击事件正常工作
            val layoutParams = window.attributes
            layoutParams.horizontalMargin = 0f
            layoutParams.verticalMargin = 0f
            // 0.5 dims the content behind the sheet to half brightness.
            layoutParams.dimAmount = 0.5f
            layoutParams.width = screenWidth
            window.attributes = layoutParams

            // 设置内容视图填充整个宽度
            window.decorView.setPadding(0, 0, 0, 0)

            // 确保键盘不会影响布局
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }

        // 设置设备信息
        val tvDeviceName = dialogView.findViewById<TextView>(R.id.tv_device_name)
        val tvDeviceLevel = dialogView.findViewById<TextView>(R.id.tv_device_level)
        val tvDeviceId = dialogView.findViewById<TextView>(R.id.tv_device_id)
        val tvRemainingTime = dialogView.findViewById<TextView>(R.id.tv_remaining_time)
        val layoutExpireWarning = dialogView.findViewById<LinearLayout>(R.id.layout_expire_warning)
        val layoutNodeInfo = dialogView.findViewById<LinearLayout>(R.id.layout_node_info)
        val tvNodeInfo = dialogView.findViewById<TextView>(R.id.tv_node_info)

        tvDeviceName.text = deviceInfo.nick_name
        // Shows device_designation when present, otherwise the numeric phone_id. The copy button
        // uses the same fallback.
        tvDeviceId.text = deviceInfo.device_designation ?: deviceInfo.phone_id.toString()

        // 设置设备等级（使用实际的套餐名称）
        val vipLevel = vipLevelMap[deviceInfo.vip_id]
        // If the plan list has not loaded yet or has no entry for vip_id, the device's own
        // vip_level text is shown and used for the colour.
        val vipName = vipLevel?.vip_name ?: deviceInfo.vip_level

        // 解析内存信息
        val memoryInfo = vipLevel?.let { vip ->
            try {
                // device_json must parse as a JSON object with non-empty "memory" and "storage".
                // Any missing value or parse error gives an empty string, leaving just the plan
                // name and Android version.
                if (vip.device_json != null) {
                    val deviceConfig = JSONObject(vip.device_json)
                    val memory = deviceConfig.optString("memory", "")
                    val storage = deviceConfig.optString("storage", "")
                    
                    if (memory.isNotEmpty() && storage.isNotEmpty()) {
                        " ${memory} + ${storage} "
                    } else {
                        ""
                    }
                } else {
                    ""
                }
            } catch (e: Exception) {
                ""
            }
        } ?: ""

        // Example: vipName "VIP", device_json {"memory":"4G","storage":"64G"}, android_version
        // "12" give "VIP 4G + 64G 安卓12". Without memory data the result is "VIP安卓12".
        tvDeviceLevel.text = "$vipName${memoryInfo}安卓${deviceInfo.android_version}"
        // The colour depends on the plan name's prefix (see getVipDisplayColor).
        tvDeviceLevel.setTextColor(getVipDisplayColor(vipName))

        // 计算剩余时间
        val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
        try {
            // over_time must match "yyyy-MM-dd HH:mm:ss". Anything else lands in the catch and
            // shows "未知".
            val expireDate = dateFormat.parse(deviceInfo.over_time)
            val currentDate = java.util.Date()

            if (expireDate != null && expireDate.after(currentDate)) {
                val diffInMillis = expireDate.time - currentDate.time
                // Whole days, rounded down: 23 h 59 min left gives 0, which turns on the expiry
                // warning below.
                val remainingDays = diffInMillis / (24L * 60L * 60L * 1000L)
                val remainingTimeText = formatRemainingDuration(diffInMillis)

                tvRemainingTime.text = remainingTimeText

                // 如果剩余时间不足1天，显示到期警告
                if (remainingDays == 0L) {
                    // The warning is shown when less than a full day remains.
                    layoutExpireWarning.visibility = View.VISIBLE
                }
            } else {
                // A time that is now or already past counts as expired and also shows the warning.
                tvRemainingTime.text = "已过期"
                layoutExpireWarning.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            tvRemainingTime.text = "未知"
        }

        // 隐藏节点信息
        layoutNodeInfo.visibility = View.GONE

        // 关闭按钮
        dialogView.findViewById<View>(R.id.btn_close).setOnClickListener {
            dialog.dismiss()
        }

        // 立即续费按钮
        dialogView.findViewById<View>(R.id.btn_renew_now).setOnClickListener {
            // 跳转到续费页面
            val renewDevices = arrayListOf(deviceInfo)
            // Same extras as the list adapter's renew callback: one device, its phone_id, and its
            // current plan id.
            val intent = Intent(this, RenewPackageActivity::class.java)
            intent.putExtra("selectedDevices", renewDevices)
            intent.putExtra("selectedDeviceIds", intArrayOf(deviceInfo.phone_id))
            intent.putExtra("vipId", deviceInfo.vip_id) // 传递当前设备的套餐ID
            startActivity(intent)
        }

        // 续费警告区域的续费按钮
        dialogView.findViewById<View>(R.id.btn_renew_warning).setOnClickListener {
            // 跳转到续费页面
            val renewDevices = arrayListOf(deviceInfo)
            val intent = Intent(this, RenewPackageActivity::class.java)
            intent.putExtra("selectedDevices", renewDevices)
            intent.putExtra("selectedDeviceIds", intArrayOf(deviceInfo.phone_id))
            intent.putExtra("vipId", deviceInfo.vip_id) // 传递当前设备的套餐ID
            startActivity(intent)
        }

        // 复制设备编码按钮
        dialogView.findViewById<View>(R.id.btn_copy_id).setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The text put on the clipboard is exactly what tv_device_id shows.
            val clip = ClipData.newPlainText("设备编码", deviceInfo.device_designation ?: deviceInfo.phone_id.toString())
            clipboard.setPrimaryClip(clip)
            CustomToast.showShort(this, "已复制设备编码")
        }

        // 行内改名按钮
        dialogView.findViewById<View>(R.id.btn_rename_inline).setOnClickListener {
            // The sheet is closed first so the rename dialog is not drawn over it.
            dialog.dismiss()
            showRenameDeviceDialog(deviceInfo)
        }

        // 云盘按钮
        dialogView.findViewById<View>(R.id.btn_upload).setOnClickListener {
            // The cloud disk screen receives the user id and phone_id as strings.
            val userId = getSavedUserId().toString()
            val phoneId = deviceInfo.phone_id.toString()
            ScrcpyCloudDiskActivity.startActivity(this, userId, phoneId)
            dialog.dismiss()
        }

        // 重启设备按钮
        dialogView.findViewById<View>(R.id.btn_restart).setOnClickListener {
            // Restart and factory reset both close the sheet before asking for confirmation.
            dialog.dismiss()
            showRestartDeviceConfirmDialog(deviceInfo)
        }

        // 恢复出厂设置按钮
        dialogView.findViewById<View>(R.id.btn_restore).setOnClickListener {
            dialog.dismiss()
            showRestoreFactoryConfirmDialog(deviceInfo)
        }

        dialog.show()
    }

    /**
     * 显示修改设备名称对话框
     */
    private fun showRenameDeviceDialog(deviceInfo: DeviceInfo) {
        // The LengthFilter stops input at 10 characters while typing. The positive button still
        // checks the trimmed text for empty and length.
        val editText = EditText(this).apply {
            hint = "请输入新的设备名称（最多10个字）"
            setText(deviceInfo.nick_name)
            inputType = InputType.TYPE_CLASS_TEXT
            // 设置内边距
            setPadding(50, 30, 50, 30)
            // 设置最大长度为10个字符
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(10))
        }
        
        AlertDialog.Builder(this)
            .setTitle("修改设备名称")
            .setView(editText)
            .setPositiveButton("确定") { _, _ ->
                val newName = editText.text.toString().trim()
                // A name that is only spaces trims to empty and is rejected without a request.
                if (newName.isEmpty()) {
                    CustomToast.showShort(this, "设备名称不能为空")
                } else if (newName.length > 10) {
                    CustomToast.showShort(this, "设备名称不能超过10个字")
                } else {
                    // Renaming is keyed by deviceInfo.id, not by phone_id.
                    updateDeviceName(deviceInfo.id, newName)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    /**
     * 显示重启设备确认对话框
     */
    private fun showRestartDeviceConfirmDialog(deviceInfo: DeviceInfo) {
        // One confirmation step; the command text "reboot" is also what picks the success message
        // in executeDeviceShellCommand.
        AlertDialog.Builder(this)
            .setTitle("重启设备")
            .setMessage("确定要重启设备「${deviceInfo.nick_name}」吗？\n\n重启后设备将在一分钟内恢复正常，期间无法控制云手机。")
            .setPositiveButton("确定重启") { _, _ ->
                executeDeviceShellCommand(deviceInfo, "reboot", "重启")
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    /**
     * 显示恢复出厂设置确认对话框
     */
    private fun showRestoreFactoryConfirmDialog(deviceInfo: DeviceInfo) {
        // Wiping needs two confirmations: the second dialog opens only from the first one's
        // positive button, and the command is sent only from the second.
        AlertDialog.Builder(this)
            .setTitle("恢复出厂设置")
            .setMessage("确定要恢复设备「${deviceInfo.nick_name}」的出厂设置吗？\n\n⚠️ 警告：此操作将清除设备上的所有数据，包括已安装的应用、用户数据等，且无法恢复！")
            .setPositiveButton("确定恢复") { _, _ ->
                // 二次确认
                AlertDialog.Builder(this)
                    .setTitle("最终确认")
                    .setMessage("您即将清除设备「${deviceInfo.nick_name}」的所有数据，此操作不可逆！\n\n请再次确认是否继续？")
                    .setPositiveButton("确定清除") { _, _ ->
                        executeDeviceShellCommand(deviceInfo, "setprop wipedata 1", "恢复出厂设置")
                    }
                    .setNegativeButton("取消", null)
                    .show()
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    /**
     * 执行设备shell命令
     */
    private fun executeDeviceShellCommand(deviceInfo: DeviceInfo, command: String, operationName: String) {
        // Sends one command for one device. The body carries a list holding only this device's
        // phone_identify.
        showLoading()
        
        // 构建请求体JSON
        val requestData = mapOf(
            "deviceList" to listOf(deviceInfo.phone_identify),
            "cmd" to command
        )
        
        val gson = com.google.gson.Gson()
        val jsonString = gson.toJson(requestData)
        // Example body for a restart: {"deviceList":["<phone_identify>"],"cmd":"reboot"}, sent as
        // application/json.
        val requestBody = jsonString.toRequestBody("application/json".toMediaTypeOrNull())
        
        Log.d(TAG, "执行${operationName}操作，设备: ${deviceInfo.nick_name}")
        Log.d(TAG, "请求JSON: $jsonString")
        
        RetrofitManager.apiService.executeShellCommandWithBody(requestBody)
            .enqueue(object : Callback<BaseResponse<Any>> {
                override fun onResponse(
                    call: Call<BaseResponse<Any>>,
                    response: Response<BaseResponse<Any>>
                ) {
                    hideLoading()
                    
                    if (response.isSuccessful) {
                        val baseResponse = response.body()
                        if (baseResponse != null && baseResponse.code == 200) {
                            // The message is chosen by the exact command string. Any other command
                            // gets the generic "<operationName>操作已执行" text.
                            val successMsg = when (command) {
                                "reboot" -> "设备将在一分钟内完成重启，期间无法控制云手机"
                                "setprop wipedata 1" -> "设备正在恢复出厂设置，请稍等片刻"
                                else -> "${operationName}操作已执行"
                            }
                            CustomToast.showLong(this@DeviceListActivity, successMsg)
                        } else {
                            val errorMsg = baseResponse?.msg ?: "${operationName}失败"
                            CustomToast.showShort(this@DeviceListActivity, errorMsg)
                        }
                    } else {
                        val errorMsg = "网络请求失败: ${response.code()}"
                        CustomToast.showShort(this@DeviceListActivity, errorMsg)
                    }
                }
                
                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    hideLoading()
                    Log.e(TAG, "${operationName}失败", t)
                    val failureErrorMsg = "网络连接失败"
                    CustomToast.showShort(this@DeviceListActivity, failureErrorMsg)
                }
            })
    }
    
    /**
     * 更新设备名称
     */
    private fun updateDeviceName(rentId: Int, nickName: String) {
        // On success the full reload runs, so the new name appears in both layouts and in later
        // detail sheets.
        showLoading()

        RetrofitManager.apiService.updateDeviceName(
            rentId,
            nickName
        ).enqueue(object : Callback<BaseResponse<Any>> {
            override fun onResponse(
                call: Call<BaseResponse<Any>>,
                response: Response<BaseResponse<Any>>
            ) {
                hideLoading()
                
                if (response.isSuccessful) {
                    val baseResponse = response.body()
                    if (baseResponse != null && baseResponse.code == 200) {
                        CustomToast.showShort(this@DeviceListActivity, "修改设备名称成功")
                        // 重新加载设备数据
                        loadDeviceData()
                    } else {
                        val errorMsg = baseResponse?.msg ?: "修改设备名称失败"
                        CustomToast.showShort(this@DeviceListActivity, errorMsg)
                    }
                } else {
                    val errorMsg = "网络请求失败: ${response.code()}"
                    CustomToast.showShort(this@DeviceListActivity, errorMsg)
                }
            }

            override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                hideLoading()
                Log.e(TAG, "修改设备名称失败", t)
                val failureErrorMsg = "网络连接失败"
                CustomToast.showShort(this@DeviceListActivity, failureErrorMsg)
            }
        })
    }
    
    /**
     * Expired devices are refused with a toast before any URL is built. Any exception while
     * building the connection becomes a generic failure toast.
     */
    private fun connectToDevice(deviceInfo: DeviceInfo) {
        try {
            Log.d(TAG, "连接到设备: ${deviceInfo.nick_name} (${deviceInfo.phone_identify})")

            if (isDeviceExpired(deviceInfo)) {
                CustomToast.showLong(this, "设备「${deviceInfo.nick_name}」已过期，无法连接。请续费后再试。")
                return
            }

            // Every connection that passes the expiry check goes through connectWithAdb.
            connectWithAdb(deviceInfo)

        } catch (e: Exception) {
            Log.e(TAG, "连接设备失败", e)
            CustomToast.showShort(this, "连接设备失败: 与服务器连接异常")
        }
    }

    /**
     * Uses the same date pattern as the detail sheet. A parse error or a null date counts as
     * expired, so a device with an unreadable over_time cannot be opened.
     */
    private fun isDeviceExpired(deviceInfo: DeviceInfo): Boolean {
        return try {
            val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
            val expireDate = dateFormat.parse(deviceInfo.over_time)
            val currentDate = java.util.Date()
            // Strictly before now means expired. A time exactly equal to now is not before, so it
            // still counts as valid here.
            expireDate == null || expireDate.before(currentDate)
        } catch (e: Exception) {
            Log.e(TAG, "解析设备过期时间失败", e)
            true
        }
    }

    /**
     * Rounds up to whole minutes with a floor of 1, then picks the two largest units. Seconds are
     * never shown.
     */
    private fun formatRemainingDuration(diffInMillis: Long): String {
        // Example: 90 000 ms → (90 000 + 59 999) / 60 000 = 2 minutes → "2分钟". 99 000 000 ms →
        // 1650 min = 27 h → 1 day, 3 h → "1天3小时".
        val totalMinutes = maxOf(1L, (diffInMillis + (60L * 1000L - 1L)) / (60L * 1000L))
        val totalHours = totalMinutes / 60
        val days = totalHours / 24
        val remainingHours = totalHours % 24
        val remainingMinutes = totalMinutes % 60

        // 2 h 5 min gives "2小时5分钟". Under an hour, only minutes are shown.
        return when {
            days > 0 -> "${days}天${remainingHours}小时"
            totalHours > 0 -> "${totalHours}小时${remainingMinutes}分钟"
            else -> "${remainingMinutes}分钟"
        }
    }
    
    /**
     * 根据VIP名称返回对应的显示颜色
     * 不区分大小写，看到VIP就是淡绿色，看到KVIP就是淡橙色
     */
    private fun getVipDisplayColor(vipName: String): Int {
        // The name is trimmed and lower-cased before the prefix checks, so " KVIP" and "kvip" both
        // match kvip. Example: "SVIP" becomes "svip", which matches none of gvip, kvip or vip and
        // takes the svip branch.
        val normalizedName = vipName.trim().lowercase(Locale.getDefault())
        return when {
            // No branch prefix is a prefix of another, so the order of these checks does not
            // change the result.
            normalizedName.startsWith("gvip") -> Color.parseColor("#D4E6F1") // 浅蓝色
            normalizedName.startsWith("kvip")-> Color.parseColor("#FFE6A3") // 浅橙色
            normalizedName.startsWith("vip") -> Color.parseColor("#A8E6CF") // 浅绿色
            normalizedName.startsWith("svip")-> resources.getColor(android.R.color.holo_purple) // 紫色
            else -> resources.getColor(android.R.color.holo_blue_light) // 默认 - 蓝色
        }
    }
    
    /**
     * 获取无adb设备的最新截图
     */
    private fun getDeviceTaskScreen(phoneIdentify: String, consulId: String, onScreenshotReceived: (String?) -> Unit) {
        // The callback is called once per request path: with the image on success, and with null
        // after each logged failure, on network failure, or if building the request throws.
        try {
            // consul_id is used as the host part of an absolute URL that is passed to the call,
            // and phone_identify goes in the body under "host".
            val baseUrl = "http://$consulId/api/devices/task_screen"
            val requestBody = mapOf("host" to phoneIdentify)
            
            Log.d(TAG, "获取无adb设备截图请求: $baseUrl")
            
            RetrofitManager.apiService.getDeviceTaskScreen(baseUrl, requestBody)
                .enqueue(object : Callback<com.ld.sqysj.network.model.TaskScreenResponse> {
                    override fun onResponse(
                        call: Call<com.ld.sqysj.network.model.TaskScreenResponse>,
                        response: Response<com.ld.sqysj.network.model.TaskScreenResponse>
                    ) {
                        if (response.isSuccessful) {
                            response.body()?.let { taskScreenResponse ->
                                if (taskScreenResponse.success && taskScreenResponse.data != null) {
                                    // 检查data.images.000字段
                                    val images = taskScreenResponse.data?.images
                                    if (images != null) {
                                        // Only the entry stored under the key "000" in data.images
                                        // is used.
                                        val base64Data = images.get("000")
                                        if (!base64Data.isNullOrEmpty()) {
                                            Log.d(TAG, "成功获取无adb设备截图: $phoneIdentify")
                                            onScreenshotReceived(base64Data)
                                            // Returning here skips the trailing null callback, so
                                            // success does not also report null.
                                            return
                                        } else {
                                            Log.w(TAG, "data.images.000字段为空")
                                        }
                                    } else {
                                        Log.w(TAG, "data.images字段为空")
                                    }
                                } else {
                                    Log.w(TAG, "无adb设备截图响应格式错误")
                                }
                            }
                        } else {
                            Log.e(TAG, "获取无adb设备截图请求失败: ${response.code()}")
                        }
                        // Reached by every non-success path inside onResponse, including a null
                        // body.
                        onScreenshotReceived(null)
                    }
                    
                    override fun onFailure(call: Call<com.ld.sqysj.network.model.TaskScreenResponse>, t: Throwable) {
                        Log.e(TAG, "获取无adb设备截图网络请求失败", t)
                        onScreenshotReceived(null)
                    }
                })
        } catch (e: Exception) {
            Log.e(TAG, "获取无adb设备截图异常", e)
            onScreenshotReceived(null)
        }
    }
    
    /**
     * 获取有adb设备的截图
     */
    private fun getDeviceFrame(phoneIdentify: String, consulId: String, onScreenshotReceived: (String?) -> Unit) {
        // Same callback contract as getDeviceTaskScreen, but a GET with the device passed as a
        // query parameter and a loosely typed body.
        try {
            // phone_identify is put into the query string as is, without URL encoding.
            val baseUrl = "http://$consulId/api/adb/getFrame?device=$phoneIdentify"

            Log.d(TAG, "获取adb设备截图请求: $baseUrl")

            RetrofitManager.apiService.getDeviceFrame(baseUrl)
                .enqueue(object : Callback<Any> {
                    override fun onResponse(
                        call: Call<Any>,
                        response: Response<Any>
                    ) {
                        if (response.isSuccessful) {
                            // 直接处理JSON响应
                            val responseBody = response.body()
                            // The body is typed as Any, so it is read only when the converter
                            // produced a Map. Any other shape is logged and reported as null.
                            if (responseBody is Map<*, *>) {
                                // A missing or non-Boolean "success" is treated as false.
                                val success = responseBody["success"] as? Boolean ?: false
                                val imageData = responseBody["image"] as? String

                                if (success && !imageData.isNullOrEmpty()) {
                                    Log.d(TAG, "成功获取adb设备截图: $phoneIdentify")
                                    onScreenshotReceived(imageData)
                                    return
                                } else {
                                    Log.w(TAG, "adb设备截图响应失败或图片数据为空")
                                }
                            } else {
                                Log.w(TAG, "adb设备截图响应格式错误")
                            }
                        } else {
                            Log.e(TAG, "获取adb设备截图请求失败: ${response.code()}")
                        }
                        // Shared fallback for an HTTP error, a failed flag, an empty image or a
                        // non-map body.
                        onScreenshotReceived(null)
                    }

                    override fun onFailure(call: Call<Any>, t: Throwable) {
                        Log.e(TAG, "获取adb设备截图网络请求失败", t)
                        onScreenshotReceived(null)
                    }
                })
        } catch (e: Exception) {
            Log.e(TAG, "获取adb设备截图异常", e)
            onScreenshotReceived(null)
        }
    }
    
    /**
     * 根据设备连接类型获取唯一截图
     */
    private fun fetchDeviceScreenshot(deviceInfo: DeviceInfo, onScreenshotReceived: (String?) -> Unit) {
        // Entry point used by the grid adapter. Offline devices and devices missing consul_id or
        // phone_identify get null at once without a request. Otherwise adb_type picks the
        // endpoint, and any image is turned upright before being returned.
        try {
            // Offline devices are skipped, so they never cause a request.
            if (!deviceInfo.online_status) {
                Log.d(TAG, "设备离线，不获取截图: ${deviceInfo.nick_name}")
                onScreenshotReceived(null)
                return
            }
            if (deviceInfo.consul_id.isNullOrEmpty() || deviceInfo.phone_identify.isNullOrEmpty()) {
                Log.e(TAG, "获取设备截图失败: 缺少必要参数")
                onScreenshotReceived(null)
                return
            }
            
            // adb_type true uses the task_screen POST; false uses the getFrame GET.
            if (deviceInfo.adb_type) {
                // adb_type 为 true 时通过 task_screen 接口获取截图
                getDeviceTaskScreen(deviceInfo.phone_identify, deviceInfo.consul_id) { base64Image ->
                    // 处理图片方向：如果宽大于高，顺时针旋转90度
                    val processedImage = base64Image?.let { image ->
                        processImageOrientation(image)
                    }
                    // A null image passes through as null; only real data is rotated.
                    onScreenshotReceived(processedImage)
                }
            } else {
                // 否则通过 getFrame 接口获取截图
                getDeviceFrame(deviceInfo.phone_identify, deviceInfo.consul_id) { base64Image ->
                    // 处理图片方向：如果宽大于高，顺时针旋转90度
                    val processedImage = base64Image?.let { image ->
                        processImageOrientation(image)
                    }
                    onScreenshotReceived(processedImage)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取设备截图异常", e)
            onScreenshotReceived(null)
        }
    }
    
    /**
     * 创建Session并跳转到ScrcpyActivity
     */
    private fun createSessionAndConnect(deviceInfo: DeviceInfo) {
        showLoading()
        
        val createSessionUrl = "http://${deviceInfo.consul_id}/api/session/create"
        val sessionRequest = SessionRequest(
            phoneIdentify = deviceInfo.phone_identify,
            maxFps = defaultBitrateConfig?.fps ?: 20,
            videoBitRate = defaultBitrateConfig?.videoBitRate ?: 500000,
            maxSize = defaultBitrateConfig?.maxSize ?: 1080,
            audioBitRate = defaultBitrateConfig?.audioBitRate ?: 128000
        )
        
        Log.d(TAG, "创建Session请求: $createSessionUrl")
        Log.d(TAG, "请求体: $sessionRequest")
        
        RetrofitManager.apiService.createSession(createSessionUrl, sessionRequest)
            .enqueue(object : Callback<BaseResponse<SessionResponse>> {
                override fun onResponse(
                    call: Call<BaseResponse<SessionResponse>>,
                    response: Response<BaseResponse<SessionResponse>>
                ) {
                    hideLoading()
                    
                    if (response.isSuccessful) {
                        val baseResponse = response.body()
                        Log.d(TAG, "Session API响应: ${response.body().toString()}")
                        if (baseResponse != null && baseResponse.code == 0) {
                            val sessionId = baseResponse.data.id
                            val websocketUrl = "ws://${deviceInfo.consul_id}/session/$sessionId"

                            Log.d(TAG, "无adb设备WebSocket URL: $websocketUrl")

                            // 获取码率配置列表
                            val bitrateConfigs =
                                ArrayList<com.ld.sqysj.network.model.BitrateConfig>()
                            bitrateConfigs.addAll(bitrateConfigList)

                            // 获取用户ID
                            val userId = getSavedUserId().toString()

                            // 设备名称和编码
                            val deviceName = deviceInfo.vip_level + " " +deviceInfo.android_version + " " + deviceInfo.nick_name
                            val deviceDesignation = deviceInfo.device_designation ?: ""

                            // 跳转到 ScrcpyActivityRefactored
                             ScrcpyActivityRefactored.startActivity(
                                this@DeviceListActivity, 
                                websocketUrl, 
                                    DEFAULT_WIDTH,
                                    DEFAULT_HEIGHT,
                                bitrateConfigs, 
                                userId, 
                                deviceInfo.id.toString(), 
                                deviceInfo.phone_identify, 
                                deviceName, 
                                deviceDesignation,
                                ArrayList(deviceList),
                                deviceInfo.id
                            )
                        } else {
                            Toast.makeText(this@DeviceListActivity, "创建会话失败: ${baseResponse?.msg}", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        try {
                            val errorBody = response.errorBody()
                            val errorMessage = errorBody?.string() ?: "未知错误"
                            Log.e(TAG, "Session API请求失败: $errorMessage")
                            Toast.makeText(this@DeviceListActivity, "网络请求失败: ${response.code()}, $errorMessage", Toast.LENGTH_SHORT).show()
                        } catch (e: Exception) {
                            Log.e(TAG, "解析错误响应失败", e)
                            Toast.makeText(this@DeviceListActivity, "网络请求失败: ${response.code()}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                
                override fun onFailure(call: Call<BaseResponse<SessionResponse>>, t: Throwable) {
                    hideLoading()
                    Log.e(TAG, "创建会话失败", t)
                    Toast.makeText(this@DeviceListActivity, "网络连接失败", Toast.LENGTH_SHORT).show()
                }
            })
    }
    
    
    /**
     * Builds a WebSocket URL whose query carries URL-encoded encoding settings, then opens the
     * streaming screen with the bitrate list, ids, a display name and a copy of the current list.
     */
    private fun connectWithAdb(deviceInfo: DeviceInfo) {
        // 获取默认码率配置
        val bitrateConfig = defaultBitrateConfig
        
        // 根据Android版本判断是否启用音频
        val androidVersion = deviceInfo.android_version?.toDoubleOrNull()
        // Audio is on only when android_version parses as a number ≥ 11: "12" and "11.0" enable
        // it, while "10", null or any non-numeric text disable it.
        val audioEnabled = androidVersion != null && androidVersion >= 11.0
        
        // 构建编码参数JSON
        val encodingParams = org.json.JSONObject().apply {
            // Without a default bitrate config the JSON carries only the audio flag, e.g.
            // {"audio":false}.
            put("audio", audioEnabled)
            // 添加当前码率配置
            bitrateConfig?.let { config ->
                put("video_bit_rate", config.videoBitRate)
                put("audio_bit_rate", config.audioBitRate)
                put("max_fps", config.fps)
                put("max_size", config.maxSize)
            }
        }
        // Example: {"audio":false} encodes to %7B%22audio%22%3Afalse%7D, so the JSON fits in a
        // single query value.
        val encodedParams = java.net.URLEncoder.encode(encodingParams.toString(), "UTF-8")
        val webSocketUrl = "${WS_BASE_URL}${deviceInfo.consul_id}${WS_PATH}${deviceInfo.phone_identify}?config=$encodedParams"

        Log.d(TAG, "adb设备WebSocket URL: $webSocketUrl")
        Log.d(TAG, "音频状态: ${if (audioEnabled) "启用" else "禁用"}")
        Log.d(TAG, "编码参数: $encodingParams")

        // 获取码率配置列表
        val bitrateConfigs = ArrayList<com.ld.sqysj.network.model.BitrateConfig>()
        // A copy is passed, so later reloads that clear bitrateConfigList do not change the list
        // handed to the streaming screen.
        bitrateConfigs.addAll(bitrateConfigList)

        // 获取用户ID
        val userId = getSavedUserId().toString()

        // 设备名称和编码
        val deviceName = deviceInfo.vip_level + " " + deviceInfo.android_version + " " + deviceInfo.nick_name
        // The display name joins vip_level, android_version and nick_name with spaces. An empty
        // designation is passed when none exists.
        val deviceDesignation = deviceInfo.device_designation ?: ""

         // 跳转到 ScrcpyActivityRefactored
        ScrcpyActivityRefactored.startActivity(
            this, 
            webSocketUrl, 
                DEFAULT_WIDTH,
                DEFAULT_HEIGHT,
            bitrateConfigs,
            userId, 
            deviceInfo.phone_id.toString(), 
            deviceInfo.phone_identify,
            deviceName, 
            deviceDesignation,
            ArrayList(deviceList),
            deviceInfo.id
        )
    }
    
    /**
     * 刷新所有数据（设备列表会自动加载截图）
     */
    private fun refreshAllData() {
        // 显示加载动画
        showLoading()
        
        // 先停止定时刷新，避免冲突
        stopPeriodicDeviceRefresh()
        // Both timers are stopped so no silent reload runs while the cache is cleared and the full
        // reload starts.
        stopPeriodicScreenshotRefresh()
        
        // 清除截图缓存，强制重新获取
        gridAdapter.clearScreenshotCache()
        
        // 延迟后重新加载数据并重新启动定时刷新
        android.os.Handler(Looper.getMainLooper()).postDelayed({
            // After a 150 ms delay: full reload, then both timers restarted, each with its full
            // interval before its first run.
            loadDeviceData()
            // 重新启动定时刷新
            startPeriodicDeviceRefresh()
            startPeriodicScreenshotRefresh()
        }, 150)
    }

    /**
     * 显示批量操作底部弹窗
     */
    private fun showBatchOperationDialog() {
        // Bottom sheet with full width and wrap height. Each action opens its own screen and
        // closes the sheet.
        val dialog = Dialog(this, R.style.BottomDialogStyle)
        val dialogView = layoutInflater.inflate(R.layout.dialog_batch_operation, null)
        dialog.setContentView(dialogView)
        
        // Set after setContentView so the window already exists; MATCH_PARENT width plus bottom
        // gravity give the sheet shape.
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog.window?.setGravity(Gravity.BOTTOM)
        
        dialogView.findViewById<View>(R.id.btn_close).setOnClickListener { dialog.dismiss() }

        dialogView.findViewById<View>(R.id.btn_batch_buy).setOnClickListener {
            val intent = Intent(this, PurchaseActivity::class.java)
            startActivity(intent)
            dialog.dismiss()
        }

        dialogView.findViewById<View>(R.id.btn_batch_spend).setOnClickListener {
            val intent = Intent(this, BatchRenewActivity::class.java)
            startActivity(intent)
            dialog.dismiss()
        }

        dialogView.findViewById<View>(R.id.btn_upload_file).setOnClickListener {
            val intent = Intent(this, CloudDiskActivity::class.java)
            startActivity(intent)
            dialog.dismiss()
        }

         dialogView.findViewById<View>(R.id.btn_restart_device).setOnClickListener {
            val intent = Intent(this, BatchRestartActivity::class.java)
            startActivity(intent)
            dialog.dismiss()
        }

        dialogView.findViewById<View>(R.id.btn_batch_manage).setOnClickListener {
            val intent = Intent(this, GroupManageActivity::class.java)
            startActivity(intent)
            dialog.dismiss()
        }

        dialogView.findViewById<View>(R.id.btn_restore_factory).setOnClickListener {
            val intent = Intent(this, BatchRestoreFactoryActivity::class.java)
            startActivity(intent)
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Hides the shared spinner regardless of how many requests are still pending.
     */
    private fun hideLoading() {
        progressBar.visibility = android.view.View.GONE
    }
    
    /**
     * 加载码率配置
     */
    private fun loadBitrateConfig() {
        // Failures are only logged, so the previous list and default config stay in use.
        RetrofitManager.apiService.getBitrateConfig()
            .enqueue(object : Callback<BaseResponse<List<com.ld.sqysj.network.model.BitrateConfig>>> {
                override fun onResponse(
                    call: Call<BaseResponse<List<com.ld.sqysj.network.model.BitrateConfig>>>,
                    response: Response<BaseResponse<List<com.ld.sqysj.network.model.BitrateConfig>>>
                ) {
                    if (response.isSuccessful) {
                        val baseResponse = response.body()
                        if (baseResponse != null && baseResponse.code == 200) {
                            handleBitrateConfig(baseResponse.data)
                        } else {
                            Log.e(TAG, "获取码率配置失败: ${baseResponse?.msg}")
                        }
                    } else {
                        Log.e(TAG, "获取码率配置网络请求失败: ${response.code()}")
                    }
                }
                
                override fun onFailure(call: Call<BaseResponse<List<com.ld.sqysj.network.model.BitrateConfig>>>, t: Throwable) {
                    Log.e(TAG, "获取码率配置网络连接失败", t)
                }
            })
    }
    
    /**
     * 处理码率配置数据
     */
    private fun handleBitrateConfig(data: List<com.ld.sqysj.network.model.BitrateConfig>?) {
        // An empty or missing answer returns before clearing, which keeps the last good configs.
        if (data.isNullOrEmpty()) {
            Log.e(TAG, "码率配置为空")
            return
        }
        
        // Replaced as a whole, so the list always mirrors the latest non-empty answer.
        bitrateConfigList.clear()
        bitrateConfigList.addAll(data)
        
        // 调试：打印码率配置信息
        Log.d(TAG, "码率配置数量: ${bitrateConfigList.size}")
        for (i in bitrateConfigList.indices) {
            val config = bitrateConfigList[i]
            Log.d(TAG, "配置 ${i + 1}:")
            Log.d(TAG, "  ID: ${config.id}")
            Log.d(TAG, "  名称: ${config.name}")
            Log.d(TAG, "  最大分辨率: ${config.maxSize}")
            Log.d(TAG, "  视频码率: ${config.videoBitRate}")
            Log.d(TAG, "  音频码率: ${config.audioBitRate}")
            Log.d(TAG, "  帧率: ${config.fps}")
            Log.d(TAG, "----------------------------------------")
        }
        
        // 设置默认码率配置：多于一个时使用第二个，否则使用第一个
        if (bitrateConfigList.size > 1) {
            // Default choice: with three configs [A, B, C], B (index 1) becomes the default; with
            // only [A], A is used.
            defaultBitrateConfig = bitrateConfigList[1]
            Log.d(TAG, "设置默认码率配置: ${defaultBitrateConfig?.name}")
        } else if (bitrateConfigList.isNotEmpty()) {
            defaultBitrateConfig = bitrateConfigList[0]
            Log.d(TAG, "设置默认码率配置: ${defaultBitrateConfig?.name}")
        }
    }
    
    /**
     * 启动定时刷新设备截图
     */
    private fun startPeriodicScreenshotRefresh() {
        // The handler is created once on the main looper and kept; later starts reuse it.
        if (screenshotRefreshHandler == null) {
            screenshotRefreshHandler = android.os.Handler(Looper.getMainLooper())
        }
        
        // 停止之前的定时任务
        stopPeriodicScreenshotRefresh()
        
        // 启动新的定时任务
        screenshotRefreshHandler?.postDelayed(screenshotRefreshRunnable, SCREENSHOT_REFRESH_INTERVAL)
        Log.d(TAG, "开始定时刷新设备截图")
    }
    
    /**
     * 停止定时刷新设备截图
     */
    private fun stopPeriodicScreenshotRefresh() {
        // Removes only pending posts of this runnable; the handler itself is kept for the next
        // start.
        screenshotRefreshHandler?.removeCallbacks(screenshotRefreshRunnable)
        Log.d(TAG, "停止定时刷新设备截图")
    }
    
    /**
     * 定时刷新截图的Runnable
     */
    private val screenshotRefreshRunnable = object : Runnable {
        override fun run() {
            // 刷新当前可见的设备截图
            refreshVisibleDevicesScreenshots()
            
            // 继续下一次刷新
            screenshotRefreshHandler?.postDelayed(this, SCREENSHOT_REFRESH_INTERVAL)
        }
    }
    
    /**
     * 刷新当前可见的设备截图（当前不做任何处理）
     */
    private fun refreshVisibleDevicesScreenshots() {
    }
    
    /**
     * 检查用户单点登录状态
     */
    private fun checkUserSingleLogin() {
        // Runs every 5 seconds and after a gift claim. Only an HTTP success with non-null data is
        // used; the body's code is not checked and failures are only logged.
        try {
            Log.d(TAG, "通过 getUserInfo 检查单点登录并更新状态")
            val userId = getSavedUserId()
            RetrofitManager.apiService.getUserInfo(userId)
                .enqueue(object : Callback<BaseResponse<UserInfo>> {
                    override fun onResponse(
                        call: Call<BaseResponse<UserInfo>>,
                        response: Response<BaseResponse<UserInfo>>
                    ) {
                        if (response.isSuccessful) {
                            val info = response.body()?.data
                            info?.let {
                                // 更新本地余额等缓存
                                Log.d(TAG, "单点登录检查成功，获取到用户信息，余额: ${it.balance_available}, is_new_user: ${it.is_new_user}")
                                // The balance is stored as text in app_prefs each time the check
                                // succeeds.
                                getSharedPreferences("app_prefs", MODE_PRIVATE).edit()
                                    .putString("balance", it.balance_available.toString())
                                    .apply()
                                
                                // 检查是否显示新人福利按钮
                                tvNewUserGift.visibility = if (it.is_new_user) View.VISIBLE else View.GONE
                                
                                // 如果是新用户且未显示过弹窗，则显示弹窗
                                if (it.is_new_user && !hasShownNewUserGiftDialog) {
                                    // Set before the dialog opens, so the next 5-second check does
                                    // not stack a second dialog. The flag lives only in this
                                    // activity instance.
                                    hasShownNewUserGiftDialog = true
                                    showNewUserGiftDialog()
                                }
                            }
                        }
                    }
                    override fun onFailure(call: Call<BaseResponse<UserInfo>>, t: Throwable) { 
                        Log.e(TAG, "单点登录检查/用户信息获取失败", t)
                    }
                })
        } catch (e: Exception) { 
            Log.e(TAG, "单点登录检查异常", e) 
        }
    }
    
    /**
     * 领取新用户福利
     */
    private fun claimNewUserGift() {
        // On success, reloads devices (the gift may add time) and rechecks user info, which hides
        // the gift label once is_new_user turns false.
        showLoading()
        val userId = getSavedUserId()
        val request = com.ld.sqysj.network.model.ClaimGiftRequest(userId)
        RetrofitManager.apiService.claimNewUserGift(request)
            .enqueue(object : Callback<BaseResponse<Any>> {
                override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                    hideLoading()
                    if (response.isSuccessful) {
                        val baseResponse = response.body()
                        if (baseResponse != null && baseResponse.code == 200) {
                            CustomToast.showShort(this@DeviceListActivity, "领取成功")
                            // 刷新数据
                            loadDeviceData()
                            checkUserSingleLogin()
                        } else {
                            val msg = baseResponse?.msg ?: "领取失败"
                            CustomToast.showShort(this@DeviceListActivity, msg)
                        }
                    } else {
                        CustomToast.showShort(this@DeviceListActivity, "网络异常")
                    }
                }

                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    hideLoading()
                    CustomToast.showShort(this@DeviceListActivity, "请求失败")
                    Log.e(TAG, "领取新用户福利失败", t)
                }
            })
    }
    
    /**
     * 显示新人福利弹窗
     */
    private fun showNewUserGiftDialog() {
        // Not cancelable, so the user must choose one of the two buttons. "稍后领取" leaves the label
        // in the top bar as the way back.
        AlertDialog.Builder(this)
            .setTitle("新人专属福利")
            .setMessage("恭喜您获得新人专属福利：免费体验6小时云手机！\n\n点击立即领取即可开始体验。")
            .setPositiveButton("立即领取") { _, _ ->
                claimNewUserGift()
            }
            .setNegativeButton("稍后领取", null)
            .setCancelable(false)
            .show()
    }
    
    /**
     * 启动定时检查单点登录状态
     */
    private fun startPeriodicLoginCheck() {
        // Same pattern as the other timers: lazy handler, cancel any pending post, then post once
        // with the full 5-second delay.
        if (loginCheckHandler == null) {
            loginCheckHandler = android.os.Handler(Looper.getMainLooper())
        }
        
        // 停止之前的定时任务
        stopPeriodicLoginCheck()
        
        // 启动新的定时任务
        loginCheckHandler?.postDelayed(loginCheckRunnable, LOGIN_CHECK_INTERVAL)
        Log.d(TAG, "开始定时检查单点登录状态")
    }
    
    /**
     * 停止定时检查单点登录状态
     */
    private fun stopPeriodicLoginCheck() {
        // Removing the runnable also stops the chain, because the next post only happens from
        // inside run().
        loginCheckHandler?.removeCallbacks(loginCheckRunnable)
        Log.d(TAG, "停止定时检查单点登录状态")
    }
    
    /**
     * 定时检查单点登录状态的Runnable
     */
    private val loginCheckRunnable = object : Runnable {
        // Reposts itself after each check, so the loop runs until stopPeriodicLoginCheck removes
        // the pending post.
        override fun run() {
            // 检查单点登录状态
            checkUserSingleLogin()
            
            // 继续下一次检查
            loginCheckHandler?.postDelayed(this, LOGIN_CHECK_INTERVAL)
        }
    }
    
    /**
     * 启动定时刷新设备列表
     */
    private fun startPeriodicDeviceRefresh() {
        // The first silent reload runs 2 seconds after the start, not at once.
        if (deviceRefreshHandler == null) {
            deviceRefreshHandler = android.os.Handler(Looper.getMainLooper())
        }
        
        // 停止之前的定时任务
        stopPeriodicDeviceRefresh()
        
        // 启动新的定时任务
        deviceRefreshHandler?.postDelayed(deviceRefreshRunnable, DEVICE_REFRESH_INTERVAL)
        Log.d(TAG, "开始定时刷新设备列表")
    }
    
    /**
     * 停止定时刷新设备列表
     */
    private fun stopPeriodicDeviceRefresh() {
        deviceRefreshHandler?.removeCallbacks(deviceRefreshRunnable)
        Log.d(TAG, "停止定时刷新设备列表")
    }
    
    /**
     * 定时刷新设备列表的Runnable
     */
    private val deviceRefreshRunnable = object : Runnable {
        // Reposts right away without waiting for the request, so a slow response can overlap the
        // next 2-second reload.
        override fun run() {
            // 静默刷新设备列表，不显示加载动画
            loadDeviceDataSilently()
            
            // 继续下一次刷新
            deviceRefreshHandler?.postDelayed(this, DEVICE_REFRESH_INTERVAL)
        }
    }
    
    /**
     * 加载公告配置
     */
    private fun loadAnnouncement() {
        // Success goes to handleAnnouncementData; failures are only logged and leave the bar as it
        // was.
        RetrofitManager.apiService.getAnnouncementConfig()
            .enqueue(object : Callback<BaseResponse<com.ld.sqysj.network.model.AnnouncementConfigResponse>> {
                override fun onResponse(
                    call: Call<BaseResponse<com.ld.sqysj.network.model.AnnouncementConfigResponse>>,
                    response: Response<BaseResponse<com.ld.sqysj.network.model.AnnouncementConfigResponse>>
                ) {
                    if (response.isSuccessful) {
                        val baseResponse = response.body()
                        if (baseResponse != null && baseResponse.code == 200) {
                            handleAnnouncementData(baseResponse.data)
                        } else {
                            Log.e(TAG, "获取公告配置失败: ${baseResponse?.msg}")
                        }
                    } else {
                        Log.e(TAG, "获取公告配置网络请求失败: ${response.code()}")
                    }
                }

                override fun onFailure(call: Call<BaseResponse<com.ld.sqysj.network.model.AnnouncementConfigResponse>>, t: Throwable) {
                    Log.e(TAG, "获取公告配置网络连接失败", t)
                }
            })
    }
    
    /**
     * 处理公告数据
     */
    private fun handleAnnouncementData(data: com.ld.sqysj.network.model.AnnouncementConfigResponse?) {
        // No config or empty configInfo keeps the current bar state; nothing is hidden here.
        if (data == null || data.configInfo.isNullOrEmpty()) {
            Log.d(TAG, "公告配置为空")
            return
        }
        
        try {
            // 解析 configInfo 字符串为公告列表
            val gson = Gson()
            val type = object : com.google.gson.reflect.TypeToken<List<com.ld.sqysj.network.model.AnnouncementItem>>() {}.type
            // configInfo is a JSON string holding an array of announcement items, parsed in a
            // second step after the outer response.
            val announcements: List<com.ld.sqysj.network.model.AnnouncementItem> = gson.fromJson(data.configInfo, type)
            
            Log.d(TAG, "解析到公告数量: ${announcements.size}")
            
            // 获取第一个公告内容
            if (announcements.isNotEmpty()) {
                // Only the first item is shown; the rest are parsed but not displayed.
                val firstAnnouncement = announcements.first()
                Log.d(TAG, "显示公告: ${firstAnnouncement.announcementContent}")
                
                runOnUiThread {
                    // The four spaces on each side keep the text start and end off the edges while
                    // scrolling.
                    tvAnnouncement.text = "    ${firstAnnouncement.announcementContent}    "
                    announcementLayout.visibility = View.VISIBLE
                    
                    // 启动滚动动画
                    tvAnnouncement.post {
                        // 如果文字宽度超过 ScrollView，则启动滚动
                        if (tvAnnouncement.width > announcementScrollView.width) {
                            // tvAnnouncement.post runs after layout, so both widths are real.
                            // Scrolling starts only when the text is wider than the view, and any
                            // running loop is stopped first.
                            stopAnnouncementAutoScroll()
                            startAnnouncementAutoScroll()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "解析公告数据失败", e)
        }
    }
    
    /**
     * 启动公告自动滚动
     */
    private fun startAnnouncementAutoScroll() {
        // Always starts from a clean state: the old loop is removed and new handler and runnable
        // objects are made.
        stopAnnouncementAutoScroll()
        announcementScrollHandler = android.os.Handler(Looper.getMainLooper())
        announcementScrollRunnable = object : Runnable {
            override fun run() {
                // When the bar is hidden, or nothing can scroll, run() returns without reposting,
                // which ends the loop.
                if (announcementLayout.visibility == View.VISIBLE) {
                    val scrollX = announcementScrollView.scrollX
                    val maxScroll = tvAnnouncement.width - announcementScrollView.width
                    // maxScroll is the overflow width; e.g. 900 px of text in a 600 px view allows
                    // 300 px of scrolling.
                    if (maxScroll > 0) {
                        if (scrollX >= maxScroll) {
                            // 滚动到末尾，重置到开头
                            announcementScrollView.smoothScrollTo(0, 0)
                            // At the end it jumps back to 0 and waits 500 ms before scrolling
                            // again.
                            announcementScrollHandler?.postDelayed(this, 500)
                        } else {
                            // 继续滚动
                            announcementScrollView.smoothScrollBy(2, 0)
                            // 2 px every 50 ms is about 40 px per second; 300 px of overflow takes
                            // about 7.5 seconds.
                            announcementScrollHandler?.postDelayed(this, 50)
                        }
                    }
                }
            }
        }
        // The first step waits 3 seconds so the start of the text can be read.
        announcementScrollHandler?.postDelayed(announcementScrollRunnable!!, 3000) // 初始延迟3秒
    }

    /**
     * 停止公告自动滚动
     */
    private fun stopAnnouncementAutoScroll() {
        // Safe to call when nothing is running; all three fields end up null or removed.
        announcementScrollRunnable?.let { announcementScrollHandler?.removeCallbacks(it) }
        announcementScrollHandler = null
        announcementScrollRunnable = null
        Log.d(TAG, "停止公告自动滚动")
    }
    
    /**
     * 加载节点服务信息
     */
    private fun loadNodeInfo(
        deviceInfo: DeviceInfo,
        layoutNodeInfo: LinearLayout,
        tvNodeInfo: TextView
    ) {
        RetrofitManager.apiService.getNodeServices()
            .enqueue(object : Callback<BaseResponse<Map<String, com.ld.sqysj.network.model.NodeService>>> {
                override fun onResponse(
                    call: Call<BaseResponse<Map<String, com.ld.sqysj.network.model.NodeService>>>,
                    response: Response<BaseResponse<Map<String, com.ld.sqysj.network.model.NodeService>>>
                ) {
                    if (response.isSuccessful) {
                        val baseResponse = response.body()
                        if (baseResponse != null && baseResponse.code == 200) {
                            Log.d(TAG, "节点服务API调用成功，开始查找匹配的节点")
                            // 找到对应的节点服务
                            findMatchingNodeService(deviceInfo, baseResponse.data, layoutNodeInfo, tvNodeInfo)
                        } else {
                            Log.e(TAG, "获取节点服务信息失败: ${baseResponse?.msg}")
                            showNodeInfoError(layoutNodeInfo, tvNodeInfo)
                        }
                    } else {
                        Log.e(TAG, "获取节点服务信息网络请求失败: ${response.code()}")
                        showNodeInfoError(layoutNodeInfo, tvNodeInfo)
                    }
                }

                override fun onFailure(call: Call<BaseResponse<Map<String, com.ld.sqysj.network.model.NodeService>>>, t: Throwable) {
                    Log.e(TAG, "获取节点服务信息网络连接失败", t)
                    showNodeInfoError(layoutNodeInfo, tvNodeInfo)
                }
            })
    }
    
    /**
     * 查找匹配的节点服务
     */
    private fun findMatchingNodeService(
        deviceInfo: DeviceInfo,
        nodeServices: Map<String, com.ld.sqysj.network.model.NodeService>,
        layoutNodeInfo: LinearLayout,
        tvNodeInfo: TextView
    ) {
        try {
            val deviceConsulId = deviceInfo.consul_id
            Log.d(TAG, "设备 ${deviceInfo.nick_name} 的 consul_id: '$deviceConsulId'")
            Log.d(TAG, "节点服务总数: ${nodeServices.size}")
            
            for ((nodeKey, nodeService) in nodeServices) {
                val nodeServiceAddr = "${nodeService.serviceAddr}:${nodeService.servicePort}"
                Log.d(TAG, "比较节点服务 $nodeKey: '$nodeServiceAddr' vs '$deviceConsulId'")
                Log.d(TAG, "  - service_addr: '${nodeService.serviceAddr}'")
                Log.d(TAG, "  - service_port: ${nodeService.servicePort}")
                Log.d(TAG, "  - tags: ${nodeService.tags}")
                
                if (deviceConsulId == nodeServiceAddr) {
                    val tagsInfo = nodeService.tags.joinToString(", ")
                    Log.d(TAG, "✅ 找到匹配的节点服务: $nodeKey, 标签: $tagsInfo")
                    runOnUiThread {
                        tvNodeInfo.text = if (tagsInfo.isNotEmpty()) tagsInfo else nodeKey
                        layoutNodeInfo.visibility = View.VISIBLE
                    }
                    return
                }
            }
            
            // 未找到匹配的节点服务时显示未知机房
            Log.d(TAG, "❌ 未找到匹配的节点服务")
            runOnUiThread {
                tvNodeInfo.text = "未知机房"
                layoutNodeInfo.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            Log.e(TAG, "查找节点服务失败", e)
            showNodeInfoError(layoutNodeInfo, tvNodeInfo)
        }
    }
    
    /**
     * 显示节点信息获取失败
     */
    private fun showNodeInfoError(layoutNodeInfo: LinearLayout, tvNodeInfo: TextView) {
        runOnUiThread {
            tvNodeInfo.text = "获取失败"
            layoutNodeInfo.visibility = View.VISIBLE
        }
    }

    /**
     * 处理图片方向，如果宽大于高，顺时针旋转90度
     */
    private fun processImageOrientation(base64Image: String): String {
        // Returns the input unchanged for portrait or square images and on any failure. Landscape
        // images come back as a rotated JPEG data URI, so callers may get either form.
        try {
            // 移除可能的data:image前缀
            val cleanBase64 = if (base64Image.startsWith("data:image")) {
                // A data URI such as "data:image/png;base64,AAAA" keeps only the part after the
                // first comma for decoding.
                base64Image.substring(base64Image.indexOf(",") + 1)
            } else {
                base64Image
            }
            
            // 解码base64为字节数组
            val imageBytes = Base64.decode(cleanBase64, Base64.DEFAULT)
            
            // 将字节数组转换为Bitmap
            val originalBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            // Data that does not decode as an image is returned as received.
            if (originalBitmap == null) {
                return base64Image
            }
            
            // 检查图片是否需要旋转
            if (originalBitmap.width > originalBitmap.height) {
                // 创建旋转矩阵
                val matrix = Matrix()
                // Example: a 1280×720 frame becomes 720×1280, matching the portrait layout of the
                // cards.
                matrix.postRotate(90f) // 顺时针旋转90度
                
                // 旋转图片
                val rotatedBitmap = Bitmap.createBitmap(
                    originalBitmap,
                    0, 0,
                    originalBitmap.width,
                    originalBitmap.height,
                    matrix,
                    true
                )
                
                // 将旋转后的图片转换为base64
                val outputStream = ByteArrayOutputStream()
                // Rotated frames are always re-encoded as JPEG at quality 85, whatever format came
                // in.
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream)
                val rotatedBytes = outputStream.toByteArray()
                val rotatedBase64 = Base64.encodeToString(rotatedBytes, Base64.DEFAULT)
                
                // 清理资源
                if (rotatedBitmap != originalBitmap) {
                    // createBitmap can return the same object, so the rotated one is recycled only
                    // when it differs before the original is recycled.
                    rotatedBitmap.recycle()
                }
                originalBitmap.recycle()
                
                // 返回带data:image前缀的完整base64
                return "data:image/jpeg;base64,$rotatedBase64"
            } else {
                // 不需要旋转，直接返回原图片
                originalBitmap.recycle()
                // The decoded copy is released; the original string goes back with its prefix, if
                // it had one.
                return base64Image
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "处理图片方向失败", e)
            // Any decode or encode error returns the input, so the grid still gets the unrotated
            // frame.
            return base64Image // 返回原图片
        }
    }
    
    /**
     * 加载VIP套餐数据
     */
    private fun loadVipLevels() {
        // Called from onCreate and from every full reload. Entries are only merged into
        // vipLevelMap, then both adapters are notified so plan names and colours update.
        RetrofitManager.apiService.getVipLevels()
            .enqueue(object : Callback<BaseResponse<List<VipLevel>>> {
                override fun onResponse(
                    call: Call<BaseResponse<List<VipLevel>>>,
                    response: Response<BaseResponse<List<VipLevel>>>
                ) {
                    if (response.isSuccessful) {
                        response.body()?.let { baseResponse ->
                            if (baseResponse.code == 200) {
                                // A null data list changes nothing but still leads to the adapter
                                // notifications below.
                                baseResponse.data?.forEach { vipLevel ->
                                    vipLevelMap[vipLevel.id] = vipLevel
                                }
                                // 通知适配器数据更新
                                gridAdapter.notifyDataSetChanged()
                                listAdapter.notifyDataSetChanged()
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<BaseResponse<List<VipLevel>>>, t: Throwable) {
                    Log.e(TAG, "获取VIP套餐数据失败", t)
                }
            })
    }
    
    /**
     * 检查版本更新
     */
    private fun checkForUpdate() {
        // 显示检查更新的日志
        Log.d(TAG, "开始检查版本更新...")
        
        // UpdateManager shows the update dialog and downloads by itself.
        UpdateManager.checkForUpdate(this, false) { status, versionInfo ->
            if (status == UpdateManager.STATUS_AVAILABLE && versionInfo != null) {
                // UpdateManager runs the dialog and download itself; this callback only logs the
                // result.
                Log.d(TAG, "发现新版本: ${versionInfo.version_num}")
            } else {
                Log.d(TAG, "当前已是最新版本")
            }
        }
    }
    

}
