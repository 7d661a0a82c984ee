/*
 * Stores excluded package names as a JSON array string under one settings key; each add or remove
 * reads the list, edits it and writes a whole new settings map.
 */
package org.allelor.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray

/**
 * ExcludedAppStore 的 fake 实现——把 packageName 列表以 JSON 存进 FakeRepository 的 settings
 * 状态（键 "excluded_apps"）。
 */
internal class FakeExcludedAppStore(private val repository: FakeRepository) : ExcludedAppStore {
    override suspend fun list(): List<String> = read()

    /**
     * Maps every settings emission through raw, so observers see updates from add and remove.
     */
    override fun observe(): Flow<List<String>> = repository.settingsState.map(::raw)

    override suspend fun add(packageName: String) {
        // distinct drops duplicates, so adding a package already present leaves the list
        // unchanged.
        repository.settingsState.value = repository.settingsState.value +
            ("excluded_apps" to JSONArray((read() + packageName).distinct()).toString())
    }

    override suspend fun remove(packageName: String) {
        repository.settingsState.value = repository.settingsState.value +
            ("excluded_apps" to JSONArray(read().filterNot { it == packageName }).toString())
    }

    private fun read(): List<String> = raw(repository.settingsState.value)

    /** 解析失败时返回空列表，并丢弃空白项。 */
    internal fun raw(settings: Map<String, String>): List<String> {
        // A missing key defaults to an empty array.
        val array = runCatching { JSONArray(settings["excluded_apps"] ?: "[]") }.getOrNull()
            ?: return emptyList()
        return (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }
    }
}
