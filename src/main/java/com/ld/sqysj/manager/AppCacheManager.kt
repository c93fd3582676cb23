/*
 * Keeps a list of installed, user-visible apps in three places: memory, a JSON file in the app's
 * cache directory, and a map of icons, so screens can show app info without asking the package
 * manager each time. preloadApps tries the file first and reports on the main thread, then rescans
 * in the background; if the file can't be used, it scans right away. scanAndCacheApps is the only
 * source of fresh data: it filters, sorts, swaps the list under its lock, sets isLoaded and saves
 * the file together with a version number in shared preferences. loadFromCache accepts the file
 * only when that stored version matches, and clearCache undoes all three stores. Icons are never
 * serialized, so CachedAppInfo.toAppInfo fills them in lazily.
 */
package com.ld.sqysj.manager

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ld.sqysj.CloudDiskActivity
import java.io.File
import java.text.Collator
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 应用列表缓存管理器
 * 负责预加载、缓存和管理应用信息
 */
object AppCacheManager {
    private const val TAG = "AppCacheManager"
    /**
     * This single name under context.cacheDir is used by load, save and clear.
     */
    private const val CACHE_FILE = "cached_apps.json"
    private const val CACHE_VERSION_KEY = "app_cache_version"
    /**
     * loadFromCache compares this with the int stored in shared preferences, which reads as 0 when
     * absent, so changing it makes every existing file count as invalid.
     */
    private const val CURRENT_CACHE_VERSION = 1
    
    // 缓存的应用信息
    // A rescan replaces it on an IO thread, so it is read and written under its own lock.
    private val appInfoCache = mutableListOf<CachedAppInfo>()
    // 缓存的应用图标
    private val iconCache = ConcurrentHashMap<String, Drawable>()
    
    // 缓存是否已加载
    private var isLoaded = false
    
    /**
     * 可序列化的应用信息缓存
     */
    data class CachedAppInfo(
        val packageName: String,
        val name: String,
        val versionName: String,
        val size: Long,
        val apkPath: String
    ) {
        // 转换为完整的 AppInfo（包含 Drawable）
        fun toAppInfo(context: Context): CloudDiskActivity.AppInfo {
            // A cached drawable is used first. On a miss the package manager is asked and the
            // result is stored. If that call throws, the platform default icon is returned but not
            // stored, so the next call asks again.
            val icon = iconCache[packageName] ?: run {
                try {
                    context.packageManager.getApplicationIcon(packageName).also {
                        iconCache[packageName] = it
                    }
                } catch (e: Exception) {
                    // 返回默认图标
                    context.resources.getDrawable(android.R.drawable.sym_def_app_icon, null)
                }
            }
            // Every field except the icon is copied straight from the cached record.
            return CloudDiskActivity.AppInfo(
                packageName = packageName,
                name = name,
                versionName = versionName,
                size = size,
                icon = icon,
                apkPath = apkPath
            )
        }
    }
    
