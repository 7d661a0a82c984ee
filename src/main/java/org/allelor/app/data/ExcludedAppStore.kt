/*
 * Holds a list of package names, readable as a flow or one-time snapshot.
 */
package org.allelor.app.data

import kotlinx.coroutines.flow.Flow

interface ExcludedAppStore {
    fun observe(): Flow<List<String>>

    suspend fun list(): List<String>

    suspend fun add(packageName: String)

    suspend fun remove(packageName: String)
}
