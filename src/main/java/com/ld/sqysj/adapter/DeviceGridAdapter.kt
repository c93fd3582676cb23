/*
 * Shows devices as a grid of cards, each with a name line coloured by VIP level, a time-left
 * badge, an offline overlay and a screenshot preview. On each bind the adapter tags the preview
 * with a device key, shows a cached bitmap or the placeholder, and asks the onLoadScreenshot
 * callback for a fresh base64 image. The reply is checked against the tag and a per-key bind
 * timestamp, then decoded and turned to portrait on a worker thread, cached by key and posted back
 * to the view. The key-indexed maps are shared between these threads, and clearScreenshotCache
 * empties all of them together.
 */
package com.ld.sqysj.adapter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ld.sqysj.R
import com.ld.sqysj.network.model.DeviceInfo
import com.ld.sqysj.network.model.VipLevel
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class DeviceGridAdapter(
    private val devices: List<DeviceInfo>,
    private val vipLevelMap: Map<Int, VipLevel> = emptyMap(), // VIP等级映射
    private val onItemClick: (DeviceInfo) -> Unit,
    private val onSettingsClick: (DeviceInfo) -> Unit,
    private val onLoadScreenshot: ((DeviceInfo, (String?) -> Unit) -> Unit)? = null
) : RecyclerView.Adapter<DeviceGridAdapter.ViewHolder>() {

    // 截图缓存
    // Written by the screenshot callbacks and decoders on worker threads, read and cleared on the
    // main thread.
    private val screenshotCache = ConcurrentHashMap<String, String>() // deviceKey -> base64Image
    /**
     * Holds decoded, portrait-oriented bitmaps keyed by phone_identify_consul_id;
     * loadImageFromBase64 fills it, and the next bind reads it so a returning row shows its last
     * screenshot before the new one arrives.
     */
    private val bitmapCache = ConcurrentHashMap<String, Bitmap>() // deviceKey -> Bitmap

    // 设备截图时间戳跟踪
    private val deviceScreenshotTimestamps = ConcurrentHashMap<String, Long>()

    /**
     * With the timestamps gone, a reply still in flight reads 0 as its latest timestamp and passes
     * that check, so only the view tag check still filters it.
     */
    fun clearScreenshotCache() {
        screenshotCache.clear()
        bitmapCache.clear()
        deviceScreenshotTimestamps.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_device_grid, parent, false)
        return ViewHolder(view)
    }

    /**
     * Click handlers are rebound on every bind so they capture the device at this position; both
     * the card and the preview image open the item.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = devices[position]
        holder.bind(device)

        holder.cardView.setOnClickListener {
            onItemClick(device)
        }

        holder.btnSettings.setOnClickListener {
            it.isClickable = true
            onSettingsClick(device)
        }

        holder.imgPreview.setOnClickListener {
            onItemClick(device)
        }

        // 加载设备截图
        loadDeviceScreenshot(device, holder.imgPreview)
    }

    override fun getItemCount(): Int = devices.size

    private fun loadDeviceScreenshot(device: DeviceInfo, imageView: ImageView) {
        val deviceKey = "${device.phone_identify}_${device.consul_id}"
        // Later callbacks compare against this tag, so a view recycled to another device drops
        // replies meant for the old one.
        imageView.tag = deviceKey

        val currentTime = System.currentTimeMillis()
        // Each later bind of the same key stores a larger time; binds at 1000 and 2000 leave 2000,
        // so the reply for the 1000 bind fails the latestTimestamp <= loadTimestamp test in
        // requestNewScreenshot.
        deviceScreenshotTimestamps[deviceKey] = currentTime

        val cachedBitmap = bitmapCache[deviceKey]
        if (cachedBitmap != null && !cachedBitmap.isRecycled) {
            imageView.setImageBitmap(cachedBitmap)
        } else {
            imageView.setImageResource(R.drawable.ic_device_preview)
        }

        // A new screenshot is requested on every bind, even when a cached bitmap is already shown.
        requestNewScreenshot(device, imageView, deviceKey, currentTime)
    }

    private fun requestNewScreenshot(
        device: DeviceInfo,
        imageView: ImageView,
        deviceKey: String,
        loadTimestamp: Long
    ) {
        // The reply may arrive on any thread; a null image is ignored and leaves whatever the view
        // already shows.
        onLoadScreenshot?.let { loadCallback ->
            loadCallback(device) { base64Image ->
                if (imageView.tag == deviceKey) {
                    val latestTimestamp = deviceScreenshotTimestamps[deviceKey] ?: 0L
                    if (latestTimestamp <= loadTimestamp && base64Image != null) {
                        screenshotCache[deviceKey] = base64Image
                        // Moving to the view's thread and rechecking the tag is needed because the
                        // view can be rebound between the reply and the posted run.
                        imageView.post {
                            if (imageView.tag == deviceKey) {
                                loadImageFromBase64(base64Image, imageView, deviceKey)
                            }
                        }
                    }
                }
            }
        } ?: run {
            imageView.setImageResource(R.drawable.ic_device_preview)
        }
    }

    /**
     * Decodes on a new thread so large images do not block the main thread; a failure leaves the
     * current image in place, and the outer catch covers a failure to start the thread.
     */
    private fun loadImageFromBase64(base64Image: String, imageView: ImageView, deviceKey: String) {
        try {
            Thread {
                try {
                    // substringAfter returns the whole string when the marker is absent, so both
                    // data: URIs and raw base64 decode here.
                    val cleanBase64 = base64Image.substringAfter("base64,")
                    val imageBytes = Base64.decode(cleanBase64, Base64.DEFAULT)
                    var bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

                    // 应用横屏转竖屏的处理
                    if (bitmap != null) {
                        // A wider-than-tall image such as 1920x1080 is turned 90 degrees into
                        // 1080x1920, so every cached preview is portrait.
                        val isLandscape = bitmap.width > bitmap.height
                        if (isLandscape) {
                            val matrix = Matrix()
                            matrix.postRotate(90f)
                            val rotatedBitmap = Bitmap.createBitmap(
                                bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
                            )
                            // createBitmap can return the same object, so the original is recycled
                            // only when a new bitmap was made, which keeps the cached one
                            // drawable.
                            if (rotatedBitmap != bitmap) {
                                bitmap.recycle()
                                bitmap = rotatedBitmap
                            }
                        }

                        // Cached before posting, so even if the view has moved on, the next bind
                        // of this key shows the bitmap straight away.
                        bitmapCache[deviceKey] = bitmap
                        val finalBitmap = bitmap

                        imageView.post {
                            if (imageView.tag == deviceKey) {
                                imageView.setImageBitmap(finalBitmap)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Base64解码失败，继续使用默认图片
                }
            }.start()
        } catch (e: Exception) {
            // 任何错误都不会导致闪退
        }
    }

    private fun processImageOrientation(base64Image: String): String {
        try {
            val cleanBase64 = if (base64Image.startsWith("data:image")) {
                base64Image.substring(base64Image.indexOf(",") + 1)
            } else {
                base64Image
            }

            val imageBytes = Base64.decode(cleanBase64, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

            if (bitmap == null) return base64Image

            val isLandscape = bitmap.width > bitmap.height

            if (isLandscape) {
                val matrix = Matrix()
                matrix.postRotate(90f)

                val rotatedBitmap = Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
                )

                val byteArrayOutputStream = ByteArrayOutputStream()
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, byteArrayOutputStream)
                val rotatedBase64 = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)

                if (rotatedBitmap != bitmap) {
                    rotatedBitmap.recycle()
                }
                bitmap.recycle()

                return "data:image/jpeg;base64,$rotatedBase64"
            } else {
                bitmap.recycle()
                return base64Image
            }
        } catch (e: Exception) {
            return base64Image
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardView: CardView = itemView.findViewById(R.id.card_device)
        val imgPreview: ImageView = itemView.findViewById(R.id.img_device_preview)
        private val tvTime: TextView = itemView.findViewById(R.id.tv_device_time)
        private val tvName: TextView = itemView.findViewById(R.id.tv_device_name)
        val btnSettings: ImageView = itemView.findViewById(R.id.btn_device_settings)
        private val offlineOverlay: View = itemView.findViewById(R.id.offline_overlay)

        fun bind(device: DeviceInfo) {
            // 显示格式：VIP5 安卓13 Redmi K50 Ultra
            val vipLevel = vipLevelMap[device.vip_id]?.vip_name ?: device.vip_level
            // The name from vipLevelMap for vip_id is used first; without a match, the device's
            // own vip_level text is used.
            val deviceInfo = "$vipLevel ${device.android_version} ${device.nick_name}"

            // 创建带颜色的文字
            val spannableString = SpannableString(deviceInfo)

            // 根据VIP等级设置不同颜色
            val normalizedVipLevel = vipLevel.trim().lowercase(Locale.getDefault())
            // Matching is on the trimmed, lowercased prefix: " SVIP3" becomes svip3 and gets
            // holo_purple, and any level not starting with one of the four prefixes gets
            // holo_blue_light.
            val color = when {
                normalizedVipLevel.startsWith("gvip") -> Color.parseColor("#D4E6F1")    // 超浅蓝
                normalizedVipLevel.startsWith("kvip") -> Color.parseColor("#FFE6A3")    // 淡黄色
                normalizedVipLevel.startsWith("svip") -> ContextCompat.getColor(itemView.context, android.R.color.holo_purple)
                normalizedVipLevel.startsWith("vip")  -> Color.parseColor("#A8E6CF")    // 青草绿
                else -> ContextCompat.getColor(itemView.context, android.R.color.holo_blue_light)
            }

            // 为VIP部分设置颜色
            spannableString.setSpan(
                ForegroundColorSpan(color),
                0,
                "$vipLevel ${device.android_version}".length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // Only the level and the Android version are coloured, because the span ends at their
            // combined length and leaves the nick name in the default colour.
            tvName.text = spannableString

            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val endDate = sdf.parse(device.over_time)
                val now = Date()

                // An over_time that cannot be parsed throws and shows 未知; a null parse or a time
                // that is not after now shows 已过期.
                if (endDate != null && endDate.after(now)){
                    val diff = endDate.time - now.time
                    val hours = TimeUnit.MILLISECONDS.toHours(diff)
                    val minutes = TimeUnit.MILLISECONDS.toMinutes(diff)

                    // The largest unit is shown, truncated to a whole number: 50 hours shows 2天,
                    // 3h10m shows 3h and 45 minutes shows 45m; minutes is only used below one
                    // hour, so it stays under 60.
                    tvTime.text = when {
                        hours >= 24 -> "${hours/24}天"
                        hours >= 1 -> "${hours}h"
                        else -> "${minutes}m"
                    }
                } else {
                    tvTime.text = "已过期"

                }
            } catch (e: Exception) {
                tvTime.text = "未知"

            }

            offlineOverlay.visibility = if (device.online_status) View.GONE else View.VISIBLE
        }
    }
}
