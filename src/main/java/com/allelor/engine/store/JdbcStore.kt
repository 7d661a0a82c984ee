package com.allelor.engine.store

import java.nio.file.Path

/**
 * JDBC-backed store: exposes the repositories over one [JdbcDatabase].
 *
 * On construction every statement in [Schema.ALL] is run, then `meta` records the
 * schema and engine versions.
 *
 * [atomically] runs a block through [JdbcDatabase.transaction]; [close] closes the
 * underlying [JdbcDatabase].
 */
class JdbcStore(val database: JdbcDatabase) : AtomicRunner, AutoCloseable {

    val rules = JdbcRuleRepository(database)
    val records = JdbcRecordRepository(database)
    val excludedApps = JdbcExcludedAppRepository(database)
    val settings = JdbcSettingsRepository(database)
    val actionQueue = JdbcActionQueueRepository(database)
    val importService = ImportService(rules, excludedApps, settings, this)

    /**
     * Kotlin runs property initialisers and init blocks in declaration order, so the repositories
     * above already exist when the schema is created.
     */
    init {
        createSchema()
    }

    /**
     * Runs on every construction, also against an existing database file, so every statement in
     * Schema.ALL is executed again on each open.
     */
    fun createSchema() {
        database.connection.createStatement().use { statement ->
            for (ddl in Schema.ALL) statement.executeUpdate(ddl)
        }
        // Adds `ml_feedback.meta_json` only when it is missing, so this stays idempotent.
        if (!feedbackMetaColumnExists()) {
            database.connection.createStatement().use { statement ->
                statement.executeUpdate("ALTER TABLE ml_feedback ADD COLUMN meta_json TEXT")
            }
        }
        // Overwrites any earlier values, so after an open `meta` holds the versions written here.
        putMeta("schema_version", "1")
        putMeta("engine_version", "1.0.0")
    }

    fun meta(key: String): String? =
        database.query("SELECT value FROM meta WHERE key = ?", key) { it.getString(1) }.firstOrNull()

    private fun feedbackMetaColumnExists(): Boolean =
        database.query("PRAGMA table_info(ml_feedback)") { it.getString("name") }.contains("meta_json")

    private fun putMeta(key: String, value: String) {
        database.update(
            "INSERT INTO meta(key, value) VALUES(?, ?) ON CONFLICT(key) DO UPDATE SET value = excluded.value",
            key, value,
        )
    }

    /**
     * The block's result is returned as the transaction's result.
     */
    override fun <T> atomically(block: () -> T): T = database.transaction(block)

    override fun close() = database.close()

    companion object {
        /** Opens the database at the JDBC [url]. */
        fun open(url: String): JdbcStore = JdbcStore(JdbcDatabase.open(url))

        /** Opens an in-memory database. */
        fun inMemory(): JdbcStore = JdbcStore(JdbcDatabase.inMemory())

        /** Opens the database file at [path]. */
        fun file(path: Path): JdbcStore = JdbcStore(JdbcDatabase.file(path))
    }
}
