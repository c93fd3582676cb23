/*
 * Shows a bottom sheet that prices a renewal of the given devices against a package's tiered
 * per-device prices, lets the user pick a payment method and accept an agreement, then submits the
 * order and hands the returned payment data to the WeChat SDK. onViewCreated runs initViews,
 * initData, setupListeners and updateUI in that order, because each later step reads the lateinit
 * views or the priceRanges list that an earlier step fills. priceRanges, unitPrice, totalPrice and
 * paymentMethod are fragment state shared by the tier rows, the price calculation and the pay
 * button. The order is enqueued through Retrofit; a body code of 200 is parsed into
 * WechatPayParams, the order number is saved to shared preferences, and callWechatPay builds and
 * sends the PayReq.
 */
package com.ld.sqysj

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.ld.sqysj.network.RetrofitManager
import com.ld.sqysj.network.model.BaseResponse
import com.ld.sqysj.network.model.PackageItem
import com.ld.sqysj.network.model.RenewRequest
import com.ld.sqysj.network.model.SystemPackage
import com.ld.sqysj.utils.CustomToast
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Receives the system package, the chosen duration tier and the device ids through its
 * constructor; deviceIds.size is the quantity used both for tier matching and for the total price.
 */
class RenewBottomSheetDialog(
    private val systemPackage: SystemPackage,
    private val packageItem: PackageItem,
    private val deviceIds: List<Int>
) : BottomSheetDialogFragment() {

    /**
     * PAYMENT_WECHAT and PAYMENT_ALIPAY are the only values paymentMethod takes; the request maps
     * PAYMENT_WECHAT to "wechat" and any other value to "zhifubao".
     */
    companion object {
        private const val TAG = "RenewBottomSheet"
        const val PAYMENT_WECHAT = 1
        const val PAYMENT_ALIPAY = 2
    }

    private lateinit var tvVipTitle: TextView
    private lateinit var tvAndroidVersion: TextView
    private lateinit var tvSelectedDevices: TextView
    private lateinit var priceRangeContainer: LinearLayout
    private lateinit var rbWechatPay: RadioButton
    private lateinit var rbAlipay: RadioButton
    private lateinit var wechatPayLayout: LinearLayout
    private lateinit var alipayLayout: LinearLayout
    private lateinit var cbAgreement: CheckBox
    private lateinit var tvAgreementLink: TextView
    private lateinit var tvTotalQuantity: TextView
    private lateinit var tvTotalPrice: TextView
    private lateinit var btnPayNow: AppCompatButton

    /**
     * Starts as WeChat whatever the layout checks at first; the click and check listeners keep it
     * in step with the radio buttons after that.
     */
    private var paymentMethod = PAYMENT_WECHAT
    /**
     * Filled and sorted by min in parsePriceRanges; after initData each entry also holds its
     * inflated row view.
     */
    private val priceRanges = mutableListOf<PriceRange>()
    /**
     * unitPrice and totalPrice are written only by calculatePrice, and totalPrice is sent
     * unchanged in the request.
     */
    private var unitPrice = 0.0
    private var totalPrice = 0.0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_renew, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The parent is the container the dialog wraps the inflated layout in; the safe cast skips
        // the step if that parent is not a View.
        view.parent?.let { parent ->
            (parent as? View)?.setBackgroundResource(R.drawable.bottom_sheet_background)
        }

        // The listener is registered here, before the dialog is first shown, so the behavior is
        // set on show; STATE_EXPANDED with skipCollapsed opens the sheet fully and a downward drag
        // hides it instead of stopping at a collapsed height.
        dialog?.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            val bottomSheet = bottomSheetDialog.findViewById<View>(
                com.google.android.material.R.id.design_bottom_sheet
            )
            bottomSheet?.let {
                val behavior = BottomSheetBehavior.from(it)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.skipCollapsed = true
                behavior.isDraggable = true
                behavior.isFitToContents = true
                behavior.isHideable = true
            }
        }

        // Order matters: initData needs the views from initViews, and updateUI highlights rows
        // that initData stores on each PriceRange.
        initViews(view)
        initData()
        setupListeners()
        updateUI()
    }

    private fun initViews(view: View) {
        view.findViewById<View>(R.id.btn_close).setOnClickListener { dismiss() }

        tvVipTitle = view.findViewById(R.id.tv_vip_title)
        tvAndroidVersion = view.findViewById(R.id.tv_android_version)
        tvSelectedDevices = view.findViewById(R.id.tv_selected_devices)
        priceRangeContainer = view.findViewById(R.id.price_range_container)
        rbWechatPay = view.findViewById(R.id.rb_wechat_pay)
        rbAlipay = view.findViewById(R.id.rb_alipay)
        wechatPayLayout = view.findViewById(R.id.wechat_pay_option)
        alipayLayout = view.findViewById(R.id.alipay_option)
        cbAgreement = view.findViewById(R.id.cb_agreement)
        tvAgreementLink = view.findViewById(R.id.tv_agreement_link)
        tvTotalQuantity = view.findViewById(R.id.tv_total_quantity)
        tvTotalPrice = view.findViewById(R.id.tv_total_price)
        btnPayNow = view.findViewById(R.id.btn_pay_now)
    }

    private fun initData() {
        // Title is the VIP level followed directly by the day count and 天, for example "VIP30天".
        tvVipTitle.text = "${systemPackage.vip_level}${packageItem.day}天"
        tvAndroidVersion.text = "安卓${systemPackage.system_version_name}"
        tvSelectedDevices.text = "已选${deviceIds.size}台设备"

        // Parsing must come first, since the rows below are built from priceRanges.
        parsePriceRanges()

        // Clearing first keeps the rows from being added twice if initData runs again.
        priceRangeContainer.removeAllViews()
        priceRanges.forEach { priceRange ->
            val itemView = layoutInflater.inflate(
                R.layout.item_price_range,
                priceRangeContainer,
                false
            )

            val tvRangeLow = itemView.findViewById<TextView>(R.id.tv_range_low)

            // 显示正确的范围文本
            val displayText = when {
                // 只有最小值的情况（如 "10" 表示 ≥10台）
                priceRange.originalRangeStr.toIntOrNull() != null -> {
                    "≥ ${priceRange.originalRangeStr}台"
                }
                // 有最大值的情况（如 "10~50"）
                priceRange.originalRangeStr.contains("~") ||
                        priceRange.originalRangeStr.contains("～") -> {
                    // Splits on the ASCII tilde when present, otherwise on the full-width one; for
                    // "10~50" this gives ["10", "50"] and the text "10 ≤ 台 ＜ 50" after the replace
                    // below, while "~50" falls back to a low of 1.
                    val parts = if (priceRange.originalRangeStr.contains("~")) {
                        priceRange.originalRangeStr.split("~")
                    } else {
                        priceRange.originalRangeStr.split("～")
                    }
                    // A key with more than one tilde, such as "1~2~3", splits into three parts and
                    // is shown as written.
                    if (parts.size == 2) {
                        val low = parts[0].toIntOrNull() ?: 1
                        val high = parts[1].toIntOrNull() ?: Int.MAX_VALUE
                        "$low ≤ 台 < $high"
                    } else {
                        priceRange.originalRangeStr  // 直接显示原始值
                    }
                }
                // 其他情况（如"未知"等）
                else -> {
                    // For keys that are neither a number nor a tilde range, rangeText is the key
                    // itself as set in parsePriceRanges.
                    priceRange.rangeText
                }
            }.replace("<", "＜")  // 替换为全角符号

            tvRangeLow.text = displayText

            val tvPriceLow = itemView.findViewById<TextView>(R.id.tv_price_low)
            // Price is printed with two decimals, so 4.5 shows as "¥4.50/台".
            tvPriceLow.text = "¥${"%.2f".format(priceRange.price)}/台"

            priceRangeContainer.addView(itemView)
            // Kept so updatePriceRangeSelection can change the row's background without searching
            // the container.
            priceRange.view = itemView
        }

        // Computes the price from the freshly parsed tiers; updateUI calls it again with the same
        // inputs and gets the same result.
        calculatePrice()
    }

    /**
     * Turns each key of packageItem.price into a PriceRange with min inclusive and max exclusive,
     * where Int.MAX_VALUE means no upper bound. "10~50" gives min 10, max 50; "10" gives min 10
     * with no upper bound; a key that is neither, or a tilde key that does not split into two
     * parts, covers 1 and up. Missing numbers on either side of the tilde default to 1 and
     * Int.MAX_VALUE.
     */
    private fun parsePriceRanges() {
        priceRanges.clear()

        packageItem.price.entries.forEach { (rangeStr, price) ->
            val range = when {
                rangeStr.contains("~") || rangeStr.contains("～") -> {
                    val parts = if (rangeStr.contains("~")) {
                        rangeStr.split("~")
                    } else {
                        rangeStr.split("～")
                    }
                    if (parts.size == 2) {
                        val min = parts[0].toIntOrNull() ?: 1
                        val max = parts[1].toIntOrNull() ?: Int.MAX_VALUE

                        val displayText = if (max < Int.MAX_VALUE) {
                            if (min == 1) "1 ≤ 台 < $max" else "$min ≤ 台 < $max"
                        } else {
                            "$min ≤ 台"
                        }

                        PriceRange(min, max, price, displayText, true, rangeStr)
                    } else {
                        PriceRange(1, Int.MAX_VALUE, price, "${rangeStr}台", false, rangeStr)
                    }
                }
                // A bare number means that many devices or more.
                rangeStr.toIntOrNull() != null -> {
                    val minValue = rangeStr.toInt()
                    PriceRange(minValue, Int.MAX_VALUE, price, "≥ ${minValue}台", false, rangeStr)
                }
                else -> {
                    PriceRange(1, Int.MAX_VALUE, price, rangeStr, false, rangeStr)
                }
            }
            priceRanges.add(range)
        }

        // Sorting by min makes calculatePrice's find return the matching tier with the lowest min
        // when ranges overlap; sortBy is stable, so tiers with equal min keep the map's iteration
        // order.
        if (priceRanges.size > 1) {
            priceRanges.sortBy { it.min }
        }
    }

    private fun setupListeners() {
        // Tapping a whole option row sets the mode and both buttons; the checked listeners below
        // also clear the other button, so tapping a radio button directly gives the same result.
        wechatPayLayout.setOnClickListener {
            paymentMethod = PAYMENT_WECHAT
            rbWechatPay.isChecked = true
            rbAlipay.isChecked = false
        }

        alipayLayout.setOnClickListener {
            paymentMethod = PAYMENT_ALIPAY
            rbWechatPay.isChecked = false
            rbAlipay.isChecked = true
        }

        rbWechatPay.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                paymentMethod = PAYMENT_WECHAT
                rbAlipay.isChecked = false
            }
        }

        rbAlipay.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                paymentMethod = PAYMENT_ALIPAY
                rbWechatPay.isChecked = false
            }
        }

        tvAgreementLink.setOnClickListener {
            openMemberAgreement()
        }

        btnPayNow.setOnClickListener {
            // The agreement is checked before login, so a logged-out user who has not ticked the
            // box sees only the agreement prompt.
            if (!cbAgreement.isChecked) {
                context?.let { CustomToast.showShort(it, "请先阅读并同意会员协议") }
                return@setOnClickListener
            }

            // getUserId returns 0 when no id is stored, which this check treats as not logged in.
            val userId = getUserId()
            if (userId <= 0) {
                context?.let { CustomToast.showShort(it, "用户未登录，请先登录") }
                return@setOnClickListener
            }

            val vipLevel = getVipLevelFromName(systemPackage.vip_level)
            val activateName = packageItem.activate_name

            // renew_way, time_type and tag_sides are fixed values; activate_name falls back to an
            // empty string when the package has none, and total_price is the value calculatePrice
            // last stored.
            val request = RenewRequest(
                id_list = deviceIds,
                user_id = userId,
                renew_way = true,
                total_price = totalPrice,
                time_type = "day",
                type_pay = if (paymentMethod == PAYMENT_WECHAT) "wechat" else "zhifubao",
                buy_day = packageItem.day,
                package_id = systemPackage.id,
                tag_sides = 4,
                coupon_id = null,
                vip_level = vipLevel,
                android_version = systemPackage.system_version_name,
                activate_name = activateName ?: "",
                actually_package_id = packageItem.actually_package_id
            )

            submitRenewOrder(request)
        }
    }

    private fun updateUI() {
        calculatePrice()
        // The quantity shown is the device count, the same figure used for the price.
        tvTotalQuantity.text = "共计${deviceIds.size}台,"
        tvTotalPrice.text = "实付: ¥${"%.2f".format(totalPrice)}"
        updatePriceRangeSelection()
    }

    /**
     * Highlights every tier whose range holds the device count, using the same test as
     * calculatePrice but without its fallback. With tiers "1~5" and "10" and 7 devices, no row is
     * highlighted while calculatePrice still charges the "10" tier's price.
     */
    private fun updatePriceRangeSelection() {
        val deviceCount = deviceIds.size

        priceRanges.forEach { priceRange ->
            val isSelected = when {
                deviceCount >= priceRange.min &&
                        (deviceCount < priceRange.max || priceRange.max == Int.MAX_VALUE) -> true
                else -> false
            }

            priceRange.view?.isSelected = isSelected
            priceRange.view?.setBackgroundResource(
                if (isSelected) R.drawable.selected_price_range_background
                else R.drawable.price_range_item_background
            )
        }
    }

    /**
     * Picks the first sorted tier with min ≤ count < max, else the last tier. With tiers "1~10" at
     * 5.0 and "10" at 4.0, ten devices fail the first test because 10 is not below 10, match the
     * second, and give 40.0. With no tiers at all, both prices stay 0.0.
     */
    private fun calculatePrice() {
        val deviceCount = deviceIds.size
        val priceRange = priceRanges.find { range ->
            deviceCount >= range.min &&
                    (deviceCount < range.max || range.max == Int.MAX_VALUE)
        } ?: priceRanges.lastOrNull()

        unitPrice = priceRange?.price ?: 0.0
        totalPrice = deviceCount * unitPrice
    }

    /**
     * Reads from the "app_prefs" file that callers of this fragment share; requireActivity throws
     * if the fragment is no longer attached.
     */
    private fun getUserId(): Int {
        return requireActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .getInt("user_id", 0)
    }

    /**
     * Matching ignores case, and any unknown name maps to 1, the same as "vip".
     */
    private fun getVipLevelFromName(vipName: String): Int {
        return when (vipName.lowercase()) {
            "vip" -> 1
            "gvip" -> 2
            "xvip" -> 3
            else -> 1
        }
    }

    /**
     * Logs the request field by field and as JSON before sending; a failure to build the JSON is
     * only logged and does not stop the network call.
     */
    private fun submitRenewOrder(request: RenewRequest) {
        val loadingToast = Toast.makeText(context, "续费请求提交中...", Toast.LENGTH_SHORT)
        loadingToast.show()

        val detailText = buildString {
            append("续费请求详细数据: ")
            append(System.lineSeparator())
            appendLine("id_list: ${request.id_list}")
            appendLine("user_id: ${request.user_id}")
            appendLine("renew_way: ${request.renew_way}")
            appendLine("total_price: ${request.total_price}")
            appendLine("time_type: ${request.time_type}")
            appendLine("type_pay: ${request.type_pay}")
            appendLine("buy_day: ${request.buy_day}")
            appendLine("package_id: ${request.package_id}")
            appendLine("tag_sides: ${request.tag_sides}")
            appendLine("coupon_id: ${request.coupon_id}")
            appendLine("vip_level: ${request.vip_level}")
            appendLine("android_version: ${request.android_version}")
            appendLine("activate_name: ${request.activate_name}")
            append("actually_package_id: ${request.actually_package_id}")
        }
        Log.d(TAG, detailText)

        try {
            val jsonString = Gson().toJson(request)
            Log.d(TAG, "续费请求JSON数据: $jsonString")
        } catch (e: Exception) {
            Log.e(TAG, "JSON序列化失败", e)
        }

        // enqueue returns at once and the callbacks run later, which is why each toast goes
        // through context?.let in case the fragment has been detached.
        RetrofitManager.apiService.renewRentPhone(request).enqueue(object :
            Callback<BaseResponse<Any>> {

            override fun onResponse(
                call: Call<BaseResponse<Any>>,
                response: Response<BaseResponse<Any>>
            ) {
                loadingToast.cancel()
                val httpCode = response.code()

                if (response.isSuccessful) {
                    val baseResponse = response.body()
                    Log.d(TAG, "续费API响应: $baseResponse")

                    // The business code in the body is separate from the HTTP status; a missing
                    // body gives a null code and ends in the else branch with the default message.
                    when (baseResponse?.code) {
                        200 -> {
                            try {
                                val gson = Gson()
                                // data arrives untyped, so it is turned into a JSON tree and read
                                // again as WechatPayParams; any failure here, including
                                // requireActivity on a detached fragment below, lands in the catch
                                // and shows the parse error toast.
                                val jsonElement = gson.toJsonTree(baseResponse?.data)
                                val payParams = gson.fromJson(jsonElement, WechatPayParams::class.java)

                                Log.d(TAG, "解析后的续费支付参数:")
                                Log.d(TAG, "appid: ${payParams.appid}")
                                Log.d(TAG, "partnerid: ${payParams.partnerid}")
                                Log.d(TAG, "prepayid: ${payParams.prepayid}")
                                Log.d(TAG, "packageValue: ${payParams.packageValue}")
                                Log.d(TAG, "noncestr: ${payParams.noncestr}")
                                Log.d(TAG, "timestamp: ${payParams.timestamp}")
                                Log.d(TAG, "sign: ${payParams.sign}")
                                Log.d(TAG, "orderNum: ${payParams.orderNum}")

                                // Saves the order number, app id and the hosting activity's class
                                // name under "app_prefs"; nothing is saved when orderNum is null
                                // or empty, but payment still proceeds.
                                payParams.orderNum?.let { orderNum ->
                                    if (orderNum.isNotEmpty()) {
                                        requireActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                                            .edit()
                                            .putString("current_order_id", orderNum)
                                            .putString("wx_app_id", payParams.appid)
                                            .putString("payment_source_activity", requireActivity()::class.java.name)
                                            .apply()
                                        Log.d(TAG, "保存续费订单号: $orderNum")
                                    }
                                }

                                callWechatPay(payParams)
                            } catch (e: Exception) {
                                Log.e(TAG, "解析支付参数失败", e)
                                context?.let {
                                    CustomToast.showShort(it, "支付参数解析失败: 与服务器连接异常")
                                }
                            }
                        }
                        // A body code of 422 gets its own longer message instead of the server's
                        // msg.
                        422 -> {
                            context?.let {
                                CustomToast.showLong(it, "云手机设备不可用，请稍后再试")
                            }
                        }
                        else -> {
                            val errorMsg = baseResponse?.msg ?: "续费提交失败"
                            context?.let {
                                CustomToast.showShort(it, errorMsg)
                            }
                            Log.e(TAG, "API返回错误: $errorMsg, 状态码: ${baseResponse?.code}")
                        }
                    }
                } else {
                    // Reading the error body can throw, in which case only the HTTP status code is
                    // shown.
                    try {
                        val errorBody = response.errorBody()?.string()
                        val errorMsg = errorBody ?: "空错误响应"
                        Log.e(TAG, "HTTP请求失败[$httpCode]: $errorMsg")
                        context?.let {
                            CustomToast.showShort(it, "提交失败: $errorMsg")
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "解析错误响应失败[$httpCode]", e)
                        context?.let {
                            CustomToast.showShort(it, "提交失败: 状态码 $httpCode")
                        }
                    }
                }
            }

            // Covers failures with no HTTP response at all; for an EOFException a second, longer
            // toast follows the generic one and the request URL is logged.
            override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                loadingToast.cancel()
                val errorType = t.javaClass.simpleName
                val errorMessage = t.message
                Log.e(TAG, "网络请求失败: $errorType - $errorMessage")
                context?.let {
                    CustomToast.showShort(it, "网络连接失败")
                }
                if (t is java.io.EOFException) {
                    Log.e(TAG, "EOFException: URL=${call.request().url}")
                    context?.let {
                        CustomToast.showLong(it, "服务器返回数据格式错误，请联系客服")
                    }
                }
            }
        })
    }

    /**
     * Field names follow the JSON keys; the "package" key is read into packageValue because
     * package is a Kotlin keyword, and orderNum is the only field allowed to be absent.
     */
    public data class WechatPayParams(
        @SerializedName("appid") val appid: String,
        @SerializedName("partnerid") val partnerid: String,
        @SerializedName("prepayid") val prepayid: String,
        @SerializedName("package") val packageValue: String,
        @SerializedName("noncestr") val noncestr: String,
        @SerializedName("timestamp") val timestamp: String,
        @SerializedName("sign") val sign: String,
        @SerializedName("orderNum") val orderNum: String? = null
    )
    /**
     * Stops early if WeChat is not installed, logs the app signature digest as a diagnostic,
     * registers the app id, builds a PayReq from the server's fields, stops on the first empty
     * field, and sends it. The sheet is dismissed only when the SDK accepts the request, so the
     * user can try again after a failure.
     */
    internal fun callWechatPay(payParams: WechatPayParams) {
        Log.d(TAG, "开始调用微信支付: $payParams")

        val wxapi = WXAPIFactory.createWXAPI(context, payParams.appid, false)

        if (!wxapi.isWXAppInstalled) {
            context?.let { CustomToast.showShort(it, "请先安装微信客户端") }
            return
        }

        // ===== 获取应用签名和包名生成MD5 =====
        try {
            val packageName = requireContext().packageName
            val packageInfo = requireContext().packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNATURES
            )

            // Digests the first signature with MD5 and formats it as uppercase hex; each byte is
            // masked to 0..255 and padded to two digits, so 0x0A becomes "0A". Any failure here is
            // logged and payment continues.
            if (packageInfo.signatures != null && packageInfo.signatures!!.isNotEmpty()) {
                val signature = packageInfo.signatures!![0]
                val md = java.security.MessageDigest.getInstance("MD5")
                md.update(signature.toByteArray())
                val digest = md.digest()
                val sb = StringBuilder()
                for (byte in digest) {
                    val hex = Integer.toHexString(0xFF and byte.toInt())
                    if (hex.length == 1) sb.append('0')
                    sb.append(hex)
                }
                val signatureMD5 = sb.toString().uppercase()

                Log.d(TAG, "应用签名MD5: $signatureMD5")
                Log.d(TAG, "包名: $packageName")

                // 输出微信开放平台所需的配置项
                Log.d(TAG, "===== 微信开放平台配置检查 =====")
                Log.d(TAG, "请确认微信开放平台配置：")
                Log.d(TAG, "AppID: ${payParams.appid}")
                Log.d(TAG, "包名: $packageName")
                Log.d(TAG, "应用签名: $signatureMD5")
                Log.d(TAG, "================================")
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取应用签名失败", e)
        }

        /**
         * The result is only logged; sending goes ahead even if registration returns false.
         */
        val isRegistered = wxapi.registerApp(payParams.appid)
        Log.d(TAG, "微信API注册结果: $isRegistered")

        val req = PayReq().apply {
            appId = payParams.appid
            partnerId = payParams.partnerid
            prepayId = payParams.prepayid
            packageValue = payParams.packageValue
            nonceStr = payParams.noncestr
            // 13位毫秒时间戳转换为10位秒级时间戳
            val timestampStr = payParams.timestamp.toString()
            // A 13-character numeric value is taken as milliseconds and divided by 1000, which
            // keeps its first ten digits; a 13-character value that is not a number, or any other
            // length, is passed through unchanged.
            val adjustedTimestamp = if (timestampStr.length == 13) {
                val millis = timestampStr.toLongOrNull()
                millis?.let { ms ->
                    (ms / 1000).toString()
                } ?: timestampStr
            } else {
                timestampStr
            }
            timeStamp = adjustedTimestamp
            sign = payParams.sign
        }

        val requiredFields = listOf(
            "appId" to req.appId,
            "partnerId" to req.partnerId,
            "prepayId" to req.prepayId,
            "packageValue" to req.packageValue,
            "nonceStr" to req.nonceStr,
            "timeStamp" to req.timeStamp,
            "sign" to req.sign
        )

        /**
         * The first null or empty field aborts the payment and names that field in the toast.
         */
        for ((fieldName, fieldValue) in requiredFields) {
            if (fieldValue.isNullOrEmpty()) {
                Log.e(TAG, "错误: $fieldName 为空或null")
                context?.let { CustomToast.showShort(it, "支付参数错误: $fieldName 缺失") }
                return
            }
        }

        Log.d(TAG, "发送给微信SDK的参数:")
        Log.d(TAG, "appId: ${req.appId}")
        Log.d(TAG, "partnerId: ${req.partnerId}")
        Log.d(TAG, "prepayId: ${req.prepayId}")
        Log.d(TAG, "packageValue: ${req.packageValue}")
        Log.d(TAG, "nonceStr: ${req.nonceStr}")
        Log.d(TAG, "timeStamp: ${req.timeStamp}")
        Log.d(TAG, "sign: ${req.sign}")

        val timeStampLength = req.timeStamp.length
        Log.d(TAG, "时间戳长度: $timeStampLength 位")
        /**
         * A timestamp that is not ten characters long is only warned about; the request is still
         * sent.
         */
        if (timeStampLength != 10) {
            Log.w(TAG, "警告: 时间戳长度不是10位，微信要求10位秒级时间戳")
        }

        val result = wxapi.sendReq(req)
        Log.d(TAG, "微信支付请求发送结果: $result")

        if (result) {
            dismiss()
        } else {
            Log.e(TAG, "微信支付请求发送失败")
            context?.let { CustomToast.showShort(it, "调起微信支付失败") }
        }
    }


    /**
     * Opens the agreement page in WebViewActivity, passing the URL and title as extras; any
     * exception, such as requireContext on a detached fragment, is caught and reported with a
     * toast.
     */
    private fun openMemberAgreement() {
        try {
            val context = requireContext()
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("extra_url", "https://agreement.example/hyxy.html")
            intent.putExtra("extra_title", "会员协议")
            context.startActivity(intent)
            Log.d(TAG, "打开会员协议页面")
        } catch (e: Exception) {
            Log.e(TAG, "打开会员协议失败", e)
            context?.let { CustomToast.showShort(it, "打开协议页面失败") }
        }
    }

    /**
     * min is inclusive and max exclusive, with Int.MAX_VALUE meaning no upper bound;
     * originalRangeStr is the price map key, and view is set once the row is inflated in initData.
     */
    inner class PriceRange(
        val min: Int,
        val max: Int,
        val price: Double,
        val rangeText: String,
        val isRangeView: Boolean,
        val originalRangeStr: String,  // 存储原始字符串值
        var view: View? = null
    )
}