    /**
     * 预加载应用列表
     */
    fun preloadApps(context: Context, callback: ((Boolean, String) -> Unit)? = null) {
        // Each call starts a new scope that is tied to no lifecycle, so the work keeps running
        // after the caller is gone. Callbacks are always switched to Main.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d(TAG, "开始预加载应用列表...")
                
                // 先尝试从缓存加载
                if (loadFromCache(context)) {
                    Log.d(TAG, "从缓存加载应用列表成功，共${appInfoCache.size}个应用")
                    // The callback fires before the background rescan, so callers first see the
                    // list as it was saved. A later rescan replaces appInfoCache without calling
                    // back again.
                    withContext(Dispatchers.Main) {
                        callback?.invoke(true, "从缓存加载完成")
                    }
                    
                    // 后台更新缓存
                    updateCacheInBackground(context)
                    return@launch
                }
                
                // 缓存不存在或无效，重新扫描
                Log.d(TAG, "缓存无效，开始重新扫描应用...")
                // Reached when the file is missing, has the wrong version or fails to parse, since
                // each of these makes loadFromCache return false.
                val success = scanAndCacheApps(context)
                
                withContext(Dispatchers.Main) {
                    callback?.invoke(success, if (success) "应用列表加载完成" else "应用列表加载失败")
                }
            } catch (e: Exception) {
                Log.e(TAG, "预加载应用列表失败", e)
                withContext(Dispatchers.Main) {
                    callback?.invoke(false, "预加载失败: 与服务器连接异常")
                }
            }
        }
    }
    
    /**
     * 获取缓存的应用列表
     * 如果缓存未加载，会先加载
     */
    fun getCachedApps(context: Context): List<CloudDiskActivity.AppInfo> {
        // On the first use this reads the file on the caller's thread. If nothing loads, isLoaded
        // stays false and the next call tries again.
        if (!isLoaded) {
            loadFromCache(context)
        }
        
        // The list is copied under the lock and converted outside it, so icon lookups don't block
        // a rescan.
        return synchronized(appInfoCache) { appInfoCache.toList() }.map { it.toAppInfo(context) }
    }
    
    /**
     * 检查缓存是否有效
     */
    fun hasCachedApps(context: Context): Boolean {
        if (!isLoaded) {
            loadFromCache(context)
        }
        // An empty scan result also gives false here, the same as having no cache.
        return appInfoCache.isNotEmpty()
    }
    
    /**
     * 刷新应用列表（强制重新扫描）
     */
    fun refreshApps(context: Context, callback: ((Boolean, String) -> Unit)? = null) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d(TAG, "开始强制刷新应用列表...")
                // Unlike preloadApps, this ignores the file and always scans.
                val success = scanAndCacheApps(context)
                
                withContext(Dispatchers.Main) {
                    callback?.invoke(success, if (success) "应用列表刷新完成" else "应用列表刷新失败")
                }
            } catch (e: Exception) {
                Log.e(TAG, "刷新应用列表失败", e)
                withContext(Dispatchers.Main) {
                    callback?.invoke(false, "刷新失败: 与服务器连接异常")
                }
            }
        }
    }
    
    /**
     * 扫描并缓存应用列表
     */
    private suspend fun scanAndCacheApps(context: Context): Boolean = withContext(Dispatchers.IO) {
        try {
            val packageManager = context.packageManager
            val appList = mutableListOf<CachedAppInfo>()
            
            // 获取所有应用
            val packages = packageManager.getInstalledApplications(
                PackageManager.GET_META_DATA or PackageManager.GET_SHARED_LIBRARY_FILES
            )
            
            for (app in packages) {
                // Each package has its own try, so one bad entry is skipped instead of ending the
                // whole scan.
                try {
                    // 过滤系统应用
                    if (!isUserVisibleApp(packageManager, app)) {
                        continue
                    }
                    
                    val appName = packageManager.getApplicationLabel(app).toString()
                    // Apps with a blank label are left out of the list.
                    if (appName.isBlank()) continue
                    
                    val versionInfo = try {
                        packageManager.getPackageInfo(app.packageName, 0)
                    } catch (e: Exception) {
                        null
                    }
                    // Missing package info or a null versionName becomes an empty string.
                    val versionName = versionInfo?.versionName ?: ""
                    
                    val apkFile = File(app.sourceDir)
                    val appSize = try {
                        // Only the base APK at sourceDir is measured. File.length gives 0 for a
                        // missing file rather than throwing.
                        apkFile.length()
                    } catch (e: Exception) {
                        0L
                    }
                    
                    val apkPath = app.sourceDir
                    
                    // 缓存图标
                    val icon = try {
                        packageManager.getApplicationIcon(app)
                    } catch (e: Exception) {
                        context.resources.getDrawable(android.R.drawable.sym_def_app_icon, null)
                    }
                    // Icons loaded here fill iconCache, so later toAppInfo calls in this process
                    // don't look them up again.
                    iconCache[app.packageName] = icon
                    
                    appList.add(CachedAppInfo(
                        packageName = app.packageName,
                        name = appName,
                        versionName = versionName,
                        size = appSize,
                        apkPath = apkPath
                    ))
                } catch (e: Exception) {
                    Log.e(TAG, "处理应用信息时出错: 与服务器连接异常")
                }
            }
            
            // 按应用名称排序
            val collator = Collator.getInstance(Locale.CHINA)
            // Names are ordered by the Collator rules for Locale.CHINA rather than by raw
            // character codes.
            appList.sortWith { a, b -> collator.compare(a.name, b.name) }
            
            // 更新缓存
            synchronized(appInfoCache) {
                // The list is swapped only after the full scan, so readers never see a partial
                // result.
                appInfoCache.clear()
                appInfoCache.addAll(appList)
            }
            isLoaded = true
            
            // 保存到文件
            saveToCache(context)
            
            Log.d(TAG, "应用扫描完成，共${appInfoCache.size}个应用")
            // This is still true when saving fails, because saveToCache catches and logs its own
            // errors.
            true
        } catch (e: Exception) {
            Log.e(TAG, "扫描应用失败", e)
            false
        }
    }
    
    /**
     * 从缓存文件加载
     */
    private fun loadFromCache(context: Context): Boolean {
        return try {
            val cacheFile = File(context.cacheDir, CACHE_FILE)
            if (!cacheFile.exists()) {
                Log.d(TAG, "缓存文件不存在")
                return false
            }
            
            // 检查版本
            val prefs = context.getSharedPreferences("app_cache_prefs", Context.MODE_PRIVATE)
            // With no stored value, 0 is read, which doesn't match the current version, so the
            // file is rejected.
            val cachedVersion = prefs.getInt(CACHE_VERSION_KEY, 0)
            if (cachedVersion != CURRENT_CACHE_VERSION) {
                Log.d(TAG, "缓存版本不匹配，需要重新扫描")
                return false
            }
            
            // 读取缓存
            val json = cacheFile.readText()
            val type = object : TypeToken<List<CachedAppInfo>>() {}.type
            // The parsed list replaces the whole in-memory list below. If parsing throws, the
            // outer catch returns false and the old contents stay.
            val cachedApps: List<CachedAppInfo> = Gson().fromJson(json, type)
            
            synchronized(appInfoCache) {
                appInfoCache.clear()
                appInfoCache.addAll(cachedApps)
            }
            isLoaded = true
            
            Log.d(TAG, "从缓存加载${appInfoCache.size}个应用")
            true
        } catch (e: Exception) {
            Log.e(TAG, "从缓存加载失败", e)
            false
        }
    }
    
    /**
     * 保存到缓存文件
     */
    private fun saveToCache(context: Context) {
        try {
            val cacheFile = File(context.cacheDir, CACHE_FILE)
            // The snapshot is taken under the lock so a concurrent rescan can't change the list
            // while Gson walks it.
            val json = Gson().toJson(synchronized(appInfoCache) { appInfoCache.toList() })
            cacheFile.writeText(json)
            
            // 保存版本
            val prefs = context.getSharedPreferences("app_cache_prefs", Context.MODE_PRIVATE)
            // The version is written only after writeText succeeds. If the write throws, the
            // stored version stays as it was. apply saves asynchronously.
            prefs.edit().putInt(CACHE_VERSION_KEY, CURRENT_CACHE_VERSION).apply()
            
            Log.d(TAG, "应用列表已保存到缓存")
        } catch (e: Exception) {
            Log.e(TAG, "保存缓存失败", e)
        }
    }
    
    /**
     * 后台更新缓存
     */
    private fun updateCacheInBackground(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d(TAG, "开始后台更新应用缓存...")
                // The Boolean result is ignored, and a failed rescan leaves the loaded list in
                // place.
                scanAndCacheApps(context)
                Log.d(TAG, "后台更新应用缓存完成")
            } catch (e: Exception) {
                Log.e(TAG, "后台更新缓存失败", e)
            }
        }
    }
    
    /**
     * 检查是否是用户可见的应用
     */
    private fun isUserVisibleApp(packageManager: PackageManager, app: ApplicationInfo): Boolean {
        val intent = packageManager.getLaunchIntentForPackage(app.packageName)
        // Any launchable app is kept. Otherwise the app is kept only if it isn't a system app, or
        // if it is an updated system app. For example, a system service with no launcher activity
        // and no update is dropped.
        if (intent != null) {
            return true // 用户可启动的应用
        }
        
        // 如果是系统应用但有更新，也保留
        return !(app.flags and ApplicationInfo.FLAG_SYSTEM != 0) || 
               (app.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0)
    }
    
    /**
     * 清除缓存
     */
    fun clearCache(context: Context) {
        try {
            // Memory, icons, file and version are all reset, so the next preloadApps falls through
            // to a full scan.
            synchronized(appInfoCache) { appInfoCache.clear() }
            iconCache.clear()
            isLoaded = false
            
            // 删除缓存文件
            val cacheFile = File(context.cacheDir, CACHE_FILE)
            if (cacheFile.exists()) {
                // The Boolean result of delete is not checked. Because the version key is removed
                // below, any file left behind would still be rejected.
                cacheFile.delete()
            }
            
            // 清除版本
            context.getSharedPreferences("app_cache_prefs", Context.MODE_PRIVATE)
                .edit()
                .remove(CACHE_VERSION_KEY)
                .apply()
            
            Log.d(TAG, "应用缓存已清理")
        } catch (e: Exception) {
            Log.e(TAG, "清理缓存失败", e)
        }
    }
}
