package com.allelor.capture.ai

/** Key-value storage behind [AiSettingsStore]; in production [SharedPreferencesKeyValueStore]. */
internal interface AiKeyValueStore {
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
    fun getInt(key: String, defaultValue: Int): Int
    fun getLong(key: String, defaultValue: Long): Long
    fun putBoolean(key: String, value: Boolean)
    fun putInt(key: String, value: Int)
    fun putLong(key: String, value: Long)
}
