/*
 * Shows one page at a time of a user's activation-code records, built by fetching two record types
 * from the server and merging them on the device. On creation the views are wired up and the first
 * page is loaded. Every page change from previous, next or a number button saves the outer scroll
 * offset, changes currentPage and reloads. Each reload sends two asynchronous requests, and a
 * shared counter runs the merge only after both callbacks report. The merge sorts the records by
 * createTime, newest first, cuts out the current page and calls updatePagination to rebuild the
 * number buttons.
 */
package com.ld.sqysj

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ld.sqysj.network.RetrofitManager
import com.ld.sqysj.network.model.ConsumptionRecord
import com.ld.sqysj.network.model.ConsumptionRecordRequest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 激活码记录界面
 */
class ActivationRecordsActivity : AppCompatActivity() {
    
    /**
     * Outer scroll container: its scrollY is saved before each page change and reapplied after the
     * new page is shown.
     */
    private lateinit var mainScrollView: android.widget.ScrollView
    private lateinit var tvRecordCount: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvEmptyState: TextView
    /**
     * Built once over recordsList, which is afterwards only cleared and refilled, followed by
     * notifyDataSetChanged.
     */
    private lateinit var adapter: ActivationRecordAdapter

    
    /**
     * Hidden by showEmptyState and shown again only when a loaded page has rows.
     */
    private lateinit var paginationLayout: LinearLayout
    private lateinit var btnPrevPage: TextView
    private lateinit var btnNextPage: TextView
    /**
     * Holds the generated page buttons; updatePagination empties and refills it on every load.
     */
    private lateinit var pageNumbersLayout: LinearLayout
    // 数据管理
    private val recordsList = mutableListOf<ConsumptionRecord>()
    /**
     * One-based page index; the merge turns it into the slice start (currentPage - 1) * pageSize.
     */
    private var currentPage = 1
    /**
     * updatePagination writes this back with the value it was called with, so it stays 10 in the
     * shown code.
     */
    private var pageSize = 10
    
    // 总页数和总记录数
    private var totalPages = 0
    private var totalItems = 0
    
    // 保存当前滚动位置
    private var savedScrollPosition = 0
    

    
    companion object {
        private const val TAG = "ActivationRecordsActivity"
        /**
         * Width of the page-number window; integer half is 2, used to centre the current page.
         */
        private const val MAX_VISIBLE_PAGES = 5 // 最多显示的页码数量
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fixed to portrait so the activity is not recreated by rotation, which would reset the
        // page and scroll state.
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The layout and every view below are looked up by resource name at runtime, so a renamed
        // resource makes getIdentifier return 0 and the lookup fails.
        setContentView(resources.getIdentifier("activity_activation_records", "layout", packageName))
        initViews()
        // First load runs with currentPage = 1 and totalPages still 0.
        loadActivationRecords()
    }
    

    


    
    private fun initViews() {
        // 返回按钮
        findViewById<android.widget.ImageView>(resources.getIdentifier("iv_back", "id", packageName)).setOnClickListener {
            // Back closes the screen without waiting for any pending request.
            finish()
        }
        

        
        // 初始化主滚动视图
        mainScrollView = findViewById(resources.getIdentifier("main_scroll_view", "id", packageName))
        
        // 初始化RecyclerView
        tvRecordCount = findViewById(resources.getIdentifier("tv_record_count", "id", packageName))
        progressBar = findViewById(resources.getIdentifier("progress_bar", "id", packageName))
        
        tvEmptyState = findViewById(resources.getIdentifier("tv_empty_state", "id", packageName))
        recyclerView = findViewById(resources.getIdentifier("rv_activation_records", "id", packageName))
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = ActivationRecordAdapter(this, recordsList)
        recyclerView.adapter = adapter
        
        // 设置RecyclerView为嵌套滚动，有滚动条
        recyclerView.isNestedScrollingEnabled = true
        
        // 设置触摸监听器，解决滚动冲突
        recyclerView.setOnTouchListener { v, event ->
            v.parent.requestDisallowInterceptTouchEvent(true)
            // Returning false leaves the event to RecyclerView's own handling, while the call
            // above stops the parent from taking the gesture, so the list scrolls inside the outer
            // scroll view.
            false
        }
        

        
        // 分页控件
        paginationLayout = findViewById(resources.getIdentifier("pagination_layout", "id", packageName))
        btnPrevPage = findViewById(resources.getIdentifier("btn_prev_page", "id", packageName))
        btnNextPage = findViewById(resources.getIdentifier("btn_next_page", "id", packageName))
        pageNumbersLayout = findViewById(resources.getIdentifier("page_numbers_layout", "id", packageName))
        
        // 设置分页按钮点击事件
        btnPrevPage.setOnClickListener {
            // Keeps the page from going below 1.
            if (currentPage > 1) {
                // 保存当前滚动位置
                savedScrollPosition = mainScrollView.scrollY
                currentPage--
                loadActivationRecords()
            }
        }
        
        btnNextPage.setOnClickListener {
            // totalPages is 0 until the first merge finishes, so next does nothing before then.
            if (currentPage < totalPages) {
                // 保存当前滚动位置
                savedScrollPosition = mainScrollView.scrollY
                currentPage++
                loadActivationRecords()
            }
        }
    }
    
