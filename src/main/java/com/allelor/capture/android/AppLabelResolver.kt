package com.allelor.capture.android

import android.content.pm.PackageManager

import java.util.HashMap

/**
 * Android 实现：解析 packageName -> 已本地化应用标签（localized app label）。
 *
 * 设计说明（Design notes）：
 *   - 解析结果（包括失败时的 null）按包名缓存，避免重复查询同一标签。
 *
 * 线程安全性（Thread safety）：
 *   - 对缓存的访问通过对 cache 加锁（synchronized）保护。
 */
class AppLabelResolver(private val packageManager: PackageManager) {
    private val cache = HashMap<String, String?>()

    /**
     * 返回 [packageName] 的已本地化显示名称；若 [PackageManager] 无法解析该应用，
     * 则返回 `null`。
     */
    fun labelOf(packageName: String): String? {
        // The lookup runs outside the lock. Two concurrent misses for one package may both query,
        // and the later write wins.
        synchronized(cache) {
            if (cache.containsKey(packageName)) return cache[packageName]
        }
        val label = try {
            packageManager.getApplicationInfo(packageName, 0).loadLabel(packageManager).toString()
        } catch (_: Throwable) {
            null
        }
        synchronized(cache) { cache[packageName] = label }
        return label
    }

    /** 清空标签缓存。 */
    fun clear() {
        synchronized(cache) { cache.clear() }
    }
}
