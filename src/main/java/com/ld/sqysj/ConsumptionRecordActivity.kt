/*
 * Shows the signed-in user's consumption records as a paged list, filtered by pay way and by a
 * machine-code search. onCreate wires up the views, listeners and list, then loads the VIP levels,
 * and after that loads the first page of records whether the VIP load worked or not. Every filter
 * change, search or page tap first sets currentPage and the shared filter fields, then calls
 * fetchConsumptionRecords, which builds its request from those fields. Only the answer to the most
 * recent request may update the list, the page buttons and the empty state.
 */
package com.ld.sqysj

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ld.sqysj.adapter.ConsumptionRecordAdapter
import com.ld.sqysj.network.RetrofitManager
import com.ld.sqysj.network.model.BaseResponse
import com.ld.sqysj.network.model.ConsumptionRecord
import com.ld.sqysj.network.model.ConsumptionRecordRequest
import com.ld.sqysj.network.model.ConsumptionRecordResponse
import com.ld.sqysj.network.model.SearchCondition
import com.ld.sqysj.network.model.VipLevel
import com.ld.sqysj.utils.CustomToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConsumptionRecordActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyStateView: TextView
    private lateinit var adapter: ConsumptionRecordAdapter

    // 分页控件
    private lateinit var paginationLayout: LinearLayout
    private lateinit var btnPrevPage: TextView
    private lateinit var btnNextPage: TextView
    private lateinit var pageNumbersLayout: LinearLayout

    // 筛选控件
    private lateinit var spinnerFilter: Spinner
    private lateinit var etSearch: EditText
    private lateinit var btnSearch: Button

    /**
     * Handed to the adapter and refilled in place after each successful answer, so the adapter
     * reads this same list instance.
     */
    private val recordsList = mutableListOf<ConsumptionRecord>()
    /**
     * Pages are 1-based; currentPage and pageSize are overwritten by the page and pageSize the
     * server reports back, and totalPages never drops below 1.
     */
    private var currentPage = 1
    private var totalPages = 1
    private var pageSize = 10

    /**
     * Passed to the adapter with the records and filled once fetchVipLevels succeeds.
     */
    private val vipLevelsList = mutableListOf<VipLevel>()

    // 当前筛选条件
    private var currentPayWay: String? = null
    /**
     * Null means no search condition is sent; a blank search is stored as null rather than an
     * empty string.
     */
    private var currentSearchText: String? = null
    // The latest records request; the answers of earlier ones are dropped.
    private var recordsCall: Call<ConsumptionRecordResponse>? = null

    // 分页显示控制
    companion object {
        private const val TAG = "ConsumptionRecord"
        /**
         * Upper bound on how many numbered page buttons calculateVisiblePageRange lets
         * setupPagination draw at once.
         */
        private const val MAX_VISIBLE_PAGES = 5
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        setContentView(resources.getIdentifier("activity_consumption_record", "layout", packageName))

        initViews()
        setupListeners()
        setupRecyclerView()
        fetchVipLevels() // 先获取VIP等级
    }

    private fun initViews() {
        recyclerView = findViewById(resources.getIdentifier("rv_consumption_records", "id", packageName))
        emptyStateView = findViewById(resources.getIdentifier("tv_empty_state", "id", packageName))

        // 初始化筛选控件
        spinnerFilter = findViewById(resources.getIdentifier("spinner_filter", "id", packageName))
        etSearch = findViewById(resources.getIdentifier("et_search", "id", packageName))
        btnSearch = findViewById(resources.getIdentifier("btn_search", "id", packageName))

        // 初始化分页控件
        paginationLayout = findViewById(resources.getIdentifier("pagination_layout", "id", packageName))
        btnPrevPage = findViewById(resources.getIdentifier("btn_prev_page", "id", packageName))
        btnNextPage = findViewById(resources.getIdentifier("btn_next_page", "id", packageName))
        pageNumbersLayout = findViewById(resources.getIdentifier("page_numbers_layout", "id", packageName))

        // 设置筛选下拉框
        val filterOptions = resources.getStringArray(R.array.filter_options)
        val spinnerAdapter = ArrayAdapter(this, R.layout.spinner_item, filterOptions)
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        spinnerFilter.adapter = spinnerAdapter

        // 返回按钮
        findViewById<ImageView>(resources.getIdentifier("iv_back", "id", packageName)).setOnClickListener {
            finish()
        }

        // 上一页按钮
        btnPrevPage.setOnClickListener {
            // currentPage is changed before the fetch because fetchConsumptionRecords reads it to
            // build the request; the bound checks stop the page leaving 1..totalPages.
            if (currentPage > 1) {
                currentPage--
                fetchConsumptionRecords()
            }
        }

        // 下一页按钮
        btnNextPage.setOnClickListener {
            if (currentPage < totalPages) {
                currentPage++
                fetchConsumptionRecords()
            }
        }
    }

    private fun setupListeners() {
        // 下拉框选择监听
        spinnerFilter.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Spinner position indexes R.array.filter_options, so the order of that array must
                // match these cases; any position outside 1..5 sends no pay-way filter.
                currentPayWay = when (position) {
                    0 -> null // 全部消费
                    1 -> "activateCode" // 激活兑换码
                    2 -> "activateRenewPay" // 激活/续费
                    3 -> "translatePhone" // 翻译电话
                    4 -> "wechat" // 微信扫码
                    5 -> "zhifubao" // 支付宝扫码
                    else -> null
                }
                // 重置到第一页
                currentPage = 1
                // Going back to page 1 matters because the old page number may not exist under the
                // new filter.
                fetchConsumptionRecords()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // 搜索按钮点击
        btnSearch.setOnClickListener {
            // Trimming first means a search made only of spaces clears the search instead of
            // sending it.
            currentSearchText = etSearch.text.toString().trim()
            if (currentSearchText.isNullOrEmpty()) {
                currentSearchText = null
            }
            // 重置到第一页
            currentPage = 1
            fetchConsumptionRecords()
        }
    }

    private fun setupRecyclerView() {
        // Both lists are passed as live references, and adapter must exist before any fetch answer
        // calls notifyDataSetChanged on it.
        adapter = ConsumptionRecordAdapter(recordsList, vipLevelsList)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun fetchVipLevels() {
        // Records are fetched only from inside these callbacks, so the first records request goes
        // out after the VIP levels have arrived or failed, and the adapter can use the levels from
        // its first draw.
        RetrofitManager.apiService.getVipLevels().enqueue(object : Callback<BaseResponse<List<VipLevel>>> {
            override fun onResponse(call: Call<BaseResponse<List<VipLevel>>>, response: Response<BaseResponse<List<VipLevel>>>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null && body.code == 200) {
                        vipLevelsList.clear()
                        vipLevelsList.addAll(body.data)
                        // VIP等级获取完成后，再获取消费记录
                        fetchConsumptionRecords()
                    } else {
                        // 如果VIP等级获取失败，仍然继续获取消费记录
                        fetchConsumptionRecords()
                    }
                } else {
                    // 如果VIP等级获取失败，仍然继续获取消费记录
                    fetchConsumptionRecords()
                }
            }

            override fun onFailure(call: Call<BaseResponse<List<VipLevel>>>, t: Throwable) {
                Log.e(TAG, "获取VIP等级失败", t)
                // 如果VIP等级获取失败，仍然继续获取消费记录
                fetchConsumptionRecords()
            }
        })
    }

    /**
     * Assigning currentPage before building buttons matters, because createPageButton compares
     * each page against currentPage to pick the highlighted style. All old buttons are removed and
     * rebuilt on every call.
     */
    private fun setupPagination(page: Int, total: Int) {
        currentPage = page
        totalPages = total

        // 更新上一页/下一页按钮状态
        btnPrevPage.isEnabled = page > 1
        btnNextPage.isEnabled = page < total

        // 更新按钮透明度
        btnPrevPage.alpha = if (page > 1) 1.0f else 0.5f
        btnNextPage.alpha = if (page < total) 1.0f else 0.5f

        // 清空页码容器
        pageNumbersLayout.removeAllViews()

        // 计算显示的页码范围
        val (startPage, endPage) = calculateVisiblePageRange(page, total)

        // 添加页码按钮
        for (i in startPage..endPage) {
            val pageButton = createPageButton(i)
            pageNumbersLayout.addView(pageButton)
        }
    }

    /**
     * Gives an inclusive window of at most MAX_VISIBLE_PAGES pages. With 10 pages: page 2 gives
     * 1..5, page 5 gives 3..7, and page 9 gives 6..10. With 3 pages, every page gives 1..3.
     */
    private fun calculateVisiblePageRange(currentPage: Int, totalPages: Int): Pair<Int, Int> {
        return when {
            // 总页数小于等于最大显示页数，显示所有页码
            totalPages <= MAX_VISIBLE_PAGES -> 1 to totalPages

            // 当前页在前3页之内
            currentPage <= 3 -> 1 to MAX_VISIBLE_PAGES

            // 当前页在后3页之内
            currentPage >= totalPages - 2 -> totalPages - MAX_VISIBLE_PAGES + 1 to totalPages

            // 当前页在中间
            else -> currentPage - 2 to currentPage + 2
        }
    }

    /**
     * Width 80 is in pixels, not dp. The negative start margin makes neighbouring buttons overlap
     * by one pixel.
     */
    private fun createPageButton(page: Int): TextView {
        val pageButton = TextView(this)
        val layoutParams = LinearLayout.LayoutParams(
            80,
            LinearLayout.LayoutParams.MATCH_PARENT
        ).apply {
            if (page > 0) {
                setMarginStart(-1) // 页码之间的间距
            }
        }
        pageButton.layoutParams = layoutParams

        pageButton.text = page.toString()
        pageButton.textSize = 18f

        pageButton.gravity = android.view.Gravity.CENTER
        pageButton.setPadding(0, 0, 0, 0)

        // 设置当前页的样式
        if (page == currentPage) {
            pageButton.setTextColor(Color.WHITE)
            pageButton.setBackgroundColor(Color.parseColor("#007BFF"))
        } else {
            pageButton.setTextColor(Color.parseColor("#007BFF"))
            pageButton.setBackgroundColor(Color.parseColor("#F2F2F2"))
        }

        // page is captured per button. Tapping the page already shown does nothing, and any other
        // page number starts a new fetch.
        pageButton.setOnClickListener {
            if (page != currentPage) {
                currentPage = page
                fetchConsumptionRecords()
            }
        }

        return pageButton
    }

    private fun fetchConsumptionRecords() {
        // The user id comes from shared preferences and is 0 when none has been saved.
        val userId = getSavedUserId()

        // 构建搜索条件
        val searchCondition = if (currentSearchText != null) {
            SearchCondition(machineCode = currentSearchText)
        } else {
            null
        }

        val request = ConsumptionRecordRequest(
            currentUserId = userId,
            page = currentPage,
            pageSize = pageSize,
            payWay = currentPayWay,
            search = searchCondition
        )

        // showLoading and hideLoading are called around every request. hideLoading is called at
        // the top of both callbacks of the latest request, before any branch.
        showLoading()

        // Storing the call before enqueue lets each callback check whether it belongs to the
        // latest request.
        RetrofitManager.apiService.getUserConsumptionRecords(request).also { recordsCall = it }
            .enqueue(object : Callback<ConsumptionRecordResponse> {
                override fun onResponse(
                    call: Call<ConsumptionRecordResponse>,
                    response: Response<ConsumptionRecordResponse>
                ) {
                    // Every fetch replaces recordsCall, so a slower answer to an earlier page or
                    // filter is dropped here instead of overwriting newer results.
                    if (call != recordsCall) return
                    hideLoading()

                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body != null && body.code == 200) {
                            recordsList.clear()
                            // A null list from the server leaves recordsList empty, which then
                            // shows the empty state below.
                            body.data.list?.let { recordsList.addAll(it) }

                            // 刷新Adapter
                            adapter.notifyDataSetChanged()

                            // 更新分页数据
                            currentPage = body.data.page
                            pageSize = body.data.pageSize
                            // 计算总页数
                            totalPages = if (body.data.total == 0) 1 else (body.data.total + pageSize - 1) / pageSize

                            // 设置分页
                            setupPagination(currentPage, totalPages)

                            // 显示或隐藏空状态
                            if (recordsList.isEmpty()) {
                                showEmptyState()
                                paginationLayout.visibility = View.GONE
                            } else {
                                hideEmptyState()
                                paginationLayout.visibility = View.VISIBLE
                            }

                        } else {
                            // A non-200 code inside a successful HTTP answer is handled the same
                            // way as an HTTP error: the user sees a message, the empty state and
                            // no pager.
                            Log.e(TAG, "获取消费记录失败: ${body?.msg}")
                            CustomToast.showShort(this@ConsumptionRecordActivity, "获取消费记录失败")
                            showEmptyState()
                            paginationLayout.visibility = View.GONE
                        }
                    } else {
                        Log.e(TAG, "获取消费记录失败: ${response.code()}")
                        CustomToast.showShort(this@ConsumptionRecordActivity, "获取消费记录失败")
                        showEmptyState()
                        paginationLayout.visibility = View.GONE
                    }
                }

                override fun onFailure(call: Call<ConsumptionRecordResponse>, t: Throwable) {
                    if (call != recordsCall) return
                    hideLoading()
                    Log.e(TAG, "获取消费记录失败", t)
                    CustomToast.showShort(this@ConsumptionRecordActivity, "网络错误，请重试")
                    showEmptyState()
                    paginationLayout.visibility = View.GONE
                }
            })
    }

    /**
     * Reads the id from the private "app_prefs" store, where another part of the app must have
     * written "user_id" before this screen opens.
     */
    private fun getSavedUserId(): Int {
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        return prefs.getInt("user_id", 0)
    }

    private fun showEmptyState() {
        emptyStateView.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
    }

    private fun hideEmptyState() {
        emptyStateView.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
    }

    private fun showLoading() {
        // 可以在这里添加加载动画
    }

    private fun hideLoading() {
    }
}