    /**
     * Switches to the loading state; the pagination bar is left as it was until the merge updates
     * or hides it.
     */
    private fun loadActivationRecords() {
        // Falls back to 0 when no user id has been saved.
        val userId = getSavedUserId()
        
        // 显示加载状态
        progressBar.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
        tvEmptyState.visibility = View.GONE
        
        // 分别获取激活码新增和续费记录，然后合并
        loadActivationRecordsWithTypes(userId)
    }
    
    /**
     * All merge state lives in local vars captured by both callbacks and the lambda, so each call
     * has its own set and results from an earlier call never mix with a later one.
     */
    private fun loadActivationRecordsWithTypes(userId: Int) {
        // 分别获取激活码新增记录和续费记录
        var activateCodeRecords: List<ConsumptionRecord>? = null
        var renewCodeRecords: List<ConsumptionRecord>? = null
        var activateCodeTotal = 0
        var renewCodeTotal = 0
        // Each callback path, whether success, error code or failure, calls onRequestComplete
        // exactly once, so this reaches 2 once per load.
        var completedRequests = 0
        
        // Runs the merge only on the second completion; a request that failed contributes an empty
        // list and a total of 0.
        val onRequestComplete = {
            completedRequests++
            if (completedRequests == 2) {
                // 两个请求都完成后，合并数据
                val allRecords = mutableListOf<ConsumptionRecord>()
                
                // 添加激活码新增记录
                activateCodeRecords?.let { allRecords.addAll(it) }
                
                // 添加激活码续费记录
                renewCodeRecords?.let { allRecords.addAll(it) }
                
                // 按时间倒序排序
                allRecords.sortByDescending { it.createTime }
                
                Log.d(TAG, "合并记录完成: 总共${allRecords.size}条记录 (新增:${activateCodeRecords?.size ?: 0}, 续费:${renewCodeRecords?.size ?: 0})")
                
                // Uses the server totals, not the merged list size; for example, 12 new plus 3
                // renewals gives 15, which means two pages of 10.
                val totalCount = activateCodeTotal + renewCodeTotal
                
                // 分页处理合并后的数据
                val startIndex = (currentPage - 1) * pageSize
                
                // 当前页的结束位置（不超过记录总数）
                val endIndex = minOf(startIndex + pageSize, allRecords.size)
                // Example: page 2 with 15 merged records gives start 10 and end min(20, 15) = 15,
                // which is 5 rows; a start at or past the list size yields an empty page and the
                // empty state.
                val paginatedRecords = if (startIndex < allRecords.size) {
                    allRecords.subList(startIndex, endIndex)
                } else {
                    emptyList<ConsumptionRecord>()
                }
                
                // Refilled in place so the adapter keeps working on the same list object it was
                // given.
                recordsList.clear()
                recordsList.addAll(paginatedRecords)
                
                // Rebuilds the buttons with the already-changed currentPage before the list is
                // redrawn.
                updatePagination(currentPage, pageSize, totalCount)
                adapter.notifyDataSetChanged()
                // The count shown is the server total, so it can differ from the number of rows on
                // this page.
                tvRecordCount.text = "共${totalCount}条记录"
                progressBar.visibility = View.GONE
                
                // Only a non-empty page shows the list and pagination; otherwise the count text
                // stays but the list area shows the empty message.
                if (recordsList.isNotEmpty()) {
                    recyclerView.visibility = View.VISIBLE
                    tvEmptyState.visibility = View.GONE
                    paginationLayout.visibility = View.VISIBLE
                    
                    // 恢复滚动位置
                    restoreScrollPosition()
                    
                    // 强制刷新RecyclerView，确保滚动条显示
                    recyclerView.post {
                        // Posted so the invalidate and relayout happen after the current layout
                        // pass has placed the new rows.
                        recyclerView.invalidate()
                        recyclerView.requestLayout()
                    }
                } else {
                    // 显示暂无记录
                    showEmptyState()
                }
            }
        }
        
        // 获取激活码新增记录 (activateCode)
        val activateCodeRequest = ConsumptionRecordRequest(
            userId = userId,
            page = 1, // 先获取第一页来确定总数
            size = 1000, // 获取大量数据用于合并
            recordType = "activateCode"
        )
        
        // Both requests ask for page 1 with size 1000 so that paging can be done locally over the
        // merged list.
        RetrofitManager.apiService.getUserConsumptionRecords(activateCodeRequest)
            .enqueue(object : Callback<com.ld.sqysj.network.model.ConsumptionRecordResponse> {
                override fun onResponse(
                    call: Call<com.ld.sqysj.network.model.ConsumptionRecordResponse>,
                    response: Response<com.ld.sqysj.network.model.ConsumptionRecordResponse>
                ) {
                    if (response.isSuccessful) {
                        val apiResponse = response.body()
                        // A body code of 200 is required besides HTTP success; the null check on
                        // apiResponse also makes data safe to read below.
                        if (apiResponse?.code == 200) {
                            // A null list from the server is treated as no records.
                            activateCodeRecords = apiResponse.data.list ?: emptyList()
                            activateCodeTotal = apiResponse.data.total
                            Log.d(TAG, "获取到激活码新增记录: ${activateCodeRecords?.size}条")
                        } else {
                            // Error paths leave activateCodeTotal at 0, so the shown total covers
                            // only the request that succeeded.
                            activateCodeRecords = emptyList()
                            Log.e(TAG, "获取激活码新增记录失败: ${apiResponse?.msg}")
                        }
                    } else {
                        activateCodeRecords = emptyList()
                        Log.e(TAG, "获取激活码新增记录失败: ${response.code()}")
                    }
                    // Called after every branch so the counter still advances when this request
                    // fails.
                    onRequestComplete()
                }
                
                override fun onFailure(call: Call<com.ld.sqysj.network.model.ConsumptionRecordResponse>, t: Throwable) {
                    activateCodeRecords = emptyList()
                    Log.e(TAG, "获取激活码新增记录失败", t)
                    onRequestComplete()
                }
            })
        
        // 获取激活码续费记录 (activateRenewPay)
        val renewCodeRequest = ConsumptionRecordRequest(
            userId = userId,
            page = 1, // 先获取第一页来确定总数
            size = 1000, // 获取大量数据用于合并
            recordType = "activateRenewPay"
        )
        
        // Same pattern for renewals, writing the renew variables that the merge reads.
        RetrofitManager.apiService.getUserConsumptionRecords(renewCodeRequest)
            .enqueue(object : Callback<com.ld.sqysj.network.model.ConsumptionRecordResponse> {
                override fun onResponse(
                    call: Call<com.ld.sqysj.network.model.ConsumptionRecordResponse>,
                    response: Response<com.ld.sqysj.network.model.ConsumptionRecordResponse>
                ) {
                    if (response.isSuccessful) {
                        val apiResponse = response.body()
                        if (apiResponse?.code == 200) {
                            renewCodeRecords = apiResponse.data.list ?: emptyList()
                            renewCodeTotal = apiResponse.data.total
                            Log.d(TAG, "获取到激活码续费记录: ${renewCodeRecords?.size}条")
                        } else {
                            renewCodeRecords = emptyList()
                            Log.e(TAG, "获取激活码续费记录失败: ${apiResponse?.msg}")
                        }
                    } else {
                        renewCodeRecords = emptyList()
                        Log.e(TAG, "获取激活码续费记录失败: ${response.code()}")
                    }
                    onRequestComplete()
                }
                
                override fun onFailure(call: Call<com.ld.sqysj.network.model.ConsumptionRecordResponse>, t: Throwable) {
                    renewCodeRecords = emptyList()
                    Log.e(TAG, "获取激活码续费记录失败", t)
                    onRequestComplete()
                }
            })
    }
    
