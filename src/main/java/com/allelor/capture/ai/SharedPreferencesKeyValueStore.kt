/*
 * Adapts SharedPreferences to the key-value interface. Reads pass their defaults straight through,
 * and each put applies a one-key edit.
 */
package com.allelor.capture.ai

import android.content.SharedPreferences

/** 生产实现：委托给绑定文件的 [SharedPreferences]（apply 异步落盘）。 */
internal class SharedPreferencesKeyValueStore(
    private val prefs: SharedPreferences,
) : AiKeyValueStore {
    override fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        prefs.getBoolean(key, defaultValue)

    override fun getInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)

    override fun getLong(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)

    /**
     * Each write opens its own editor, so a setter that changes several keys makes several
     * separate apply calls rather than one batch.
     */
    override fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    override fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    override fun putLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }
}
