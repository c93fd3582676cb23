/*
 * Lets the user choose devices and push an already uploaded file to them, after that file's id and
 * path arrive in the launching intent. onCreate reads the intent, then loads VIP levels and the
 * device list; vipLevelMap and currentGroupDevices are handed by reference to the adapter, so each
 * load refills them in place and calls notifyDataSetChanged. Tab 0 shows every non-expired device
 * from memory, while each group tab asks the server for that group's devices and drops answers for
 * a tab that is no longer selected. The adapter calls back on selection changes to refresh the
 * counter and the confirm button, and confirming posts the user id, file id and chosen device ids
 * to an address derived from the file path.
 */
package com.ld.sqysj

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.ld.sqysj.adapter.FilePushSelectAdapter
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

class FilePushSelectActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "FilePushSelectActivity"
        /**
         * Intent keys a caller must fill; a missing or zero file id closes the screen at once, and
         * a missing path later blocks the push.
         */
        const val EXTRA_FILE_ID = "file_id"
        const val EXTRA_FILE_NAME = "file_name"
        const val EXTRA_FILE_PATH = "file_path"
    }

    private lateinit var ivBack: ImageView
    private lateinit var tabLayout: TabLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvSelectedCount: TextView
    private lateinit var btnConfirm: Button
    private lateinit var progressBar: ProgressBar

    private lateinit var adapter: FilePushSelectAdapter

    /**
     * allDevices keeps the full list for the "全部" tab, while currentGroupDevices is the very list
     * the adapter displays, so it is cleared and refilled rather than replaced.
     */
    private val allDevices = ArrayList<DeviceInfo>()
    private val groupList = ArrayList<GroupInfo>()
    private val currentGroupDevices = ArrayList<DeviceInfo>()
    /**
     * Filled by loadVipLevels, keyed by VipLevel.id, and read by the adapter through the same map
     * instance.
     */
    private val vipLevelMap = mutableMapOf<Int, VipLevel>()
    private var fileId: Int = 0
    private var fileName: String = ""
    private var filePath: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shares the batch restart layout; initViews overwrites the confirm button's label to fit
        // this screen.
        setContentView(R.layout.activity_batch_restart)

        fileId = intent.getIntExtra(EXTRA_FILE_ID, 0)
        fileName = intent.getStringExtra(EXTRA_FILE_NAME) ?: ""
        filePath = intent.getStringExtra(EXTRA_FILE_PATH) ?: ""

        // getIntExtra returns the default 0 when the extra is absent, so 0 means no file was
        // passed.
        if (fileId == 0) {
            CustomToast.showShort(this, "文件信息无效")
            finish()
            return
        }

        // Views and the adapter must exist before the loads start, because their callbacks touch
        // adapter and progressBar, which are lateinit.
        initViews()
        setupListeners()
        loadVipLevels()
        loadDevices()
    }

    private fun loadVipLevels() {
        RetrofitManager.apiService.getVipLevels().enqueue(object : Callback<BaseResponse<List<VipLevel>>> {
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
                        // The adapter holds this same map, so a redraw is enough for rows to pick
                        // up the levels, whichever of the two requests finishes first.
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
        tvSelectedCount = findViewById(R.id.tv_selected_count)
        btnConfirm = findViewById(R.id.btn_confirm)
        progressBar = findViewById(R.id.progress_bar)

        btnConfirm.text = "确认推送"

        // The adapter gets the live list and map; the lambda is how selection changes reach
        // updateSelectedCount.
        adapter = FilePushSelectAdapter(currentGroupDevices, vipLevelMap) {
            updateSelectedCount()
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun setupListeners() {
        ivBack.setOnClickListener {
            finish()
        }

        btnConfirm.setOnClickListener {
            pushFileToDevices()
        }

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Position 0 is "全部"; position n stands for groupList[n - 1], matching the order
                // setupTabs adds them.
                tab?.let { filterDevicesByGroup(it.position) }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
    }

    /**
     * Returns 0 when no user id has been stored.
     */
    private fun getSavedUserId(): Int {
        val sharedPref = getSharedPreferences("app_prefs", MODE_PRIVATE)
        return sharedPref.getInt("user_id", 0)
    }

    private fun loadDevices() {
        progressBar.visibility = View.VISIBLE
        val userId = getSavedUserId()

        RetrofitManager.apiService.getAllPhones(userId).enqueue(object : Callback<BaseResponse<DeviceListResponse>> {
            override fun onResponse(
                call: Call<BaseResponse<DeviceListResponse>>,
                response: Response<BaseResponse<DeviceListResponse>>
            ) {
                // The spinner is hidden before branching so every outcome, success or error,
                // clears it.
                progressBar.visibility = View.GONE

                if (response.isSuccessful) {
                    val baseResponse = response.body()
                    if (baseResponse?.code == 200) {
                        handleDeviceData(baseResponse.data)
                        Log.d(TAG, "加载到 ${allDevices.size} 台设备，${groupList.size} 个分组")
                    } else {
                        CustomToast.showShort(this@FilePushSelectActivity, baseResponse?.msg ?: "获取设备列表失败")
                    }
                } else {
                    CustomToast.showShort(this@FilePushSelectActivity, "网络请求失败: ${response.code()}")
                }
            }

            override fun onFailure(call: Call<BaseResponse<DeviceListResponse>>, t: Throwable) {
                progressBar.visibility = View.GONE
                Log.e(TAG, "获取设备列表失败", t)
                CustomToast.showShort(this@FilePushSelectActivity, "网络连接失败")
            }
        })
    }

    private fun handleDeviceData(data: DeviceListResponse) {
        // A null group list leaves only the "全部" tab.
        groupList.clear()
        groupList.addAll(data.group ?: emptyList())

        allDevices.clear()
        data.nonExpiredIDsData?.let {
            allDevices.addAll(it)
        }

        // Tabs are rebuilt from groupList, then the "全部" list is shown directly so the screen
        // starts on the full device list after each load.
        setupTabs()
        filterDevicesByGroup(0)
    }

    private fun setupTabs() {
        // Clearing first keeps a repeated load from stacking duplicate tabs.
        tabLayout.removeAllTabs()
        tabLayout.addTab(tabLayout.newTab().setText("全部"))

        groupList.forEach { group ->
            tabLayout.addTab(tabLayout.newTab().setText(group.group_name))
        }
    }

    private fun filterDevicesByGroup(tabPosition: Int) {
        // Both branches start from an empty list; a group tab shows 0/0 until its request answers.
        currentGroupDevices.clear()

        if (tabPosition == 0) {
            currentGroupDevices.addAll(allDevices)
            adapter.notifyDataSetChanged()
            updateSelectedCount()
        } else {
            adapter.notifyDataSetChanged()
            updateSelectedCount()
            // For example, tab 2 loads the devices of groupList[1].
            val groupId = groupList[tabPosition - 1].id
            loadGroupDevices(groupId)
        }
    }

    private fun loadGroupDevices(groupId: Int) {
        progressBar.visibility = View.VISIBLE

        // The request carries the group id, the fixed arguments 100 and "desc", and the saved user
        // id.
        RetrofitManager.apiService.getGroupDevices(groupId, 100, "desc", getSavedUserId()).enqueue(object : Callback<BaseResponse<List<DeviceInfo>>> {
            override fun onResponse(
                call: Call<BaseResponse<List<DeviceInfo>>>,
                response: Response<BaseResponse<List<DeviceInfo>>>
            ) {
                // The spinner is hidden even when the answer is then dropped as stale.
                progressBar.visibility = View.GONE
                // The answer of a group whose tab is no longer selected is dropped.
                if (groupList.getOrNull(tabLayout.selectedTabPosition - 1)?.id != groupId) return

                // If the user went back to "全部", selectedTabPosition 0 gives index -1, getOrNull
                // yields null, and the group answer is dropped too, so it cannot overwrite the
                // full list.
                if (response.isSuccessful) {
                    val baseResponse = response.body()
                    if (baseResponse?.code == 200) {
                        // The shown list is replaced in place with the group's devices, or left
                        // empty when data is null.
                        currentGroupDevices.clear()
                        val devices = baseResponse.data ?: emptyList()
                        currentGroupDevices.addAll(devices)
                        adapter.notifyDataSetChanged()
                        updateSelectedCount()
                    } else {
                        CustomToast.showShort(this@FilePushSelectActivity, baseResponse?.msg ?: "获取分组设备失败")
                    }
                } else {
                    CustomToast.showShort(this@FilePushSelectActivity, "网络请求失败: ${response.code()}")
                }
            }

            override fun onFailure(call: Call<BaseResponse<List<DeviceInfo>>>, t: Throwable) {
                progressBar.visibility = View.GONE
                Log.e(TAG, "获取分组设备失败", t)
                CustomToast.showShort(this@FilePushSelectActivity, "网络连接失败")
            }
        })
    }

    /**
     * Counts come from the adapter's selection over the list now shown: 3 of 10 reads "已选中 3/10
     * 台设备" and enables the button, while 0 selected disables it.
     */
    private fun updateSelectedCount() {
        val selectedCount = adapter.getSelectedDevices().size
        val totalCount = currentGroupDevices.size
        tvSelectedCount.text = "已选中 $selectedCount/$totalCount 台设备"
        btnConfirm.isEnabled = selectedCount > 0
    }

    private fun pushFileToDevices() {
        // The button is already disabled with nothing selected, so this check repeats that rule in
        // code.
        val selectedDevices = adapter.getSelectedDevices()
        if (selectedDevices.isEmpty()) {
            CustomToast.showShort(this, "请先选择要推送的设备")
            return
        }

        val userId = getSavedUserId()
        // 0 is what getSavedUserId returns when nothing is stored.
        if (userId == 0) {
            CustomToast.showShort(this, "用户ID无效")
            return
        }

        // Each selected device is sent by its phone_id.
        val deviceIds = selectedDevices.map { it.phone_id }
        // The push goes to the server that holds the file, not to a fixed address.
        val baseUrl = extractBaseUrl(filePath)

        if (baseUrl.isEmpty()) {
            CustomToast.showShort(this, "无法解析文件路径")
            return
        }

        Log.d(TAG, "开始推送文件: fileId=$fileId, deviceIds=$deviceIds, baseUrl=$baseUrl")

        // The button stays disabled while the request runs, which blocks a second push; both
        // callbacks enable it again.
        progressBar.visibility = View.VISIBLE
        btnConfirm.isEnabled = false

        val requestBody = mapOf(
            "user_id" to userId,
            "file_id" to fileId,
            "device_id" to deviceIds
        )

        // The full endpoint address is built here and handed to the call along with the body map.
        val apiUrl = "$baseUrl/api/app/file/translate"

        RetrofitManager.apiService.pushFileToDevices(apiUrl, requestBody).enqueue(object : Callback<BaseResponse<Any>> {
            override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                progressBar.visibility = View.GONE
                // Re-enabled before checking the result, so a rejected push can be retried from
                // the same screen.
                btnConfirm.isEnabled = true

                if (response.isSuccessful) {
                    val baseResponse = response.body()
                    if (baseResponse?.code == 200) {
                        CustomToast.showLong(
                            this@FilePushSelectActivity,
                            "推送成功，后台正在安装到${selectedDevices.size}台设备，请耐心等待"
                        )
                        // Only a code 200 closes the screen; any other answer leaves the selection
                        // in place.
                        finish()
                    } else {
                        CustomToast.showShort(this@FilePushSelectActivity, baseResponse?.msg ?: "推送失败")
                    }
                } else {
                    CustomToast.showShort(this@FilePushSelectActivity, "网络请求失败: ${response.code()}")
                }
            }

            override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                progressBar.visibility = View.GONE
                btnConfirm.isEnabled = true
                Log.e(TAG, "推送文件失败", t)
                CustomToast.showShort(this@FilePushSelectActivity, "网络连接失败")
            }
        })
    }

    // The server address is the part of the file path before "/upload"
    private fun extractBaseUrl(filePath: String): String {
        return try {
            val uploadIndex = filePath.indexOf("/upload")
            if (uploadIndex > 0) {
                filePath.substring(0, uploadIndex)
            } else {
                ""
            }
        } catch (e: Exception) {
            Log.e(TAG, "提取基础URL失败: $filePath", e)
            ""
        }
    }
}
