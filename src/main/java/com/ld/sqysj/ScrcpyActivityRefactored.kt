/*
 * Shows a cloud phone's screen stream full screen through Compose, and lets the user step through
 * a list of switchable devices and choose a network route for each one. startActivity packs the
 * launch data into intent extras, and onCreate copies those extras into Compose state fields.
 * onCreate then resolves the starting device through syncCurrentDeviceState and renders
 * VideoStreamingScreen, whose callbacks lead to switchToRoute and switchToAdjacentDevice. Both
 * switch paths end in updateCurrentDevice, which rebuilds the route options, picks a route, sets
 * the display fields and currentWsUrl, and recomputes the previous and next flags, so the screen
 * recomposes with the new URL. The chosen route name is saved per user in SharedPreferences and is
 * preferred again on later device changes.
 */
package com.ld.sqysj

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.ld.sqysj.network.RetrofitManager
import com.ld.sqysj.network.model.BaseResponse
import com.ld.sqysj.network.model.BitrateConfig
import com.ld.sqysj.network.model.DeviceInfo
import com.ld.sqysj.network.model.DeviceNodeRoute
import com.ld.sqysj.network.model.SessionRequest
import com.ld.sqysj.network.model.SessionResponse
import com.ld.sqysj.ui.components.VideoStreamingScreen
import com.ld.sqysj.ui.theme.WsMyAndroidTheme
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.URLEncoder

/**
 * 使用Compose UI显示投屏画面的Activity
 */
class ScrcpyActivityRefactored : ComponentActivity() {
    
    /**
     * Ordered device list from the intent; previous and next navigation follows this order, and
     * the current device is found in it by id.
     */
    private val switchableDevices = ArrayList<DeviceInfo>()
    /**
     * Bitrate presets from the intent; resolveDefaultBitrateConfig picks one of these for every
     * built URL.
     */
    private val bitrateConfigList: MutableList<BitrateConfig> = mutableListOf()
    /**
     * Compose state: each new assignment recomposes VideoStreamingScreen with the new stream
     * address.
     */
    private var currentWsUrl by mutableStateOf("")
    private var currentUserId by mutableStateOf("")
    private var currentPhoneId by mutableStateOf("")
    private var currentNickName by mutableStateOf("云手机")
    private var currentDeviceDesignation by mutableStateOf("")
    /**
     * Id of the shown device within switchableDevices; the previous and next flags are computed
     * from where this id sits in the list.
     */
    private var currentDeviceId by mutableStateOf(0)
    private var currentRouteName by mutableStateOf("默认线路")
    /**
     * Address of the selected route; it becomes the host of the built WebSocket URL, and
     * switchToRoute compares against it to ignore choosing the route already in use.
     */
    private var currentRouteAddress by mutableStateOf("")
    /**
     * Routes of the current device, rebuilt on each device update; only the names go to the UI,
     * and switchToRoute maps a chosen name back to its entry here.
     */
    private var currentRouteOptions by mutableStateOf<List<DeviceNodeRoute>>(emptyList())
    private var canSwitchPrevious by mutableStateOf(false)
    private var canSwitchNext by mutableStateOf(false)
    /**
     * While true, switchToAdjacentDevice does nothing and updateSwitchAvailability clears both
     * switch flags.
     */
    private var isPreparingSwitch by mutableStateOf(false)

    companion object {
        private const val TAG = "ScrcpyActivityRefactored"
        private const val EXTRA_WS_URL = "extra_ws_url"
        private const val EXTRA_DEVICE_LIST = "extra_device_list"
        private const val EXTRA_CURRENT_DEVICE_ID = "extra_current_device_id"
        // Store name and key base for the last route; getRoutePreferenceKey appends "_" and the
        // user id when one is set.
        private const val PREFS_NAME = "scrcpy_route_preferences"
        private const val PREF_KEY_LAST_ROUTE_NAME = "last_route_name"
        // buildAdbWsUrl places the route host between these two parts, followed by phone_identify.
        private const val WS_BASE_URL = "ws://"
        private const val WS_PATH = "/ws/"
        
        /**
         * 启动ScrcpyActivity的便捷方法
         */
        fun startActivity(
            context: Context,
            wsUrl: String,
            width: Int,
            height: Int,
            bitrateConfigList: ArrayList<BitrateConfig>,
            userId: String,
            phoneId: String,
            phoneIdentify: String,
            nickName: String,
            deviceDesignation: String = "",
            deviceList: ArrayList<DeviceInfo> = arrayListOf(),
            currentDeviceId: Int = 0
        ) {
            val intent = Intent(context, ScrcpyActivityRefactored::class.java).apply {
                putExtra(EXTRA_WS_URL, wsUrl)
                putExtra("extra_width", width)
                putExtra("extra_height", height)
                putExtra("extra_bitrate_config", bitrateConfigList)
                putExtra("extra_user_id", userId)
                putExtra("extra_phone_id", phoneId)
                putExtra("extra_phone_identify", phoneIdentify)
                putExtra("extra_nick_name", nickName)
                putExtra("extra_device_designation", deviceDesignation)
                // The device list and current id extras are written only when non-empty or
                // positive; onCreate reads missing ones as an empty list and 0.
                if (deviceList.isNotEmpty()) {
                    putParcelableArrayListExtra(EXTRA_DEVICE_LIST, deviceList)
                }
                if (currentDeviceId > 0) {
                    putExtra(EXTRA_CURRENT_DEVICE_ID, currentDeviceId)
                }
            }
            context.startActivity(intent)
        }
    }