    /**
     * Recomputes the page count, the state of the arrow buttons and the row of number buttons from
     * the given page and total.
     */
    private fun updatePagination(page: Int, pageSize: Int, total: Int) {
        currentPage = page
        this.pageSize = pageSize
        this.totalItems = total
        
        // Ceiling division: 23 records at 10 per page gives (23 + 9) / 10 = 3; a total of 0 still
        // counts as 1 page, so a single button "1" is built.
        totalPages = if (total == 0) 1 else (total + pageSize - 1) / pageSize
        
        // 更新上一页/下一页按钮状态
        btnPrevPage.isEnabled = currentPage > 1
        btnNextPage.isEnabled = currentPage < totalPages
        // Disabled arrows are also dimmed to half opacity.
        btnPrevPage.alpha = if (currentPage > 1) 1.0f else 0.5f
        btnNextPage.alpha = if (currentPage < totalPages) 1.0f else 0.5f
        
        // 清空页码数字区域
        pageNumbersLayout.removeAllViews()
        
        // 计算需要显示的页码范围
        val (startPage, endPage) = calculateVisiblePageRange(currentPage, totalPages)
        
        // 只显示计算出的页码范围
        for (pageNum in startPage..endPage) {
            // Each button captures its own pageNum for its click handler.
            val pageButton = createPageButton(pageNum)
            pageNumbersLayout.addView(pageButton)
        }
    }
    
