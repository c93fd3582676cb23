/*
 * Shows one group's devices fetched from the server and runs group-level edits through Retrofit
 * calls whose callbacks run back on this activity. onCreate reads the group id and name from the
 * intent and builds the views. It then starts three independent loads: VIP levels for the adapter,
 * this group's devices, and every group of the user for the move dialog. deviceList,
 * groupDevicesMap, vipLevelMap and allGroupsList are shared between those callbacks, the adapter
 * and the edit actions. Moving a device is a chain: pick a target group, fetch that group's
 * devices in TargetGroupDevicesCallback, then send the merged map back through executeTransfer.
 */
package com.ld.sqysj

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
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
 * Lists the devices of one group. From here the group can be renamed or deleted, devices can be
 * added, and a device's change-group control moves it to another group.
 */
class GroupDevicesActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: GroupDeviceAdapter
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyView: LinearLayout
    private lateinit var titleText: TextView
    private lateinit var btnAddDevice: Button

    /**
     * Backing list handed to the adapter by reference, so it is changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private val deviceList = mutableListOf<DeviceInfo>()
    /**
     * Keyed by VipLevel.id and shared with the adapter the same way as deviceList; it stays empty
     * until loadVipLevels succeeds.
     */
    private val vipLevelMap = mutableMapOf<Int, VipLevel>() // VIP套餐映射

    /**
     * -1 marks a missing intent extra; onCreate closes the screen in that case, so every later
     * method works with a real id.
     */
    private var groupId: Int = -1
    /**
     * Changed only after a successful rename, so the title and the delete prompt show the name the
     * server accepted.
     */
    private var groupName: String = ""
    /**
     * Maps phone_id to over_time for every device currently shown. It is rebuilt on each load and
     * sent as group_phone when the group is renamed.
     */
    private val groupDevicesMap = mutableMapOf<Int, String>()
    /**
     * Filled by loadAllGroups and read only by showChangeGroupDialog; it includes the current
     * group, which the dialog filters out.
     */
    private val allGroupsList = mutableListOf<GroupInfo>() // 所有分组列表

    companion object {
        private const val TAG = "GroupDevicesActivity"
        const val EXTRA_GROUP_ID = "group_id"
        const val EXTRA_GROUP_NAME = "group_name"
        // Matched in onActivityResult to reload the list after the add-device screen returns.
        private const val REQUEST_ADD_DEVICE = 1001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_devices)

        groupId = intent.getIntExtra(EXTRA_GROUP_ID, -1)
        groupName = intent.getStringExtra(EXTRA_GROUP_NAME) ?: "未知分组"

        // Returning right after finish keeps initViews and the loads from running, since they
        // assume a valid id.
        if (groupId == -1) {
            CustomToast.showShort(this, "分组ID无效")
            finish()
            return
        }

        // Views and the adapter must exist before any load starts, because each callback writes to
        // titleText, the adapter or the empty view.
        initViews()
        setupListeners()
        loadVipLevels()
        loadGroupDevices()
        loadAllGroups() // 加载所有分组
    }

    /**
     * Fills vipLevelMap from the server and asks the adapter to rebind, so rows that loaded
     * earlier pick up VIP data. Failures are only logged and leave the map empty, and this load
     * never touches the progress bar.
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
                            // The map is not cleared first; an entry with a repeated id overwrites
                            // the earlier one, and a null data list leaves the map unchanged.
                            baseResponse.data?.forEach { vipLevel ->
                                vipLevelMap[vipLevel.id] = vipLevel
                            }
                            // 重新绑定数据以更新VIP显示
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
        recyclerView = findViewById(R.id.recycler_view)
        progressBar = findViewById(R.id.progress_bar)
        emptyView = findViewById(R.id.empty_view)
        titleText = findViewById(R.id.title_text)
        btnAddDevice = findViewById(R.id.btn_add_device)

        // The title format is name(count); for example, a group named A with three devices shows
        // A(3). It reads zero until loadGroupDevices reports the real count.
        titleText.text = "$groupName(0)"

        recyclerView.layoutManager = LinearLayoutManager(this)
        // Item taps do nothing; only the change-group control has behaviour, and it is routed to
        // showChangeGroupDialog.
        adapter = GroupDeviceAdapter(
            deviceList,
            vipLevelMap,
            onItemClick = { device -> },
            onChangeGroupClick = { device ->
                showChangeGroupDialog(device)
            }
        )
        recyclerView.adapter = adapter
    }

    private fun setupListeners() {
        findViewById<View>(R.id.btn_back).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.tv_edit).setOnClickListener {
            showEditBottomSheet()
        }

        btnAddDevice.setOnClickListener {
            val intent = Intent(this, AddGroupDeviceActivity::class.java).apply {
                putExtra(AddGroupDeviceActivity.EXTRA_GROUP_ID, groupId)
                putExtra(AddGroupDeviceActivity.EXTRA_GROUP_NAME, groupName)
            }
            // The result comes back through onActivityResult under REQUEST_ADD_DEVICE.
            startActivityForResult(intent, REQUEST_ADD_DEVICE)
        }
    }

    /**
     * 显示编辑底部弹窗
     */
    private fun showEditBottomSheet() {
        // Each tap on the edit control builds a fresh sheet, and every option dismisses it before
        // opening its follow-up dialog.
        val bottomSheetDialog = BottomSheetDialog(this)
        val bottomSheetView =
            LayoutInflater.from(this).inflate(R.layout.bottom_sheet_group_edit, null)

        bottomSheetView.findViewById<TextView>(R.id.tv_rename_group).setOnClickListener {
            bottomSheetDialog.dismiss()
            showRenameDialog()
        }

        bottomSheetView.findViewById<TextView>(R.id.tv_delete_group).setOnClickListener {
            bottomSheetDialog.dismiss()
            showDeleteConfirmDialog()
        }

        bottomSheetView.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            bottomSheetDialog.dismiss()
        }

        bottomSheetDialog.setContentView(bottomSheetView)
        bottomSheetDialog.show()
    }

    /**
     * 显示重命名对话框
     */
    private fun showRenameDialog() {
        // Prefilled with the current name and fully selected, so typing replaces it.
        val editText = EditText(this).apply {
            setText(groupName)
            inputType = android.text.InputType.TYPE_CLASS_TEXT
            setPadding(50, 30, 50, 30)
            selectAll()
        }

        AlertDialog.Builder(this)
            .setTitle("修改分组名称")
            .setView(editText)
            .setPositiveButton("确定") { _, _ ->
                val newGroupName = editText.text.toString().trim()
                // trim runs first, so input made only of spaces is rejected here and no request is
                // sent.
                if (newGroupName.isBlank()) {
                    CustomToast.showShort(this, "分组名称不能为空")
                    return@setPositiveButton
                }
                renameGroup(newGroupName)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 显示删除确认对话框
     */
    private fun showDeleteConfirmDialog() {
        AlertDialog.Builder(this)
            .setTitle("删除分组")
            .setMessage("确定要删除分组\"$groupName\"吗？删除后无法恢复。")
            .setPositiveButton("确定") { _, _ ->
                deleteGroup()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 重命名分组
     */
    private fun renameGroup(newGroupName: String) {
        // The update carries groupDevicesMap as group_phone, so the group's membership, as last
        // loaded, is sent along with the new name.
        showLoading(true)

        val request = UpdateGroupRequest(
            id = groupId,
            group_phone = groupDevicesMap,
            group_name = newGroupName,
            user_id = getSavedUserId()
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
                            CustomToast.showShort(this@GroupDevicesActivity, "修改分组名称成功")
                            // The local name and title change only on code 200. RESULT_OK tells
                            // the opening screen to refresh, while this screen stays open.
                            groupName = newGroupName
                            titleText.text = "$groupName(${deviceList.size})"
                            setResult(RESULT_OK)
                        } else {
                            CustomToast.showShort(
                                this@GroupDevicesActivity,
                                baseResponse?.msg ?: "修改分组名称失败"
                            )
                        }
                    } else {
                        // A non-2xx HTTP status shows the status code. A 2xx reply with any other
                        // body code shows the server message, or a fallback when it is null.
                        CustomToast.showShort(
                            this@GroupDevicesActivity,
                            "网络请求失败: ${response.code()}"
                        )
                    }
                }

                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    Log.e(TAG, "修改分组名称失败", t)
                    CustomToast.showShort(this@GroupDevicesActivity, "网络连接失败")
                    showLoading(false)
                }
            })
    }

    /**
     * 删除分组
     */
    private fun deleteGroup() {
        showLoading(true)

        // Both ids are converted to strings for this endpoint.
        RetrofitManager.apiService.deleteGroup(getSavedUserId().toString(), groupId.toString())
            .enqueue(object : Callback<BaseResponse<Any>> {
                override fun onResponse(
                    call: Call<BaseResponse<Any>>,
                    response: Response<BaseResponse<Any>>
                ) {
                    showLoading(false)
                    if (response.isSuccessful) {
                        val baseResponse = response.body()
                        if (baseResponse?.code == 200) {
                            CustomToast.showShort(this@GroupDevicesActivity, "删除分组成功")
                            // Setting RESULT_OK before finish lets the caller know the group is
                            // gone.
                            setResult(RESULT_OK)
                            finish()
                        } else {
                            CustomToast.showShort(
                                this@GroupDevicesActivity,
                                baseResponse?.msg ?: "删除分组失败"
                            )
                        }
                    } else {
                        CustomToast.showShort(
                            this@GroupDevicesActivity,
                            "网络请求失败: ${response.code()}"
                        )
                    }
                }

                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    Log.e(TAG, "删除分组失败", t)
                    CustomToast.showShort(this@GroupDevicesActivity, "网络连接失败")
                    showLoading(false)
                }
            })
    }

    /**
     * Reads the id stored under user_id in app_prefs and returns 0 when none has been stored.
     */
    private fun getSavedUserId(): Int {
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        return prefs.getInt("user_id", 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK return from the add-device screen triggers a reload; any other return
        // keeps the current list.
        if (requestCode == REQUEST_ADD_DEVICE && resultCode == RESULT_OK) {
            loadGroupDevices()
        }
    }

    /**
     * Replaces deviceList and groupDevicesMap with the server's list for this group, then updates
     * the title and the empty view. Both collections are cleared only after a code-200 reply. On
     * an error the old contents stay in memory while the empty view hides the list.
     */
    private fun loadGroupDevices() {
        showLoading(true)

        // A page size of 100 and order desc are passed as fixed values; getTargetGroupDevices uses
        // the same arguments.
        RetrofitManager.apiService.getGroupDevices(groupId, 100, "desc", getSavedUserId())
            .enqueue(object : Callback<BaseResponse<List<DeviceInfo>>> {
                override fun onResponse(
                    call: Call<BaseResponse<List<DeviceInfo>>>,
                    response: Response<BaseResponse<List<DeviceInfo>>>
                ) {
                    if (response.isSuccessful) {
                        val baseResponse = response.body()
                        if (baseResponse?.code == 200) {
                            val devices = baseResponse.data
                            deviceList.clear()
                            groupDevicesMap.clear()

                            if (devices.isNullOrEmpty()) {
                                // 分组为空
                                titleText.text = "$groupName(0)"
                                showEmptyView(true)
                            } else {
                                // 分组有设备
                                devices.forEach { device ->
                                    deviceList.add(device)
                                    // Keyed by phone_id, so two rows with the same phone_id leave
                                    // one map entry while deviceList keeps both.
                                    groupDevicesMap[device.phone_id] = device.over_time
                                }

                                titleText.text = "$groupName(${deviceList.size})"
                                adapter.notifyDataSetChanged()
                                showEmptyView(false)
                            }
                        } else {
                            CustomToast.showShort(
                                this@GroupDevicesActivity,
                                baseResponse?.msg ?: "获取设备列表失败"
                            )
                            showEmptyView(true)
                        }
                    } else {
                        CustomToast.showShort(
                            this@GroupDevicesActivity,
                            "网络请求失败: ${response.code()}"
                        )
                        showEmptyView(true)
                    }
                    // Placed after all branches, so the spinner hides on every response outcome.
                    showLoading(false)
                }

                override fun onFailure(call: Call<BaseResponse<List<DeviceInfo>>>, t: Throwable) {
                    Log.e(TAG, "获取设备列表失败", t)
                    CustomToast.showShort(this@GroupDevicesActivity, "网络连接失败")
                    showLoading(false)
                    showEmptyView(true)
                }
            })
    }

    /**
     * Marked internal so TargetGroupDevicesCallback can hide the spinner on its failure paths.
     */
    internal fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * The empty view and the list are always toggled together, so only one of them is visible.
     */
    private fun showEmptyView(show: Boolean) {
        emptyView.visibility = if (show) View.VISIBLE else View.GONE
        recyclerView.visibility = if (show) View.GONE else View.VISIBLE
    }

    /**
     * 加载所有分组列表
     */
    private fun loadAllGroups() {
        // Fetches the user's data through the all-phones endpoint and keeps only its group list.
        // Errors are only logged and leave allGroupsList empty, which showChangeGroupDialog treats
        // as not yet loaded.
        val userId = getSavedUserId()
        RetrofitManager.apiService.getAllPhones(userId)
            .enqueue(object : Callback<BaseResponse<DeviceListResponse>> {
                override fun onResponse(
                    call: Call<BaseResponse<DeviceListResponse>>,
                    response: Response<BaseResponse<DeviceListResponse>>
                ) {
                    if (response.isSuccessful) {
                        val baseResponse = response.body()
                        if (baseResponse?.code == 200) {
                            val data = baseResponse.data
                            // Cleared before the null check, so a code-200 reply without groups
                            // empties the list.
                            allGroupsList.clear()
                            val groups = data.group
                            if (!groups.isNullOrEmpty()) {
                                allGroupsList.addAll(groups)
                                Log.d(TAG, "加载到 ${allGroupsList.size} 个分组")
                            }
                        } else {
                            Log.e(TAG, "获取分组列表失败: ${baseResponse?.msg}")
                        }
                    } else {
                        Log.e(TAG, "获取分组列表失败: ${response.code()}")
                    }
                }

                override fun onFailure(call: Call<BaseResponse<DeviceListResponse>>, t: Throwable) {
                    Log.e(TAG, "获取分组列表失败", t)
                }
            })
    }

    /**
     * 显示修改分组对话框
     */
    private fun showChangeGroupDialog(device: DeviceInfo) {
        // The dialog is not opened automatically once the reload finishes. The user has to
        // tap the change-group control again.
        if (allGroupsList.isEmpty()) {
            CustomToast.showShort(this, "正在加载分组列表，请稍后再试")
            loadAllGroups()
            return
        }

        // 排除当前分组
        val otherGroups = allGroupsList.filter { it.id != groupId }

        // When the current group is the only one, there is no target and no dialog opens.
        if (otherGroups.isEmpty()) {
            CustomToast.showShort(this, "没有其他分组可以转移")
            return
        }

        // groupNames keeps the order of otherGroups, so the tapped index selects the matching
        // GroupInfo.
        val groupNames = otherGroups.map { it.group_name }.toTypedArray()

        AlertDialog.Builder(this)
            .setTitle("将 ${device.nick_name} 转移到")
            .setItems(groupNames) { _, which ->
                val selectedGroup = otherGroups[which]
                transferDeviceToGroup(device, selectedGroup)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 转移设备到其他分组
     */
    private fun transferDeviceToGroup(device: DeviceInfo, targetGroup: GroupInfo) {
        // The spinner stays up across both requests of the move. TargetGroupDevicesCallback hides
        // it on its failure paths, and executeTransfer hides it when the update returns.
        showLoading(true)

        // 获取目标分组的设备列表
        getTargetGroupDevices(targetGroup, device)
    }

    /**
     * 获取目标分组的设备列表，然后执行转移
     */
    private fun getTargetGroupDevices(targetGroup: GroupInfo, deviceToTransfer: DeviceInfo) {
        // 获取目标分组的设备列表
        RetrofitManager.apiService.getGroupDevices(targetGroup.id, 100, "desc", getSavedUserId())
            .enqueue(
                TargetGroupDevicesCallback(
                    deviceToTransfer = deviceToTransfer,
                    targetGroup = targetGroup,
                    activity = this
                )
            )
    }

    /**
     * 执行设备转移
     */
    internal fun executeTransfer(
        device: DeviceInfo,
        targetGroup: GroupInfo,
        updatedGroupDevicesMap: MutableMap<Int, String>
    ) {

        // 调用 UpdateGroup API
        val request = UpdateGroupRequest(
            id = targetGroup.id,
            group_phone = updatedGroupDevicesMap,
            group_name = targetGroup.group_name,
            user_id = getSavedUserId()
        )

        // Sends the target group's full membership with its name unchanged, so the merged map
        // built by TargetGroupDevicesCallback becomes that group's device list on the server.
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
                            CustomToast.showShort(
                                this@GroupDevicesActivity,
                                "设备已转移到 ${targetGroup.group_name}"
                            )
                            // 从当前列表移除设备
                            deviceList.remove(device)
                            // On success the device leaves both the list and groupDevicesMap, so a
                            // later rename no longer sends it for this group.
                            groupDevicesMap.remove(device.phone_id)
                            titleText.text = "$groupName(${deviceList.size})"
                            adapter.notifyDataSetChanged()

                            // The empty view is only switched on here; when devices remain, the
                            // list stays visible.
                            if (deviceList.isEmpty()) {
                                showEmptyView(true)
                            }
                        } else {
                            CustomToast.showShort(
                                this@GroupDevicesActivity,
                                baseResponse?.msg ?: "转移设备失败"
                            )
                        }
                    } else {
                        CustomToast.showShort(
                            this@GroupDevicesActivity,
                            "网络请求失败: ${response.code()}"
                        )
                    }
                }

                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    Log.e(TAG, "转移设备失败", t)
                    CustomToast.showShort(this@GroupDevicesActivity, "网络连接失败")
                    showLoading(false)
                }
            })
    }
}
