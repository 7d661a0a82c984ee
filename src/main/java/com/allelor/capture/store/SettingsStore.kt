/*
 * Declares string key-value access to global settings, with typed reads that fall back to a given
 * default.
 */
package com.allelor.capture.store

/** 全局设置 kv 访问接口。 */
interface SettingsStore {
    fun get(key: String): String?
    fun getInt(key: String, fallback: Int): Int
    fun getBoolean(key: String, fallback: Boolean): Boolean
    fun put(key: String, value: String)

    /** 全部 kv。 */
    fun all(): Map<String, String>
}
