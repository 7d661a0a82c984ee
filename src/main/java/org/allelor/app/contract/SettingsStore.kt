/*
 * Declares suspend reads and writes, plus a flow to watch each setting key.
 */
package org.allelor.app.contract

import kotlinx.coroutines.flow.Flow

/** 设置项的存取，值以 JSON 字符串表示。 */
interface SettingsStore {
    suspend fun get(key: String): String?
    suspend fun put(key: String, valueJson: String)
    fun observe(key: String): Flow<String?>
}