    /**
     * 计算需要显示的页码范围
     */
    private fun calculateVisiblePageRange(currentPage: Int, totalPages: Int): Pair<Int, Int> {
        // 如果总页数不超过最大显示数量，显示所有页码
        if (totalPages <= MAX_VISIBLE_PAGES) {
            // With 5 or fewer pages every number is shown, for example 1..3.
            return Pair(1, totalPages)
        }
        
        // 计算起始页码
        val halfMax = MAX_VISIBLE_PAGES / 2
        // Centres the window on the current page: with 8 pages and page 4 this gives 2..6.
        var startPage = maxOf(1, currentPage - halfMax)
        var endPage = minOf(totalPages, currentPage + halfMax)
        
        // 调整起始和结束页码，确保总是显示MAX_VISIBLE_PAGES个页码
        if (endPage - startPage + 1 < MAX_VISIBLE_PAGES) {
            // Near an edge the window is widened to 5: on page 1 of 8, 1..3 becomes 1..5; on page
            // 8, 6..8 becomes 4..8.
            if (startPage == 1) {
                endPage = minOf(totalPages, startPage + MAX_VISIBLE_PAGES - 1)
            } else if (endPage == totalPages) {
                startPage = maxOf(1, endPage - MAX_VISIBLE_PAGES + 1)
            }
        }
        
        return Pair(startPage, endPage)
    }
    

    
    private fun createPageButton(pageNum: Int): TextView {
        val pageButton = TextView(this)
        
        // 设置布局参数
        val layoutParams = LinearLayout.LayoutParams(
            80, // 80px 固定宽度
            LinearLayout.LayoutParams.MATCH_PARENT // 填满高度
        )
        // 设置左边框样式
        if (pageNum > 0) {
            // Page numbers start at 1, so every button gets a -1 start margin and overlaps its
            // neighbour by one pixel.
            layoutParams.marginStart = -1
        }
        pageButton.layoutParams = layoutParams
        
        // 设置文本和样式
        pageButton.text = pageNum.toString()
        // Plain TextView sizes are in sp, while the 80 width above is in raw pixels.
        pageButton.textSize = 18f // 18sp 字体大小
        pageButton.gravity = android.view.Gravity.CENTER
        pageButton.setPadding(0, 0, 0, 0)
        
        // 设置当前页和普通页的样式
        if (pageNum == currentPage) {
            // 当前页样式
            pageButton.setTextColor(android.graphics.Color.WHITE)
            // The current page is drawn as white on blue; the other pages use blue text on grey.
            pageButton.setBackgroundColor(android.graphics.Color.parseColor("#007BFF"))
        } else {
            // 普通页样式
            pageButton.setTextColor(android.graphics.Color.parseColor("#007BFF"))
            pageButton.setBackgroundColor(android.graphics.Color.parseColor("#F2F2F2"))
        }
        
        // 设置点击事件
        pageButton.setOnClickListener {
            // Tapping the page already shown does nothing and causes no reload.
            if (pageNum != currentPage) {
                // 保存当前滚动位置
                savedScrollPosition = mainScrollView.scrollY
                currentPage = pageNum
                loadActivationRecords()
            }
        }
        
        return pageButton
    }
    
    /**
     * Also hides the pagination bar, so there is no page button to tap from this state.
     */
    private fun showEmptyState() {
        recyclerView.visibility = View.GONE
        tvEmptyState.visibility = View.VISIBLE
        paginationLayout.visibility = View.GONE
    }
    
    private fun getSavedUserId(): Int {
        val sharedPref = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // Same preferences file and key as the saved user id; 0 is returned when it is missing.
        return sharedPref.getInt("user_id", 0)
    }
    

    

    
    /**
     * 恢复滚动位置
     */
    private fun restoreScrollPosition() {
        // Posted so the scroll is applied after the new rows are laid out; scrollTo keeps the
        // value within the content height.
        mainScrollView.post {
            mainScrollView.scrollTo(0, savedScrollPosition)
        }
    }
    

}
