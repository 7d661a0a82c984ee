package com.allelor.capture

import java.io.IOException

/**
 * Receives raw notifications whose capture was suppressed, with the reason and time.
 */
interface SuppressedEventListener {
    /**
     * Declares IOException so Java callers must handle write failures.
     */
    @Throws(IOException::class)
    fun onSuppressed(reason: String, raw: RawNotification, atMs: Long)
}
