/*
 * Keeps string settings in a settings table, falling back to SettingsKeys defaults when no row
 * exists; the typed getters parse what get returns.
 */
package com.allelor.capture.store

import com.allelor.engine.store.SettingsKeys

class SqlSettingsStore(private val session: SqlSession) : SettingsStore {

    override fun get(key: String): String? {
        val stored = session.query(
            "SELECT value FROM settings WHERE key = ?",
            listOf(key),
        ).firstOrNull()?.string("value")
        // A stored row wins; otherwise the default, which may be null.
        return stored ?: SettingsKeys.defaultOf(key)
    }

    override fun all(): Map<String, String> {
        val out = linkedMapOf<String, String>()
        // Defaults go in first so stored rows override them; rows without a key are skipped.
        out.putAll(SettingsKeys.DEFAULTS)
        for (row in session.query("SELECT key, value FROM settings")) {
            out[row.string("key") ?: continue] = row.string("value").orEmpty()
        }
        return out
    }

    override fun put(key: String, value: String) {
        // Upsert, so each key keeps one row.
        session.execute(
            "INSERT INTO settings(key, value) VALUES(?, ?) " +
                "ON CONFLICT(key) DO UPDATE SET value = excluded.value",
            listOf(key, value),
        )
    }

    override fun getInt(key: String, fallback: Int): Int =
        get(key)?.toIntOrNull() ?: fallback

    /**
     * Case-insensitive, so "TRUE" gives true; "yes" gives the fallback.
     */
    override fun getBoolean(key: String, fallback: Boolean): Boolean =
        when (get(key)?.lowercase()) {
            "1", "true" -> true
            "0", "false" -> false
            else -> fallback
        }
}