    /**
     * Starts at 0, so the first press is always more than backPressInterval after it and only
     * shows the hint.
     */
    private var lastBackPressTime: Long = 0
    private val backPressInterval = 2000L // 2秒内连续按返回键才退出

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 设置全屏
        setupFullScreen()
        
        // 获取传递的参数
        currentWsUrl = intent.getStringExtra(EXTRA_WS_URL) ?: ""
        // Missing extras become empty strings; the nick name falls back to the same default as its
        // field.
        currentUserId = intent.getStringExtra("extra_user_id") ?: ""
        currentPhoneId = intent.getStringExtra("extra_phone_id") ?: ""
        currentNickName = intent.getStringExtra("extra_nick_name") ?: "云手机"
        currentDeviceDesignation = intent.getStringExtra("extra_device_designation") ?: ""
        // Both lists are cleared before filling, so they hold exactly the intent's contents.
        bitrateConfigList.clear()
        bitrateConfigList.addAll(intent.getParcelableArrayListExtra("extra_bitrate_config") ?: arrayListOf())
        switchableDevices.clear()
        switchableDevices.addAll(intent.getParcelableArrayListExtra(EXTRA_DEVICE_LIST) ?: arrayListOf())
        // 0 when the extra is absent, which makes syncCurrentDeviceState match by phone id
        // instead.
        val currentDeviceIdFromIntent = intent.getIntExtra(EXTRA_CURRENT_DEVICE_ID, 0)
        // Must run after switchableDevices is filled and currentPhoneId is read; when a device
        // matches, its fields overwrite the URL and display values just read from the intent.
        syncCurrentDeviceState(currentDeviceIdFromIntent, currentPhoneId)

        Log.d(TAG, "接收到的PhoneId: $currentPhoneId")
        Log.d(TAG, "接收到的UserId: $currentUserId") 
        Log.d(TAG, "接收到的NickName: $currentNickName")
        Log.d(TAG, "接收到的DeviceDesignation: $currentDeviceDesignation")
        Log.d(TAG, "可切换设备数量: ${switchableDevices.size}")

