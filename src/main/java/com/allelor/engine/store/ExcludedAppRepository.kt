/*
 * Stores a set of excluded apps and takes a timestamp when an app is added.
 */
package com.allelor.engine.store

import com.allelor.engine.model.AppUnit

interface ExcludedAppRepository {
    fun add(app: AppUnit, nowMs: Long = System.currentTimeMillis())
    fun contains(app: AppUnit): Boolean
    fun all(): List<AppUnit>
    fun remove(app: AppUnit)
}
