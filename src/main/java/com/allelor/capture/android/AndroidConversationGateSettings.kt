/*
 * Reads three conversation-gate settings from a private SharedPreferences file and passes them to
 * ConversationGateSettings.policyOf, which builds the ConversationGatePolicy. Each load call
 * re-reads the file, so values written elsewhere show up on the next call.
 */
package com.allelor.capture.android

import android.content.Context
import android.content.SharedPreferences

import com.allelor.capture.ConversationGatePolicy
import com.allelor.capture.ConversationGateSettings

/**
 * Android 实现：通知类型识别设置的 SharedPreferences 持久化层。
 *
 * 设计说明：
 *   - 读取 `notifyfilter_settings` SharedPreferences 文件中的
 *     conversation_whitelist_enabled / conversation_whitelist / conversation_fallback_im，
 *     交由 [ConversationGateSettings.policyOf] 组装为策略。
 *
 * 线程安全性（Thread safety）：
 *   - [load] 不持有可变状态；多线程并发读取 SharedPreferences 由 Android 内部处理。
 */
class AndroidConversationGateSettings(context: Context) {
    /**
     * Taking applicationContext means this instance holds no reference to a shorter-lived caller
     * context.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * 读取当前用户的会话识别策略；布尔项缺失时默认为 true。
     */
    fun load(): ConversationGatePolicy = ConversationGateSettings.policyOf(
        prefs.getBoolean(KEY_WHITELIST_ENABLED, true),
        prefs.getString(KEY_WHITELIST_PACKAGES, null),
        prefs.getBoolean(KEY_FALLBACK_TO_USER_IM_UNKNOWN, true),
    )

    private companion object {
        // File and key names must match those used wherever these settings are written; a mismatch
        // silently yields the defaults true, null and true.
        const val PREFS_NAME = "notifyfilter_settings"
        const val KEY_WHITELIST_ENABLED = "conversation_whitelist_enabled"
        const val KEY_WHITELIST_PACKAGES = "conversation_whitelist"
        const val KEY_FALLBACK_TO_USER_IM_UNKNOWN = "conversation_fallback_im"
    }
}