        // The arguments read the state fields, so later assignments by the switch methods
        // recompose the screen with new values.
        setContent {
            WsMyAndroidTheme {
                VideoStreamingScreen(
                    wsUrl = currentWsUrl,
                    nickName = currentNickName,
                    deviceDesignation = currentDeviceDesignation,
                    userId = currentUserId,
                    phoneId = currentPhoneId,
                    currentRoute = currentRouteName,
                    routeOptions = currentRouteOptions.map { it.name },
                    canSwitchPrevious = canSwitchPrevious,
                    canSwitchNext = canSwitchNext,
                    onRouteSelected = { routeName ->
                        switchToRoute(routeName)
                    },
                    onSwitchPrevious = {
                        switchToAdjacentDevice(-1)
                    },
                    onSwitchNext = {
                        switchToAdjacentDevice(1)
                    }
                )
            }
        }
    }

    override fun onDestroy() {
        Log.d(TAG, "ScrcpyActivity正在销毁，开始清理资源")
        
        // The try keeps an exception during cleanup from skipping super.onDestroy, which runs
        // last.
        try {
            // 使用空的Compose内容替换当前界面
            runOnUiThread {
                setContent {
                    // 空的Composable内容
                }
            }
            
            // 禁用系统转场动画
            overridePendingTransition(0, 0)
            
            System.gc()
            Log.d(TAG, "ScrcpyActivity资源清理完成")
        } catch (e: Exception) {
            Log.e(TAG, "清理资源时出现异常", e)
        }
        
        super.onDestroy()
    }

    override fun onPause() {
        Log.d(TAG, "ScrcpyActivity暂停")
        super.onPause()
    }

    override fun onResume() {
        Log.d(TAG, "ScrcpyActivity恢复")
        super.onResume()
    }

    /**
     * Two presses within backPressInterval exit: presses at 10000 and 11500 ms differ by 1500,
     * which is not above 2000, so the second calls super; a press at 12500 ms would instead start
     * a new window and show the toast again.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // 获取当前时间
        val currentTime = System.currentTimeMillis()
        
        // 如果距离上次按返回键的时间超过了时间间隔，则更新上次按返回键的时间
        if (currentTime - lastBackPressTime > backPressInterval) {
            lastBackPressTime = currentTime
            Toast.makeText(this, "再按一次返回键退出投屏", Toast.LENGTH_SHORT).show()
        } else {
            Log.d(TAG, "用户确认退出投屏")
            super.onBackPressed()
        }
    }

    /**
     * Passing 0, 0 to overridePendingTransition just before super.finish suppresses the exit
     * animation.
     */
    override fun finish() {
        Log.d(TAG, "ScrcpyActivity正在结束")
        
        // 禁用系统转场动画
        overridePendingTransition(0, 0)
        
        super.finish()
    }

    /**
     * 设置全屏显示
     */
    private fun setupFullScreen() {
        // Lets content draw behind the system bars; the flags below extend the window over the
        // whole screen.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        
        // 隐藏系统UI
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        
        // 使用现代API处理系统UI隐藏
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        // The bars start hidden; with this behavior a swipe shows them briefly and they hide again
        // on their own.
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        
        // 设置窗口标志
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Finds the starting device by id when expectedDeviceId is positive; otherwise it compares
     * fallbackPhoneId as text with each device's id and phone_id, so "42" matches a device with id
     * 42 or phone_id 42. With no match the intent values stay, but the flags are still recomputed
     * against currentDeviceId.
     */
    private fun syncCurrentDeviceState(expectedDeviceId: Int, fallbackPhoneId: String) {
        val currentIndex = if (expectedDeviceId > 0) {
            switchableDevices.indexOfFirst { it.id == expectedDeviceId }
        } else {
            // 设备ID未传入时，尝试通过phone_id/id匹配
            if (fallbackPhoneId.isNotEmpty()) {
                switchableDevices.indexOfFirst { it.id.toString() == fallbackPhoneId || it.phone_id.toString() == fallbackPhoneId }
            } else {
                -1
            }
        }

        if (currentIndex >= 0) {
            updateCurrentDevice(switchableDevices[currentIndex])
        }

        updateSwitchAvailability()
    }

    /**
     * Example: with 3 devices and the current one at index 1, both flags are true; at index 2 only
     * previous is true; at index -1 (not found) both are false. A pending switch forces both to
     * false.
     */
    private fun updateSwitchAvailability() {
        val currentIndex = switchableDevices.indexOfFirst { it.id == currentDeviceId }
        canSwitchPrevious = !isPreparingSwitch && currentIndex > 0
        canSwitchNext = !isPreparingSwitch && currentIndex >= 0 && currentIndex < switchableDevices.lastIndex
    }

    /**
     * offset is -1 or 1 from the UI callbacks; nothing happens when a switch is pending, the
     * current device isn't in the list, or the target falls outside it, as index 0 with offset -1
     * gives -1.
     */
    private fun switchToAdjacentDevice(offset: Int) {
        if (isPreparingSwitch) return

        val currentIndex = switchableDevices.indexOfFirst { it.id == currentDeviceId }
        if (currentIndex < 0) return

        val targetIndex = currentIndex + offset
        if (targetIndex !in switchableDevices.indices) return

        val targetDevice = switchableDevices[targetIndex]
        switchWithAdb(targetDevice)
    }

    /**
     * Switches without any network request: the stream URL is rebuilt from the target device's own
     * fields through updateCurrentDevice.
     */
    private fun switchWithAdb(deviceInfo: DeviceInfo) {
        updateCurrentDevice(deviceInfo)
    }

    private fun createSessionAndSwitch(deviceInfo: DeviceInfo) {
        isPreparingSwitch = true
        updateSwitchAvailability()

        val url = "http://${deviceInfo.consul_id}/api/session/create"
        val bitrateConfig = resolveDefaultBitrateConfig()
        val sessionRequest = SessionRequest(
            phoneIdentify = deviceInfo.phone_identify,
            maxFps = bitrateConfig?.fps ?: 20,
            videoBitRate = bitrateConfig?.videoBitRate ?: 500000,
            maxSize = bitrateConfig?.maxSize ?: 1080,
            audioBitRate = bitrateConfig?.audioBitRate ?: 128000
        )

        RetrofitManager.apiService.createSession(url, sessionRequest).enqueue(object : Callback<BaseResponse<SessionResponse>> {
            override fun onResponse(
                call: Call<BaseResponse<SessionResponse>>,
                response: Response<BaseResponse<SessionResponse>>
            ) {
                isPreparingSwitch = false

                if (!response.isSuccessful) {
                    Toast.makeText(this@ScrcpyActivityRefactored, "切换云机失败: ${response.code()}", Toast.LENGTH_SHORT).show()
                    updateSwitchAvailability()
                    return
                }

                val body = response.body()
                if (body == null || body.code != 0) {
                    val message = body?.msg ?: "未知错误"
                    Toast.makeText(this@ScrcpyActivityRefactored, "切换云机失败: $message", Toast.LENGTH_SHORT).show()
                    updateSwitchAvailability()
                    return
                }

                val sessionId = body.data.id
                val targetWsUrl = "ws://${deviceInfo.consul_id}/session/$sessionId"
                syncRouteState(deviceInfo, deviceInfo.consul_id, null)
                currentDeviceId = deviceInfo.id
                currentNickName = buildDeviceDisplayName(deviceInfo)
                currentDeviceDesignation = deviceInfo.device_designation ?: ""
                currentPhoneId = resolvePhoneId(deviceInfo)
                currentWsUrl = targetWsUrl
                updateSwitchAvailability()
            }

            override fun onFailure(call: Call<BaseResponse<SessionResponse>>, t: Throwable) {
                isPreparingSwitch = false
                Log.e(TAG, "切换云机会话创建失败", t)
                Toast.makeText(this@ScrcpyActivityRefactored, "切换云机失败", Toast.LENGTH_SHORT).show()
                updateSwitchAvailability()
            }
        })
    }

    /**
     * Order matters: syncRouteState sets currentRouteAddress before buildAdbWsUrl reads it, and
     * updateSwitchAvailability must see the new currentDeviceId. Without preferredName the saved
     * route name is tried first, and the preferred address defaults to the device's consul_id.
     */
    private fun updateCurrentDevice(
        deviceInfo: DeviceInfo,
        preferredAddress: String? = null,
        preferredName: String? = null
    ) {
        val fallbackRouteName = preferredName ?: getSavedRouteName()
        syncRouteState(deviceInfo, preferredAddress ?: deviceInfo.consul_id, fallbackRouteName)
        currentDeviceId = deviceInfo.id
        currentNickName = buildDeviceDisplayName(deviceInfo)
        currentDeviceDesignation = deviceInfo.device_designation ?: ""
        currentPhoneId = resolvePhoneId(deviceInfo)
        currentWsUrl = buildAdbWsUrl(deviceInfo, currentRouteAddress)
        updateSwitchAvailability()
    }

    private fun buildAdbWsUrl(deviceInfo: DeviceInfo, consulId: String = deviceInfo.consul_id): String {
        val bitrateConfig = resolveDefaultBitrateConfig()
        val androidVersion = deviceInfo.android_version.toDoubleOrNull() ?: 0.0
        val audioEnabled = androidVersion >= 11

        val configJson = JSONObject().apply {
            put("audio", audioEnabled)
            bitrateConfig?.let {
                put("video_bit_rate", it.videoBitRate)
                put("audio_bit_rate", it.audioBitRate)
                put("max_fps", it.fps)
                put("max_size", it.maxSize)
            }
        }

        val encodedConfig = URLEncoder.encode(configJson.toString(), "UTF-8")
        return "${WS_BASE_URL}${consulId}${WS_PATH}${deviceInfo.phone_identify}?config=$encodedConfig"
    }

    /**
     * Prefers the second preset, falls back to the only one when the list has one entry, and gives
     * null for an empty list, in which case buildAdbWsUrl leaves out the bitrate keys.
     */
    private fun resolveDefaultBitrateConfig(): BitrateConfig? {
        return bitrateConfigList.getOrNull(1) ?: bitrateConfigList.firstOrNull()
    }

    private fun resolvePhoneId(deviceInfo: DeviceInfo): String {
        return deviceInfo.phone_id.toString()
    }

    /**
     * Joins vip level, Android version and nick name with spaces; the result is passed to the UI
     * as the nick name.
     */
    private fun buildDeviceDisplayName(deviceInfo: DeviceInfo): String {
        return "${deviceInfo.vip_level} ${deviceInfo.android_version} ${deviceInfo.nick_name}"
    }

    /**
     * Ignores unknown names, the route already in use, and a current device that is missing from
     * the list. The name is saved before updating, so later device switches reuse it through
     * getSavedRouteName.
     */
    private fun switchToRoute(routeName: String) {
        val selectedRoute = currentRouteOptions.firstOrNull { it.name == routeName } ?: return
        if (selectedRoute.address == currentRouteAddress) return

        val currentDevice = switchableDevices.firstOrNull { it.id == currentDeviceId } ?: return
        saveRouteName(selectedRoute.name)
        updateCurrentDevice(
            deviceInfo = currentDevice,
            preferredAddress = selectedRoute.address,
            preferredName = selectedRoute.name
        )
    }

    /**
     * Picks the route in this order: one named preferredName, then one whose address equals
     * preferredAddress, then the first option, then a default route on consul_id. For example, a
     * saved name that the new device lacks falls through to matching the address.
     */
    private fun syncRouteState(deviceInfo: DeviceInfo, preferredAddress: String, preferredName: String?) {
        val routeOptions = buildRouteOptions(deviceInfo)
        currentRouteOptions = routeOptions

        val routeByName = preferredName?.takeIf { it.isNotBlank() }?.let { name ->
            routeOptions.firstOrNull { it.name == name }
        }

        val selectedRoute = routeByName
            ?: routeOptions.firstOrNull { it.address == preferredAddress }
            ?: routeOptions.firstOrNull()
            ?: DeviceNodeRoute(name = "默认线路", address = deviceInfo.consul_id)

        currentRouteName = selectedRoute.name
        currentRouteAddress = selectedRoute.address
    }

    /**
     * The key is scoped to the current user; apply writes in the background.
     */
    private fun saveRouteName(routeName: String) {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putString(getRoutePreferenceKey(), routeName)
            .apply()
    }

    /**
     * A blank stored value is treated like no value and gives null.
     */
    private fun getSavedRouteName(): String? {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .getString(getRoutePreferenceKey(), null)
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * currentUserId is set in onCreate; a blank id shares one key across users.
     */
    private fun getRoutePreferenceKey(): String {
        return if (currentUserId.isBlank()) {
            PREF_KEY_LAST_ROUTE_NAME
        } else {
            "${PREF_KEY_LAST_ROUTE_NAME}_$currentUserId"
        }
    }

    /**
     * Flattens each node map into name and address routes, dropping blank names or addresses and
     * duplicate pairs. Names found in preferredOrder sort by their position, and all others sort
     * after them at preferredOrder.size (3). Ties keep input order by index, so [other, third
     * preferred, first preferred] becomes [first preferred, third preferred, other].
     */
    private fun buildRouteOptions(deviceInfo: DeviceInfo): List<DeviceNodeRoute> {
        val preferredOrder = listOf("电信", "移动", "联通")
        val routes = deviceInfo.nodes
            .flatMap { nodeMap ->
                nodeMap.entries.mapNotNull { (name, address) ->
                    if (name.isBlank() || address.isBlank()) null else DeviceNodeRoute(name = name, address = address)
                }
            }
            .distinctBy { it.name to it.address }
            .withIndex()
            .sortedWith(
                compareBy<IndexedValue<DeviceNodeRoute>>(
                    { preferredOrder.indexOf(it.value.name).let { index -> if (index < 0) preferredOrder.size else index } },
                    { it.index }
                )
            )
            .map { it.value }

        // With no usable nodes, only a default route on the device's consul_id is offered.
        if (routes.isEmpty()) {
            return listOf(DeviceNodeRoute(name = "默认线路", address = deviceInfo.consul_id))
        }

        val defaultRoute = DeviceNodeRoute(name = "默认线路", address = deviceInfo.consul_id)
        // The default route is added only when no route already uses consul_id as its address, so
        // the device's own host appears exactly once.
        return if (routes.any { it.address == deviceInfo.consul_id }) {
            routes
        } else {
            routes + defaultRoute
        }
    }
}
