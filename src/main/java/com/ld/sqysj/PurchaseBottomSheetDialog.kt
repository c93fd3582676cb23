/*
 * Shows a bottom sheet where the user picks how many units of one package plan to buy, sees the
 * tiered unit price and total, and starts a WeChat payment. The sheet gets the package and the
 * plan as JSON strings in its arguments. On view creation it parses the plan's price map into
 * sorted PriceRange rows. Every change to the quantity goes through calculatePrice and then
 * refreshes the labels and the highlighted row. The pay button checks the agreement and the stored
 * user id, then submits an order through Retrofit. A 200 reply is turned into a WeChat PayReq and
 * sent to the WeChat app, and every failure path ends in resetPaymentStatus so the button works
 * again.
 */
package com.ld.sqysj

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.ld.sqysj.network.RetrofitManager
import com.ld.sqysj.network.model.BaseResponse
import com.ld.sqysj.network.model.OrderSubmitRequest
import com.ld.sqysj.network.model.PackageItem
import com.ld.sqysj.network.model.SystemPackage
import com.ld.sqysj.utils.CustomToast
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.io.EOFException
import java.security.MessageDigest

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Keeps a public no-argument constructor because the fragment framework re-creates the sheet
 * through it. All later state comes from the arguments bundle, the lateinit view fields and the
 * quantity and price fields below.
 */
class PurchaseBottomSheetDialog() : BottomSheetDialogFragment() {

    // The package and plan go in the arguments, from which the framework re-creates the sheet
    // after a rotation or a restore.
    constructor(systemPackage: SystemPackage, packageItem: PackageItem) : this() {
        // Both objects are stored as Gson JSON strings, so SystemPackage and PackageItem need no
        // Parcelable support. The lazy properties below turn them back into objects.
        arguments = Bundle().apply {
            putString("system_package", Gson().toJson(systemPackage))
            putString("package_item", Gson().toJson(packageItem))
        }
    }

    /**
     * Decoded on first access, which is in initData, and cached after that. requireArguments
     * throws if the sheet was built through the empty constructor without arguments. Gson.fromJson
     * builds a new instance, so edits made later to the caller's object do not show up here.
     */
    private val systemPackage by lazy {
        Gson().fromJson(requireArguments().getString("system_package"), SystemPackage::class.java)
    }
    private val packageItem by lazy {
        Gson().fromJson(requireArguments().getString("package_item"), PackageItem::class.java)
    }

    /**
     * PAYMENT_WECHAT and PAYMENT_ALIPAY are the only values paymentMethod takes. TAG prefixes
     * every Log call in this class.
     */
    companion object {
        private const val TAG = "PurchaseBottomSheet"
        const val PAYMENT_WECHAT = 1
        const val PAYMENT_ALIPAY = 2
    }

    // 价格区间
    inner class PriceRange(
        val min: Int,
        val max: Int,
        val price: Double,
        val rangeText: String,
        val isRangeView: Boolean,
        val originalRangeStr: String = "",  // 原始范围字符串，用于特殊处理
        var view: View? = null
    )

    /**
     * All views are assigned in initViews during onViewCreated. Code that can run earlier, such as
     * onStart and resetPaymentStatus, checks ::btnPayNow.isInitialized before using them.
     */
    private lateinit var tvVipTitle: TextView
    private lateinit var tvAndroidVersion: TextView
    private lateinit var etQuantity: EditText
    private lateinit var btnMinus: ImageButton
    private lateinit var btnPlus: ImageButton
    private lateinit var priceRangeContainer: LinearLayout
    private lateinit var rbWechatPay: RadioButton
    private lateinit var rbAlipay: RadioButton
    private lateinit var cbAgreement: CheckBox
    private lateinit var tvAgreementLink: TextView
    private lateinit var tvTotalQuantity: TextView
    private lateinit var tvTotalPrice: TextView
    private lateinit var btnPayNow: Button

    /**
     * The minus button, the text watcher's clamp and the NumberFormatException reset all keep
     * quantity at 1 or above. Every handler that changes it calls calculatePrice before it reads
     * totalPrice.
     */
    private var quantity = 1
    private var paymentMethod = PAYMENT_WECHAT
    /**
     * unitPrice and totalPrice are written only by calculatePrice. They hold the price for the
     * quantity at the time of the last call. submitOrder reads unitPrice again to build the amount
     * it sends.
     */
    private var unitPrice = 0.0 // 实际单价
    private var totalPrice = 0.0
    /**
     * Set when the pay button starts work. Cleared by resetPaymentStatus on every early exit,
     * every server or network failure, and each time the sheet starts.
     */
    private var isProcessingPayment = false  // 防重复支付标记
    /**
     * Set only after wxApi.sendReq returns true. onResume reads and clears it.
     */
    private var hasJumpedToWechat = false  // 是否已跳转到微信

    // 控制支付宝功能的启用状态，设置为true即可重新启用支付宝
    private val ENABLE_ALIPAY = true

