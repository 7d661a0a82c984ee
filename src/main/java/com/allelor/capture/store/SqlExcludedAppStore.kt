/*
 * Keeps a set of excluded apps in the excluded_apps table through a SqlSession, with each entry
 * keyed by its package name and user id. Reads turn rows back into AppUnit values. Writes report
 * through their Boolean result whether a row actually changed.
 */
package com.allelor.capture.store

import com.allelor.engine.model.AppUnit

/**
 * 基于 [SqlSession] 的 SQL 版 [ExcludedAppStore]。
 */
class SqlExcludedAppStore(private val session: SqlSession) : ExcludedAppStore {

    /**
     * The list is sorted by package and then by user, so its order stays stable between calls. A
     * null column falls back to an empty name or to user 0.
     */
    override fun all(): List<AppUnit> =
        session.query("SELECT package_name, user_id FROM excluded_apps ORDER BY package_name ASC, user_id ASC")
            .map { row ->
                AppUnit(
                    packageName = row.string("package_name").orEmpty(),
                    userId = row.int("user_id") ?: 0,
                )
            }

    override fun contains(app: AppUnit): Boolean =
        session.query(
            "SELECT 1 AS one FROM excluded_apps WHERE package_name = ? AND user_id = ?",
            listOf(app.packageName, app.userId),
        ).isNotEmpty()

    override fun add(app: AppUnit, nowMs: Long): Boolean {
        val affected = session.execute(
            "INSERT OR IGNORE INTO excluded_apps(package_name, user_id, created_at) VALUES(?, ?, ?)",
            listOf(app.packageName, app.userId, nowMs),
        )
        // INSERT OR IGNORE reports 0 affected rows when the insert is skipped, so false means
        // nothing new was stored.
        return affected > 0
    }

    override fun remove(app: AppUnit): Boolean {
        val affected = session.execute(
            "DELETE FROM excluded_apps WHERE package_name = ? AND user_id = ?",
            listOf(app.packageName, app.userId),
        )
        // Returns false when no row matched the pair.
        return affected > 0
    }
}
