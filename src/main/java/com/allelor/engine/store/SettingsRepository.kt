/*
 * Declares string key-value settings storage, read one key at a time or all together.
 */
package com.allelor.engine.store

/** 应用设置持久化。 */
interface SettingsRepository {
    fun get(key: String): String?
    fun put(key: String, value: String)
    fun all(): Map<String, String>
}