    /**
     * Filled by parsePriceRanges and sorted by min. initData attaches one inflated row view to
     * each entry. calculatePrice and updatePriceRangeSelection both scan the list in this order.
     */
    private val priceRanges = mutableListOf<PriceRange>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the dialog fragment adds the returned view to its own
        // container.
        return inflater.inflate(R.layout.bottom_sheet_purchase, container, false)
    }

    override fun onStart() {
        // onStart runs after onViewCreated, so the button exists here. Resetting on each start
        // re-enables a button that was left on "处理中..." before the sheet was hidden.
        super.onStart()
        // 每次显示时重置支付状态
        if (::btnPayNow.isInitialized) {
            resetPaymentStatus()
        }
    }
    
    override fun onResume() {
        super.onResume()
        // 当从微信返回时，确保支付状态被重置
        if (hasJumpedToWechat && ::btnPayNow.isInitialized) {
            // A successful sendReq leaves the button disabled, so coming back to this fragment
            // must run resetPaymentStatus to make it clickable again.
            Log.d(TAG, "从微信返回,重置支付状态")
            hasJumpedToWechat = false
            resetPaymentStatus()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 设置自定义背景
        (view.parent as? View)?.setBackgroundResource(R.drawable.bottom_sheet_background)

        // 设置BottomSheetBehavior
        dialog?.setOnShowListener { dialog ->
            val bottomSheetDialog = dialog as BottomSheetDialog
            // This runs when the dialog is shown, which happens after view creation. It looks up
            // the Material container view so the sheet opens fully expanded and cannot be dragged
            // down or hidden by swiping.
            val bottomSheet =
                bottomSheetDialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)

            bottomSheet?.let {
                val behavior = BottomSheetBehavior.from(it)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.skipCollapsed = true
                behavior.isDraggable = false  // 完全禁止拖动
                behavior.isFitToContents = true
                behavior.isHideable = false
            }
        }

        // The order matters. initViews fills the lateinit fields that initData uses, and initData
        // builds priceRanges before any price is calculated. setupListeners comes before the
        // setText below, so the text watcher is already attached when that setText runs.
        initViews(view)
        initData()
        setupListeners()

        // 刷新初始显示
        calculatePrice() // 先计算价格
        // Because the watcher is attached, this setText also runs afterTextChanged, which parses
        // "1" and recomputes the same price and labels.
        etQuantity.setText(quantity.toString())
        tvTotalQuantity.text = "共计${quantity}台,"
        tvTotalPrice.text = "实付: ¥${String.format("%.2f", totalPrice)}"

        // The first highlight waits until now because initData only sets each range's view after
        // the rows are inflated.
        updatePriceRangeSelection()
        btnMinus.isEnabled = quantity > 1
    }

    private fun initViews(view: View) {
        // The close button only dismisses the sheet. It does not touch the payment state.
        view.findViewById<View>(R.id.btn_close).setOnClickListener {
            dismiss()
        }

        tvVipTitle = view.findViewById(R.id.tv_vip_title)
        tvAndroidVersion = view.findViewById(R.id.tv_android_version)
        etQuantity = view.findViewById(R.id.et_quantity)
        btnMinus = view.findViewById(R.id.btn_minus)
        btnPlus = view.findViewById(R.id.btn_plus)
        priceRangeContainer = view.findViewById(R.id.price_range_container)
        rbWechatPay = view.findViewById(R.id.rb_wechat_pay)
        rbAlipay = view.findViewById(R.id.rb_alipay)

        // 配置支付宝按钮状态
        if (!ENABLE_ALIPAY) {
            rbAlipay.isEnabled = false
            rbAlipay.alpha = 0.5f
            rbAlipay.isChecked = false
        }

        cbAgreement = view.findViewById(R.id.cb_agreement)
        tvAgreementLink = view.findViewById(R.id.tv_agreement_link)
        tvTotalQuantity = view.findViewById(R.id.tv_total_quantity)
        tvTotalPrice = view.findViewById(R.id.tv_total_price)
        btnPayNow = view.findViewById(R.id.btn_pay_now)
    }

    /**
     * Fills the title and version labels, parses the price map, and inflates one row per
     * PriceRange in sorted order. Each row gets a click handler, and each PriceRange keeps a
     * reference to its row so the highlight can be changed later.
     */
    private fun initData() {
        // 设置标题
        tvVipTitle.text = "${systemPackage.vip_level}${packageItem.day}天"
        tvAndroidVersion.text = "安卓${systemPackage.system_version_name}"

        // 解析价格范围
        parsePriceRanges()

        // 动态生成价格范围UI
        priceRangeContainer.removeAllViews()
        // Each row is inflated with attachToRoot false and added by hand, so its position follows
        // the sorted priceRanges list.
        priceRanges.forEach { range ->
            val rangeLayout = layoutInflater.inflate(
                R.layout.item_price_range,
                priceRangeContainer,
                false
            )

            // 应用相同的范围格式化逻辑
            val rangeText = rangeLayout.findViewById<TextView>(R.id.tv_range_low)
            // The label is rebuilt from the raw key, not taken from parsePriceRanges' rangeText.
            // For example, "30" becomes "≥ 30台", "10~30" becomes "10 ≤ 台 < 30", and any other key
            // falls back to rangeText.
            val formattedRangeText = when {
                // 如果是单一数字（如"30"），添加"≥"符号
                range.originalRangeStr.toIntOrNull() != null -> "≥ ${range.originalRangeStr}台"
                // 如果包含范围分隔符（波浪线）
                range.originalRangeStr.contains("~") || range.originalRangeStr.contains("～") -> {
                    // 处理不同类型的波浪线
                    val parts = if (range.originalRangeStr.contains("~")) {
                        // The ASCII tilde wins when a key contains both kinds of tilde. This is
                        // the same precedence parsePriceRanges uses, so the label and the parsed
                        // min and max come from the same split.
                        range.originalRangeStr.split("~")
                    } else {
                        range.originalRangeStr.split("～")
                    }
                    // A key with more than one separator, such as "1~5~9", splits into three parts
                    // and is shown as the raw key.
                    if (parts.size == 2) {
                        // 转换成"数字 ≤ 台 < 数字"的格式
                        val minVal = parts[0].toIntOrNull() ?: 1
                        // A blank or non-numeric side falls back the same way the parser does: 1
                        // on the left and Int.MAX_VALUE on the right. So "5~" is shown with
                        // Int.MAX_VALUE as its upper bound.
                        val maxVal = parts[1].toIntOrNull() ?: Int.MAX_VALUE
                        "${minVal} ≤ 台 < ${maxVal}"
                    } else {
                        range.originalRangeStr
                    }
                }
                // 其他情况保持原样
                else -> {
                    range.rangeText  // 使用现有的rangeText
                }
            }
            // Turns the ASCII "<" into the full-width "＜". Only the displayed text changes.
            rangeText.text = formattedRangeText.replace("<", "＜")

            // 设置单个价格
            rangeLayout.findViewById<TextView>(R.id.tv_price_low).text =
                "¥${String.format("%.2f", range.price)}/台"

            // Tapping a row jumps to that tier's smallest quantity and then runs the same refresh
            // as the plus and minus buttons. For example, tapping "10~30" sets quantity to 10.
            rangeLayout.setOnClickListener {
                quantity = range.min
                // 如果是"30"的情况，直接设置quantity为30
                if (range.min >= 30 && range.originalRangeStr == "30") {
                    quantity = 30
                }
                calculatePrice()
                // This setText also runs the text watcher, which parses the value again and
                // recomputes the same price.
                etQuantity.setText(quantity.toString())
                tvTotalQuantity.text = "共计${quantity}台,"
                tvTotalPrice.text = "实付: ¥${String.format("%.2f", totalPrice)}"
                updatePriceRangeSelection()
                btnMinus.isEnabled = quantity > 1
            }

            // The row is added first and then stored on the range. The highlight is not applied
            // here; onViewCreated calls updatePriceRangeSelection after initData returns.
            priceRangeContainer.addView(rangeLayout)
            range.view = rangeLayout
        }

        // 初始化价格
        calculatePrice()
        // onViewCreated repeats this label and price refresh right after initData returns, so both
        // paths show the same values.
        tvTotalQuantity.text = "共计${quantity}台,"
        tvTotalPrice.text = "实付: ¥${String.format("%.2f", totalPrice)}"
        btnMinus.isEnabled = quantity > 1
    }

    /**
     * Turns each key of packageItem.price into a PriceRange. "a~b" (ASCII or full-width tilde)
     * gives min a and max b. A plain number n gives min n with no upper bound. Any other key gives
     * a range from 1 with no upper bound, which matches every quantity.
     */
    private fun parsePriceRanges() {
        priceRanges.clear()

        // 解析价格区间，格式如 "1~9"
        packageItem.price.entries.forEach { (range, price) ->
            val parts = when {
                // The when only picks a separator. Keys without either tilde are handled entirely
                // in the else branch and never reach the parts.size check.
                range.contains("~") -> range.split("~")
                range.contains("～") -> range.split("～")
                else -> {
                    // 如果是单个数字（如"30"），格式化价格区间文字
                    if (range.toIntOrNull() != null) {
                        // A single number means "this many or more", so max is Int.MAX_VALUE. Both
                        // calculatePrice and updatePriceRangeSelection treat Int.MAX_VALUE as
                        // having no upper limit.
                        val number = range.toInt()
                        priceRanges.add(
                            PriceRange(
                                min = number,
                                max = Int.MAX_VALUE,  // 无上限
                                price = price,
                                rangeText = "≥${number}台",
                                isRangeView = false,
                                originalRangeStr = range
                            )
                        )
                    } else {
                        // 其他情况保持原样
                        priceRanges.add(
                            PriceRange(
                                min = 1,
                                max = Int.MAX_VALUE,
                                price = price,
                                rangeText = range,
                                isRangeView = false,
                                originalRangeStr = range
                            )
                        )
                    }
                    // Leaves this map entry only; the forEach continues with the next key.
                    return@forEach
                }
            }

            // Bounds are half-open: "1~10" has min 1 and max 10. The matching code uses quantity <
            // max, so a quantity of 10 belongs to the next tier.
            if (parts.size == 2) {
                val min = parts[0].toIntOrNull() ?: 1
                // An unparsable or empty right side, as in "20~", becomes Int.MAX_VALUE. The range
                // is then treated as open-ended and labelled "≥20台".
                val max = parts[1].toIntOrNull() ?: Int.MAX_VALUE

                // 生成正确的范围文本
                val rangeText = if (max < Int.MAX_VALUE) {
                    "${min}~${max}台"  // 正常的数字范围
                } else {
                    "≥${min}台"       // 无上限的情况
                }

                priceRanges.add(
                    PriceRange(
                        min = min,
                        max = max,
                        price = price,
                        rangeText = rangeText,
                        isRangeView = true,
                        originalRangeStr = range
                    )
                )
            } else {
                // 分隔后不是两段的情况
                priceRanges.add(
                    PriceRange(
                        min = 1,
                        max = Int.MAX_VALUE,
                        price = price,
                        rangeText = range + "台",
                        isRangeView = false,
                        originalRangeStr = range
                    )
                )
            }
        }

        // 按最小值排序
        if (priceRanges.size > 1) {
            // Map iteration order is not relied on; sorting by min fixes the row order and the
            // order in which find checks the ranges. sortBy is stable, so ranges with the same min
            // keep their map order and the first one wins in calculatePrice.
            priceRanges.sortBy { it.min }
        }
    }

    private fun setupListeners() {
        // 减少数量
        btnMinus.setOnClickListener {
            // The guard keeps quantity from going below 1 even if a click arrives while the button
            // is still enabled.
            if (quantity > 1) {
                quantity--
                calculatePrice()
                // setText runs afterTextChanged as well, which recomputes the same price. The
                // explicit refresh here and in the plus handler repeats that work.
                etQuantity.setText(quantity.toString())
                tvTotalQuantity.text = "共计${quantity}台,"
                tvTotalPrice.text = "实付: ¥${String.format("%.2f", totalPrice)}"
                updatePriceRangeSelection()
                btnMinus.isEnabled = quantity > 1
            }
        }

        // 增加数量
        btnPlus.setOnClickListener {
            // There is no upper limit. A quantity above every tier's max gets the open-ended tier,
            // or the last range when no tier matches.
            quantity++
            calculatePrice()
            etQuantity.setText(quantity.toString())
            tvTotalQuantity.text = "共计${quantity}台,"
            tvTotalPrice.text = "实付: ¥${String.format("%.2f", totalPrice)}"
            updatePriceRangeSelection()
            btnMinus.isEnabled = quantity > 1
        }

        // 直接编辑数量
        etQuantity.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Empty input is ignored, so while the field is being cleared the previous quantity
            // and total stay on screen.
            override fun afterTextChanged(s: Editable?) {
                val input = s.toString()
                if (input.isNotEmpty()) {
                    try {
                        quantity = input.toInt()
                        // Zero or a negative number is clamped to 1 without rewriting the field.
                        // The labels show 1 while the field still shows what was typed.
                        if (quantity < 1) quantity = 1
                        calculatePrice()
                        tvTotalQuantity.text = "共计${quantity}台,"
                        tvTotalPrice.text = "实付: ¥${String.format("%.2f", totalPrice)}"
                        updatePriceRangeSelection()
                        btnMinus.isEnabled = quantity > 1
                    } catch (e: NumberFormatException) {
                        quantity = 1
                        calculatePrice()
                        // Setting "1" runs this watcher again. The nested call parses 1
                        // successfully, so the reset does not loop.
                        etQuantity.setText("1")
                        tvTotalQuantity.text = "共计${quantity}台,"
                        tvTotalPrice.text = "实付: ¥${String.format("%.2f", totalPrice)}"
                        updatePriceRangeSelection()
                        btnMinus.isEnabled = false
                    }
                }
            }
        })

        // 支付方式选择
        rbWechatPay.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Clearing the other button by hand keeps exactly one payment method checked and
                // paymentMethod in step with it.
                paymentMethod = PAYMENT_WECHAT
                rbAlipay.isChecked = false
            }
        }

        rbAlipay.setOnCheckedChangeListener { _, isChecked ->
            // 如果支付宝功能被禁用，不允许选择
            if (!ENABLE_ALIPAY) {
                return@setOnCheckedChangeListener
            }
            if (isChecked) {
                // Choosing Alipay only records the method. The pay handler rejects it with a toast
                // before any order is built.
                paymentMethod = PAYMENT_ALIPAY
                rbWechatPay.isChecked = false
            }
        }

        // 会员协议链接
        tvAgreementLink.setOnClickListener {
            // Opens the agreement page; it does not check the agreement box.
            openMemberAgreement()
        }

        // 立即支付
        btnPayNow.setOnClickListener {
            // 检查按钮是否可用，防止重复点击
            if (!btnPayNow.isEnabled || isProcessingPayment) {
                // isProcessingPayment blocks a second tap that arrives before the disabled state
                // takes effect.
                return@setOnClickListener
            }

            // 设置处理中状态
            isProcessingPayment = true
            // The button is locked before any check runs. Each return below must therefore call
            // resetPaymentStatus, or the button stays disabled.
            btnPayNow.isEnabled = false
            btnPayNow.text = "处理中..."

            // The Alipay path stops here, before the agreement and login checks.
            if (paymentMethod == PAYMENT_ALIPAY) {
                // 支付宝功能暂未开放
                context?.let {
                    CustomToast.showShort(it, "暂无支付宝功能")
                }
                resetPaymentStatus()
                return@setOnClickListener
            }

            // 检查协议
            if (!cbAgreement.isChecked) {
                // The checks run in a fixed order: payment method, then agreement, then login. The
                // user sees only the first one that fails.
                resetPaymentStatus()
                context?.let { ctx ->
                    CustomToast.showShort(ctx, "请先阅读并同意服务协议")
                }
                return@setOnClickListener
            }

            // 获取用户ID
            val userId = getUserId()
            // getUserId returns 0 when no id has been stored, so a missing login and a stored id
            // that is not positive are treated the same.
            if (userId <= 0) {
                resetPaymentStatus()
                context?.let { ctx ->
                    CustomToast.showShort(ctx, "用户未登录，请先登录")
                }
                return@setOnClickListener
            }

            // 根据选择的方式生成支付参数
            // 优先使用system_package中的VIP ID
            val vipId = if (systemPackage.vip_id > 0) {
                systemPackage.vip_id
            } else {
                // This fallback is used only when systemPackage.vip_id is 0 or negative. For
                // example, "GVIP" becomes 2 and an unknown name becomes 1.
                getVipLevelFromName(systemPackage.vip_level) // 如果没有则根据名称映射
            }
            val payType = if (paymentMethod == PAYMENT_WECHAT) {
                "wechat"
            } else {
                "zhifubao"
            }

            // 构建OrderSubmitRequest
            val orderRequest = OrderSubmitRequest(
                package_id = systemPackage.id,
                actually_package_id = packageItem.actually_package_id,
                user_id = userId,
                total_price = totalPrice,
                tag_sides = 4,
                buy_number = quantity,
                buy_day = packageItem.day,
                type_pay = payType,
                vip_level = vipId,
                android_version = systemPackage.system_version_name,
                activate_name = packageItem.activate_name,
                origin_package = "",
                time_type = "day"
            )
            
            // 提交订单
            submitOrder(orderRequest)
        }
    }

    /**
     * Clears the busy flag even before the views exist. Network callbacks call this after the
     * request finishes, so it has to work whenever it is called.
     */
    private fun resetPaymentStatus() {
        isProcessingPayment = false
        if (::btnPayNow.isInitialized) {
            btnPayNow.isEnabled = true
            btnPayNow.text = "立即支付"
        }
    }

    /**
     * Uses the same half-open rule as calculatePrice. For example, with "1~10" and "10~30",
     * quantity 10 highlights only the second row. Ranges that overlap can light up several rows at
     * once.
     */
    private fun updatePriceRangeSelection() {
        priceRanges.forEach { range ->
            val isSelected = if (range.max == Int.MAX_VALUE) {
                quantity >= range.min
            } else {
                quantity >= range.min && quantity < range.max
            }

            range.view?.apply {
                this.isSelected = isSelected
                // 根据选中状态设置不同的背景
                setBackgroundResource(
                    if (isSelected) R.drawable.selected_price_range_background
                    else R.drawable.price_range_item_background
                )
            }
        }
    }

    /**
     * Picks the first sorted range whose bounds hold the quantity. For example, with "1~10" at
     * 5.00 and "10~30" at 4.50, quantity 12 gives unitPrice 4.50 and totalPrice 54.00.
     */
    private fun calculatePrice() {
        // 查找对应的价格区间
        val matchedRange = priceRanges.find { range ->
            if (range.max == Int.MAX_VALUE) {
                quantity >= range.min
            } else {
                quantity >= range.min && quantity < range.max
            }
        }

        // 如果没有匹配到，使用最后一个区间
        val range = matchedRange ?: priceRanges.lastOrNull()

        // When no range matches, the last range after sorting (the one with the highest min) is
        // used. With an empty price map both prices become 0.0.
        unitPrice = range?.price ?: 0.0
        totalPrice = unitPrice * quantity
    }

    /**
     * Reads "user_id" from the "app_prefs" preferences. requireActivity throws if the fragment is
     * detached.
     */
    private fun getUserId(): Int {
        return requireActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .getInt("user_id", 0)
    }

    /**
     * lowercase() makes the match case-insensitive.
     */
    private fun getVipLevelFromName(vipName: String): Int {
        // 根据VIP名称映射到ID
        return when (vipName.lowercase()) {
            "vip" -> 1
            "gvip" -> 2
            "xvip" -> 3
            else -> 1
        }
    }

    private fun generateRandomString(length: Int): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return (1..length)
            .map { chars.random() }
            .joinToString("")
    }

    /**
     * Shows a progress toast, then builds the request actually sent: tag_sides is set again,
     * total_price is recomputed, and origin_package is filled with a JSON snapshot of the plan and
     * package. The call is enqueued so it runs asynchronously, and on Android Retrofit delivers
     * the callbacks on the main thread.
     */
    private fun submitOrder(request: OrderSubmitRequest) {
        context?.let { ctx ->
            CustomToast.showShort(ctx, "订单提交中...")
        }

        // 计算金额
        val totalCount = quantity
        // Recomputed from unitPrice, so it equals the totalPrice set by the last calculatePrice
        // call. In the origin_package snapshot below, "vip_level" is systemPackage.vip_id as
        // stored, not the name-mapped fallback.
        val totalAmount = unitPrice * totalCount

        // 修改请求参数，确保符合API要求
        val modifiedRequest = request.copy(
            tag_sides = 4,
            total_price = totalAmount,
            origin_package = Gson().toJson(
                mutableMapOf(
                    "activate_name" to packageItem.activate_name,
                    "actually_package_id" to packageItem.actually_package_id,
                    "day" to packageItem.day,
                    "origin_price" to packageItem.origin_price,
                    "price" to packageItem.price,
                    "renew_display" to packageItem.renew_display,
                    "tag" to packageItem.tag,
                    "title" to packageItem.title,
                    "id" to systemPackage.id,
                    "system_version_name" to systemPackage.system_version_name,
                    "vip_level" to systemPackage.vip_id
                )
            ),
            time_type = "day"
        )

        // Logs the full request, including the origin_package snapshot.
        Log.d(TAG, "订单请求: ${Gson().toJson(modifiedRequest)}")

        RetrofitManager.apiService.submitOrder(modifiedRequest)
            .enqueue(object : Callback<BaseResponse<Any>> {
                override fun onResponse(
                    call: Call<BaseResponse<Any>>,
                    response: Response<BaseResponse<Any>>
                ) {
                    // A non-2xx HTTP status never reaches the body checks below. Its error body
                    // text is shown as the toast text.
                    if (!response.isSuccessful) {
                        try {
                            // Reading the error body can throw. The catch falls back to a toast
                            // that shows only the status code.
                            val errorBody = response.errorBody()?.string() ?: "空错误响应"
                            Log.e(TAG, "HTTP请求失败[${response.code()}]: $errorBody")
                            context?.let { ctx ->
                                CustomToast.showShort(ctx, "提交失败: $errorBody")
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "解析错误响应失败[${response.code()}]", e)
                            context?.let { ctx ->
                                CustomToast.showShort(ctx, "提交失败: 状态码 ${response.code()}")
                            }
                        }
                        resetPaymentStatus()
                        return
                    }

                    // body() can be null even on 2xx. baseResponse?.code is then null, so the else
                    // branch runs with the default message.
                    val baseResponse = response.body()
                    Log.d(TAG, "订单API响应: $baseResponse")

                    when {
                        // 检查码是否为200（成功）
                        baseResponse?.code == 200 -> {
                            try {
                                // 确保可以处理不同类型的数据格式
                                val gsonInstance = Gson()
                                // data arrives untyped, usually as Gson's map form. Going through
                                // toJsonTree lets the same Gson mapping fill WechatPayParams
                                // whatever shape Gson chose.
                                val payParams = gsonInstance.fromJson(
                                    gsonInstance.toJsonTree(baseResponse.data),
                                    WechatPayParams::class.java
                                )

                                Log.d(TAG, "解析后的支付参数:")
                                Log.d(TAG, "appid: ${payParams.appid}")
                                Log.d(TAG, "partnerid: ${payParams.partnerid}")
                                Log.d(TAG, "prepayid: ${payParams.prepayid}")
                                Log.d(TAG, "packageValue: ${payParams.packageValue}")
                                Log.d(TAG, "noncestr: ${payParams.noncestr}")
                                Log.d(TAG, "timestamp: ${payParams.timestamp}")
                                Log.d(TAG, "sign: ${payParams.sign}")
                                Log.d(TAG, "orderNum: ${payParams.orderNum}")

                                // 提取订单号并保存到SharedPreferences
                                val orderNum = payParams.orderNum ?: ""
                                // The order number, the WeChat app id and the class name of the
                                // current activity go into "app_prefs" only when orderNum is
                                // present. Without it, payment still goes ahead and nothing is
                                // saved.
                                if (orderNum.isNotEmpty()) {
                                    // requireActivity throws if the fragment was detached while
                                    // the request was running. That exception is caught below and
                                    // reported as a parse failure.
                                    requireActivity().getSharedPreferences(
                                        "app_prefs",
                                        Context.MODE_PRIVATE
                                    )
                                        .edit()
                                        .putString("current_order_id", orderNum) // 保存订单号
                                        .putString("wx_app_id", payParams.appid) // 保存appId
                                        .putString(
                                            "payment_source_activity",
                                            requireActivity().javaClass.name
                                        )
                                        .apply()
                                    Log.d(TAG, "保存订单号: $orderNum")
                                }

                                // 调用微信支付
                                callWechatPay(payParams)
                            } catch (e: Exception) {
                                // Any exception in this block, whether from parsing, saving
                                // preferences or callWechatPay, ends here, so the button is
                                // released.
                                Log.e(TAG, "解析支付参数失败", e)
                                context?.let { ctx ->
                                    CustomToast.showShort(ctx, "支付参数解析失败: 与服务器连接异常")
                                }
                                resetPaymentStatus()
                            }
                        }
                        // 检查码为422 - 设备不足
                        baseResponse?.code == 422 -> {
                            // 422 is checked inside the body's code, not the HTTP status, because
                            // the HTTP call itself succeeded.
                            context?.let { ctx ->
                                CustomToast.showLong(ctx, "云手机设备不足，请减少购买数量或稍后再试")
                            }
                            resetPaymentStatus()
                        }
                        // 其他错误
                        else -> {
                            // Uses the server's msg when it exists, otherwise a fixed message.
                            val errorMsg = baseResponse?.msg ?: "订单提交失败"
                            context?.let { ctx ->
                                CustomToast.showShort(ctx, errorMsg)
                            }
                            Log.e(
                                TAG,
                                "API返回错误: $errorMsg, 状态码: ${baseResponse?.code}"
                            )
                            resetPaymentStatus()
                        }
                    }
                }

                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    // Called for transport failures and for bodies that cannot be converted.
                    Log.e(TAG, "网络请求失败: ${t.javaClass.simpleName} - ${t.message}")
                    context?.let { ctx ->
                        CustomToast.showShort(ctx, "网络连接失败")
                    }

                    // 处理特定异常
                    if (t is EOFException) {
                        // An EOFException also shows a second, longer toast after the generic one.
                        Log.e(TAG, "EOFException: URL=${call.request().url}")
                        context?.let { ctx ->
                            CustomToast.showLong(ctx, "服务器返回数据格式错误，请联系客服")
                        }
                    }
                    resetPaymentStatus()
                }
            })
    }

    /**
     * Sends the server-supplied payment fields to the WeChat app. It stops with a toast and a
     * reset when WeChat is not installed, when any required field is empty, or when sendReq fails.
     * When sendReq succeeds it marks the jump and closes the sheet.
     */
    private fun callWechatPay(payParams: WechatPayParams) {
        Log.d(TAG, "开始调用微信支付: $payParams")

        // The app id comes from the server response, not from a constant, so each order carries
        // the id used to create and register the API.
        val wxApi = WXAPIFactory.createWXAPI(context, payParams.appid, false)
        if (!wxApi.isWXAppInstalled) {
            context?.let { ctx ->
                CustomToast.showShort(ctx, "请先安装微信客户端")
            }
            resetPaymentStatus()
            return
        }

        // 获取并打印应用签名
        try {
            // This block only logs diagnostics. If it throws, the exception is logged and the
            // payment continues.
            val context = requireContext()
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNATURES
            )
            val signatures = packageInfo.signatures

            if (signatures != null && signatures.isNotEmpty()) {
                val signature = signatures[0]
                val md5 = MessageDigest.getInstance("MD5")
                md5.update(signature.toByteArray())
                val digest: ByteArray = md5.digest()

                val hexString = StringBuilder()
                for (b in digest) {
                    // Masking with 0xFF turns the signed byte into 0..255, and single-digit
                    // results get a leading '0'. For example, -1 becomes "ff" and 10 becomes "0a",
                    // so every byte gives two hex characters.
                    val hex = Integer.toHexString(0xFF and b.toInt())
                    if (hex.length == 1) {
                        hexString.append('0')
                    }
                    hexString.append(hex)
                }
                val signatureMD5 = hexString.toString().uppercase()

                Log.d(TAG, "应用签名MD5: $signatureMD5")
                Log.d(TAG, "包名: ${context.packageName}")
                Log.d(TAG, "===== 微信开放平台配置检查 =====")
                Log.d(TAG, "请确认微信开放平台配置：")
                Log.d(TAG, "AppID: ${payParams.appid}")
                Log.d(TAG, "包名: ${context.packageName}")
                Log.d(TAG, "应用签名: $signatureMD5")
                Log.d(TAG, "================================")
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取应用签名失败", e)
        }

        // The result is only logged; payment continues even if registration returns false.
        val registered = wxApi.registerApp(payParams.appid)
        Log.d(TAG, "微信API注册结果: $registered")

        val req = PayReq()
        req.appId = payParams.appid
        req.partnerId = payParams.partnerid
        req.prepayId = payParams.prepayid
        req.packageValue = payParams.packageValue

        val timestamp = System.currentTimeMillis() / 1000
        val nonceStr = generateRandomString(32)

        // Nonce, timestamp and sign are passed through from the server unchanged (apart from
        // trimming a 13-digit timestamp below).
        req.nonceStr = payParams.noncestr
        // 确保时间戳为10位秒级时间戳
        var timestampStr = payParams.timestamp.toString()
        // A 13-digit value is read as milliseconds and divided by 1000, which drops the last three
        // digits. Values of any other length, or ones that do not parse, are kept as they are.
        if (timestampStr.length == 13) {
            // 如果是13位，转换为10位
            timestampStr = (timestampStr.toLongOrNull()?.div(1000))?.toString() ?: timestampStr
        }
        req.timeStamp = timestampStr
        req.sign = payParams.sign

        val fields = listOf(
            "appId" to req.appId,
            "partnerId" to req.partnerId,
            "prepayId" to req.prepayId,
            "packageValue" to req.packageValue,
            "nonceStr" to req.nonceStr,
            "timeStamp" to req.timeStamp,
            "sign" to req.sign
        )

        // Gson fills WechatPayParams by reflection, so a key missing from the response can leave a
        // field null even though its type is non-null. isNullOrEmpty catches both null and empty.
        // Because forEach is inline, the return leaves callWechatPay, not just the lambda.
        fields.forEach { (name, value) ->
            if (value.isNullOrEmpty()) {
                Log.e(TAG, "错误: $name 为空或null")
                context?.let { ctx ->
                    CustomToast.showShort(ctx, "支付参数错误: $name 缺失")
                }
                resetPaymentStatus()
                return
            }
        }

        // 打印最终要发送给微信SDK的参数
        Log.d(TAG, "发送给微信SDK的参数:")
        Log.d(TAG, "appId: ${req.appId} (${req.appId?.javaClass?.simpleName})")
        Log.d(TAG, "partnerId: ${req.partnerId} (${req.partnerId?.javaClass?.simpleName})")
        Log.d(TAG, "prepayId: ${req.prepayId} (${req.prepayId?.javaClass?.simpleName})")
        Log.d(TAG, "packageValue: ${req.packageValue} (${req.packageValue?.javaClass?.simpleName})")
        Log.d(TAG, "nonceStr: ${req.nonceStr} (${req.nonceStr?.javaClass?.simpleName})")
        Log.d(TAG, "timeStamp: ${req.timeStamp} (${req.timeStamp?.javaClass?.simpleName})")
        Log.d(TAG, "sign: ${req.sign} (${req.sign?.javaClass?.simpleName})")

        // 检查时间戳是否为10位
        val timestampLength = req.timeStamp?.length ?: 0
        Log.d(TAG, "时间戳长度: $timestampLength 位")
        // Only a warning; a timestamp that is not 10 digits is still sent.
        if (timestampLength != 10) {
            Log.w(TAG, "警告: 时间戳长度不是10位，微信要求是10位秒级时间戳")
        }

        // true means the request was handed to WeChat. It does not mean the payment finished.
        val success = wxApi.sendReq(req)
        Log.d(TAG, "微信支付请求发送结果: $success")

        if (!success) {
            Log.e(TAG, "微信支付请求发送失败")
            context?.let { ctx ->
                CustomToast.showShort(ctx, "调起微信支付失败")
            }
            resetPaymentStatus()
        } else {
            // 标记已跳转到微信
            hasJumpedToWechat = true
            Log.d(TAG, "已跳转到微信支付，等待用户返回")
            // The sheet is dismissed right after the jump, and the button stays disabled until
            // onStart or onResume resets it.
            dismiss()
        }
    }

    /**
     * Opens WebViewActivity with a fixed page address and a title passed as the extras "extra_url"
     * and "extra_title".
     */
    private fun openMemberAgreement() {
        try {
            val context = requireContext()
            val intent = Intent(context, WebViewActivity::class.java).apply {
                putExtra("extra_url", "https://vendor.example/hyxy.html")
                putExtra("extra_title", "会员协议")
            }
            context.startActivity(intent)
            Log.d(TAG, "打开会员协议页面")
        } catch (e: Exception) {
            // requireContext throws when the fragment is detached. In that case context is also
            // null, so the toast is skipped and only the log remains.
            Log.e(TAG, "打开会员协议失败", e)
            context?.let { ctx ->
                CustomToast.showShort(ctx, "打开协议页面失败")
            }
        }
    }

    // WechatPayParams用于接收API返回的支付参数
    data class WechatPayParams(
        @SerializedName("appid") val appid: String,
        @SerializedName("partnerid") val partnerid: String,
        @SerializedName("prepayid") val prepayid: String,
        @SerializedName("package") val packageValue: String,
        @SerializedName("noncestr") val noncestr: String,
        @SerializedName("timestamp") val timestamp: String,
        @SerializedName("sign") val sign: String,
        @SerializedName("orderNum") val orderNum: String? = null
    )
}
