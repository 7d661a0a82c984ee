/*
 * Stores excluded apps as (package_name, user_id) rows in excluded_apps, binding the trailing
 * arguments to the ? placeholders in order.
 */
package com.allelor.engine.store

import com.allelor.engine.model.AppUnit

class JdbcExcludedAppRepository(private val db: JdbcDatabase) : ExcludedAppRepository {

    /**
     * Orders rows by package, then user, so the listing is stable.
     */
    override fun all(): List<AppUnit> =
        db.query("SELECT package_name, user_id FROM excluded_apps ORDER BY package_name, user_id") {
            AppUnit(it.getString(1), it.getInt(2))
        }

    /**
     * Returns true when at least one row matches; the selected constant only marks the row.
     */
    override fun contains(app: AppUnit): Boolean =
        db.query(
            "SELECT 1 FROM excluded_apps WHERE package_name = ? AND user_id = ?",
            app.packageName, app.userId,
        ) { it.getInt(1) }.isNotEmpty()

    /**
     * INSERT OR IGNORE makes adding an app that is already excluded a no-op.
     */
    override fun add(app: AppUnit, nowMs: Long) {
        db.update(
            "INSERT OR IGNORE INTO excluded_apps(package_name, user_id, created_at) VALUES(?, ?, ?)",
            app.packageName, app.userId, nowMs,
        )
    }

    override fun remove(app: AppUnit) {
        db.update(
            "DELETE FROM excluded_apps WHERE package_name = ? AND user_id = ?",
            app.packageName, app.userId,
        )
    }
}
