/*
 * Persists the whitelist page's two switches and its custom package list in one private
 * SharedPreferences file. state() combines the switch values loaded through
 * AndroidConversationGateSettings with the stored list into a ConversationWhitelistUi.State.
 */
package org.allelor.app.ui

import android.content.Context
import android.content.SharedPreferences

import com.allelor.capture.android.AndroidConversationGateSettings

/**
 * 真人会话白名单持久化:白名单开关 + 兜底开关 + 自定义名单,落同一份
 * `notifyfilter_settings` SharedPreferences。开关读走 AndroidConversationGateSettings;
 * 清空名单 = 退回内置名单。
 */
class ConversationWhitelistStore(context: Context) {
    /**
     * Keeps the application context, not the caller's, because the store is constructed with an
     * Activity.
     */
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("notifyfilter_settings", Context.MODE_PRIVATE)

    /** 当前生效状态(开关取自 AndroidConversationGateSettings)。 */
    fun state(): ConversationWhitelistUi.State {
        val policy = AndroidConversationGateSettings(app).load()
        return ConversationWhitelistUi.stateOf(policy.whitelistEnabled, policy.fallbackIm, rawWhitelist())
    }

    /**
     * Returns an empty string when no custom list is stored, and stateOf treats that as the
     * built-in list.
     */
    fun rawWhitelist(): String = prefs.getString("conversation_whitelist", null).orEmpty()

    fun setEnabled(value: Boolean) {
        prefs.edit().putBoolean("conversation_whitelist_enabled", value).apply()
    }

    fun setFallbackIm(value: Boolean) {
        prefs.edit().putBoolean("conversation_fallback_im", value).apply()
    }

    /** 保存自定义名单;清空 => 退回内置清单。 */
    fun setWhitelist(csv: String) {
        val normalized = ConversationWhitelistUi.normalize(csv)
        prefs.edit().apply {
            // Input that normalizes to nothing removes the key, so rawWhitelist() returns empty
            // again.
            if (normalized.isEmpty()) remove("conversation_whitelist")
            else putString("conversation_whitelist", normalized)
        }.apply()
    }
}
