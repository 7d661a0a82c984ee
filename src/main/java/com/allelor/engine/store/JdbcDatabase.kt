/*
 * Wraps one SQLite JDBC connection, which is created only through the companion factories; they
 * load the driver and enable foreign keys first. transaction turns off auto-commit so a block's
 * statements commit or roll back together.
 */
package com.allelor.engine.store

import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager

/** Opens a SQLite JDBC connection with foreign key enforcement turned on. */
class JdbcDatabase private constructor(val connection: Connection) : AutoCloseable {

    companion object {
        fun open(url: String): JdbcDatabase {
            Class.forName("org.sqlite.JDBC")
            val jdbc = DriverManager.getConnection(url)
            // SQLite enforces foreign keys per connection, so this must run on every new
            // connection.
            jdbc.createStatement().use { it.execute("PRAGMA foreign_keys = ON") }
            return JdbcDatabase(jdbc)
        }

        /**
         * Each in-memory connection has its own empty database, which is discarded on close.
         */
        fun inMemory(): JdbcDatabase = open("jdbc:sqlite::memory:")

        fun file(path: Path): JdbcDatabase {
            return open("jdbc:sqlite:" + path.toAbsolutePath())
        }
    }

    /** Runs [block] inside a transaction, committing on success and rolling back on failure. */
    fun <T> transaction(block: () -> T): T {
        val previous = connection.autoCommit
        connection.autoCommit = false
        return try {
            val result = block()
            connection.commit()
            result
        } catch (failure: Throwable) {
            connection.rollback()
            throw failure
        } finally {
            // Runs on both success and failure paths and restores the caller's earlier auto-commit
            // mode.
            connection.autoCommit = previous
        }
    }

    override fun close() {
        connection.close()
    }
}
