/*
 * Contract for the excluded-app list, which EngineStore exposes through a SqlExcludedAppStore
 * built on its session.
 */
package com.allelor.capture.store

import com.allelor.engine.model.AppUnit

/**
 * 排除 App 清单。
 */
interface ExcludedAppStore {
    fun add(app: AppUnit, nowMs: Long = System.currentTimeMillis()): Boolean
    fun contains(app: AppUnit): Boolean
    fun remove(app: AppUnit): Boolean
    fun all(): List<AppUnit>
}
