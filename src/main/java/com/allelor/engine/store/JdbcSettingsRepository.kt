/*
 * Keeps string settings in the `settings` table and falls back to SettingsKeys defaults for keys
 * that were never stored.
 */
package com.allelor.engine.store

class JdbcSettingsRepository(private val db: JdbcDatabase) : SettingsRepository {

    override operator fun get(key: String): String? =
        db.query("SELECT value FROM settings WHERE key = ?", key) { it.getString(1) }
            .firstOrNull() ?: SettingsKeys.defaultOf(key)

    override fun put(key: String, value: String) {
        db.update(
            "INSERT INTO settings(key, value) VALUES(?, ?) ON CONFLICT(key) DO UPDATE SET value = excluded.value",
            key, value,
        )
    }

    override fun all(): Map<String, String> {
        // Starts from the defaults so that stored values replace them key by key and unset keys
        // still appear.
        val out = LinkedHashMap(SettingsKeys.DEFAULTS)
        db.query("SELECT key, value FROM settings") { it.getString(1) to it.getString(2) }
            .forEach { (k, v) -> out[k] = v }
        return out
    }
}
