/*
 * Shows the current user's device groups, each with a device count, and lets the user add a group
 * or open one. loadGroups fetches the user's phones response and copies its group array into
 * groupList. It then fires one getGroupDevices request per group and writes the size of each
 * result into deviceCountMap under that group's id. Both collections are handed to GroupAdapter in
 * initViews and are only mutated in place, each change followed by notifyDataSetChanged. The list
 * is reloaded on every onResume, after a successful add, and when the group screen returns
 * RESULT_OK.
 */
package com.ld.sqysj

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ld.sqysj.adapter.GroupAdapter
import com.ld.sqysj.network.RetrofitManager
import com.ld.sqysj.network.model.BaseResponse
import com.ld.sqysj.network.model.DeviceInfo
import com.ld.sqysj.network.model.DeviceListResponse
import com.ld.sqysj.network.model.GroupInfo
import com.ld.sqysj.utils.CustomToast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 分组管理Activity
 * 显示用户所有分组列表，每个分组显示设备数量
 */
class GroupManageActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var adapter: GroupAdapter

    private val groupList = mutableListOf<GroupInfo>()
    /**
     * Filled asynchronously after groupList, so a row may show no count until that group's own
     * request returns; each entry is overwritten by id.
     */
    private val deviceCountMap = mutableMapOf<Int, Int>() // 分组ID -> 设备数量

    /**
     * Request code used when opening a group. onActivityResult does not compare it, so any
     * RESULT_OK result triggers a reload.
     */
    private val REQUEST_GROUP_DEVICES = 1001

    companion object {
        private const val TAG = "GroupManageActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_group_manage)

        // initViews must run before loadGroups because the callbacks use adapter, progressBar and
        // tvEmpty, which are lateinit.
        initViews()
        setupListeners()
        loadGroups()
    }

    private fun initViews() {
        recyclerView = findViewById(R.id.recycler_view)
        progressBar = findViewById(R.id.progress_bar)
        tvEmpty = findViewById(R.id.tv_empty)

        recyclerView.layoutManager = LinearLayoutManager(this)
        // Row taps open GroupDevicesActivity for a result, passing the group's id and name.
        adapter = GroupAdapter(groupList, deviceCountMap) { groupInfo ->
            // 点击分组，跳转到分组设备列表
            val intent = Intent(this, GroupDevicesActivity::class.java).apply {
                putExtra(GroupDevicesActivity.EXTRA_GROUP_ID, groupInfo.id)
                putExtra(GroupDevicesActivity.EXTRA_GROUP_NAME, groupInfo.group_name)
            }
            startActivityForResult(intent, REQUEST_GROUP_DEVICES)
        }
        recyclerView.adapter = adapter
    }

    private fun setupListeners() {
        findViewById<android.view.View>(R.id.btn_back).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.tv_add_group).setOnClickListener {
            showAddGroupDialog()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled return does not reload here; only RESULT_OK does.
        if (resultCode == Activity.RESULT_OK) {
            // 如果有变更，刷新列表
            loadGroups()
        }
    }

    /**
     * 加载分组列表
     */
    private fun loadGroups() {
        // The spinner shown here is hidden in both callbacks, once the response is handled or the
        // request fails.
        showLoading(true)

        val userId = getSavedUserId()
        RetrofitManager.apiService.getAllPhones(userId)
            .enqueue(object : Callback<BaseResponse<DeviceListResponse>> {
                override fun onResponse(
                    call: Call<BaseResponse<DeviceListResponse>>,
                    response: Response<BaseResponse<DeviceListResponse>>
                ) {
                    if (response.isSuccessful) {
                        val apiResponse = response.body()
                        // A missing body or a body code other than 200 counts as failure even with
                        // a successful HTTP status, showing the server msg or a default text and
                        // the empty label.
                        if (apiResponse?.code == 200) {
                            val deviceListResponse = apiResponse.data
                            // Cleared before refilling so repeated loads do not duplicate groups.
                            // With a null or empty group array the list stays empty and the empty
                            // label is shown.
                            groupList.clear()

                            // 取出 group 数组
                            val groups = deviceListResponse.group
                            if (groups != null && groups.isNotEmpty()) {
                                groupList.addAll(groups)
                                // 加载每个分组的设备数量
                                groupList.forEach { group ->
                                    loadGroupDevices(group.id)
                                }
                                // The count requests start before this refresh, so rows first
                                // render with whatever counts the map already holds and update as
                                // each count arrives.
                                adapter.notifyDataSetChanged()
                                showEmpty(false)
                            } else {
                                adapter.notifyDataSetChanged()
                                showEmpty(true)
                            }
                        } else {
                            CustomToast.showShort(this@GroupManageActivity, apiResponse?.msg ?: "获取分组列表失败")
                            showEmpty(true)
                        }
                    } else {
                        CustomToast.showShort(this@GroupManageActivity, "网络请求失败: ${response.code()}")
                        showEmpty(true)
                    }
                    showLoading(false)
                }

                override fun onFailure(call: Call<BaseResponse<DeviceListResponse>>, t: Throwable) {
                    Log.e(TAG, "获取分组列表失败", t)
                    CustomToast.showShort(this@GroupManageActivity, "网络连接失败")
                    showLoading(false)
                    showEmpty(true)
                }
            })
    }

    /**
     * 加载分组的设备数量
     */
    private fun loadGroupDevices(groupId: Int) {
        // The count is simply the size of the returned list; the call passes 100 and "desc"
        // alongside the group and user ids.
        RetrofitManager.apiService.getGroupDevices(groupId, 100, "desc", getSavedUserId())
            .enqueue(object : Callback<BaseResponse<List<DeviceInfo>>> {
                override fun onResponse(
                    call: Call<BaseResponse<List<DeviceInfo>>>,
                    response: Response<BaseResponse<List<DeviceInfo>>>
                ) {
                    if (response.isSuccessful) {
                        val apiResponse = response.body()
                        // An unsuccessful or non-200 response leaves any earlier count for this
                        // group unchanged, while a transport failure below records 0.
                        if (apiResponse?.code == 200) {
                            // Null data counts as zero devices.
                            val deviceList = apiResponse.data ?: emptyList()
                            deviceCountMap[groupId] = deviceList.size
                            // Each arriving count refreshes the whole list, so n groups cause n
                            // further refreshes after the first.
                            runOnUiThread {
                                adapter.notifyDataSetChanged()
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<BaseResponse<List<DeviceInfo>>>, t: Throwable) {
                    Log.e(TAG, "获取分组设备失败", t)
                    deviceCountMap[groupId] = 0
                    runOnUiThread {
                        adapter.notifyDataSetChanged()
                    }
                }
            })
    }

    /**
     * 添加分组
     */
    private fun addGroup(groupName: String) {
        // Blank names are rejected locally with a toast and no request is sent; the dialog has
        // already trimmed the input.
        if (groupName.isBlank()) {
            CustomToast.showShort(this@GroupManageActivity, "分组名称不能为空")
            return
        }

        showLoading(true)
        // The user id is sent as a string here, unlike the integer passed to the other requests.
        RetrofitManager.apiService.addGroup(groupName, getSavedUserId().toString())
            .enqueue(object : Callback<BaseResponse<Any>> {
                override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                    showLoading(false)
                    if (response.isSuccessful) {
                        val apiResponse = response.body()
                        if (apiResponse?.code == 200) {
                            CustomToast.showShort(this@GroupManageActivity, "添加分组成功")
                            // On success the groups and all counts are fetched again so the new
                            // group appears.
                            loadGroups()
                        } else {
                            CustomToast.showShort(this@GroupManageActivity, apiResponse?.msg ?: "添加分组失败")
                        }
                    } else {
                        CustomToast.showShort(this@GroupManageActivity, "网络请求失败: ${response.code()}")
                    }
                }

                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    showLoading(false)
                    Log.e(TAG, "添加分组失败", t)
                    CustomToast.showShort(this@GroupManageActivity, "网络连接失败")
                }
            })
    }

    /**
     * 显示添加分组对话框
     */
    private fun showAddGroupDialog() {
        // Single-line text field for the name; setPadding takes pixel values.
        val editText = EditText(this).apply {
            hint = "请输入分组名称"
            inputType = android.text.InputType.TYPE_CLASS_TEXT
            setPadding(50, 30, 50, 30)
        }

        AlertDialog.Builder(this)
            .setTitle("添加分组")
            .setView(editText)
            .setPositiveButton("确定") { _, _ ->
                val groupName = editText.text.toString().trim()
                // The dialog closes on 确定 regardless of the outcome; errors from addGroup appear
                // only as toasts.
                addGroup(groupName)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun showLoading(isLoading: Boolean) {
        progressBar.visibility = if (isLoading) android.view.View.VISIBLE else android.view.View.GONE
    }

    private fun showEmpty(isEmpty: Boolean) {
        tvEmpty.visibility = if (isEmpty) android.view.View.VISIBLE else android.view.View.GONE
    }

    private fun getSavedUserId(): Int {
        // Returns 0 when no user id has been saved.
        return getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getInt("user_id", 0)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, so the first start runs loadGroups from both
        // onCreate and here.
        loadGroups()
    }
}
