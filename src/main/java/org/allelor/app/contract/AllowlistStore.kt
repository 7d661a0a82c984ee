/*
 * Abstracts allowlist entry storage: suspend calls read or change entries, and observe returns a
 * Flow of whole lists.
 */
package org.allelor.app.contract

import kotlinx.coroutines.flow.Flow

interface AllowlistStore {
    suspend fun list(): List<AllowlistEntry>
    fun observe(): Flow<List<AllowlistEntry>>
    suspend fun upsert(entry: AllowlistEntry)
    suspend fun delete(id: String)
}
