package com.allelor.capture.android

import android.os.Bundle

import com.allelor.capture.ExtrasView

/**
 * Android 实现：将 [Bundle] 适配为共享的 [ExtrasView] 接口。
 *
 * 设计说明（Design notes）：
 *   - Android 上的 [Bundle] 是类型无关的 [Any?]。本适配器暴露一个最小接口，使 shared
 *     提取器（extractor）无需感知 Android。
 *   - 仅将 [CharSequence] 与 [Number] / [Boolean] 视为可见；其他类型返回 null。
 */
class BundleExtrasView(private val extras: Bundle?) : ExtrasView {
    override fun charSequence(key: String): CharSequence? {
        // A null bundle reads as null for every key.
        val value = extras?.get(key)
        return when (value) {
            is CharSequence -> value
            is Number -> value.toString()
            is Boolean -> value.toString()
            else -> null
        }
    }

    /**
     * containsKey is true even for a key mapped to null.
     */
    override fun contains(key: String): Boolean = extras?.containsKey(key) ?: false
}
