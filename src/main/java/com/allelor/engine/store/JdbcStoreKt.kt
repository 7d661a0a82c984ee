@file:JvmName("JdbcStoreKt")

package com.allelor.engine.store

import java.sql.ResultSet

/** Runs a read [sql] with positional [args], mapping each row via [mapper]. The
 *  ResultSet is per-call (JDBC), so no shared-cursor concerns. */
fun <T> JdbcDatabase.query(sql: String, vararg args: Any?, mapper: (ResultSet) -> T): List<T> =
    connection.prepareStatement(sql).use { ps ->
        args.forEachIndexed { i, a -> ps.setObject(i + 1, a) }
        // The mapper must read what it needs from the current row; the ResultSet is closed once
        // this block ends.
        ps.executeQuery().use { rs ->
            val rows = ArrayList<T>()
            // No rows yields an empty list, so callers using first() throw on an empty result.
            while (rs.next()) rows.add(mapper(rs))
            rows
        }
    }

/** Runs a write [sql] (INSERT/UPDATE/DELETE) with positional [args]. */
fun JdbcDatabase.update(sql: String, vararg args: Any?): Int =
    connection.prepareStatement(sql).use { ps ->
        args.forEachIndexed { i, a -> ps.setObject(i + 1, a) }
        // Returns the number of affected rows.
        ps.executeUpdate()
    }
