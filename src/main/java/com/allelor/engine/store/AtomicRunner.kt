/*
 * Runs a block as one unit and returns its result, and may throw SQLException.
 */
package com.allelor.engine.store

import java.sql.SQLException

interface AtomicRunner {
    @Throws(SQLException::class)
    fun <T> atomically(block: () -> T): T
}
