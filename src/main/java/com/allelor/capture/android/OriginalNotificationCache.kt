package com.allelor.capture.android

import android.service.notification.StatusBarNotification
import java.util.LinkedHashMap

/*
 * Retains recently-posted platform [StatusBarNotification]s keyed by notification key.
 *
 * This is in-process memory only: it is never persisted. Entries are bounded (oldest evicted),
 * so the cache cannot grow without limit. Removal on dismissal keeps withdrawn notices out of it.
 */
object OriginalNotificationCache {

    /** Upper bound on retained notifications; the oldest entry is evicted past this. */
    const val MAX_ENTRIES = 64

    private val lock = Any()
    /**
     * Insertion order makes the first key the oldest. Every access goes through lock.
     */
    private val entries = LinkedHashMap<String, StatusBarNotification>()

    fun put(sbn: StatusBarNotification) {
        synchronized(lock) {
            entries.remove(sbn.key) // refresh insertion order for an updated notification
            entries[sbn.key] = sbn
            // Eviction takes from the front: with MAX_ENTRIES 64, the 65th distinct key evicts the
            // earliest-inserted one.
            while (entries.size > MAX_ENTRIES) {
                val oldest = entries.keys.firstOrNull() ?: break
                entries.remove(oldest)
            }
        }
    }

    /**
     * Returns null for keys never cached, already removed, or evicted.
     */
    fun get(key: String): StatusBarNotification? = synchronized(lock) { entries[key] }

    fun remove(key: String) {
        synchronized(lock) { entries.remove(key) }
    }

    fun clear() {
        synchronized(lock) { entries.clear() }
    }
}
