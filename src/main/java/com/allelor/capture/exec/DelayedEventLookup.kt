package com.allelor.capture.exec

import com.allelor.capture.NotifyEvent

/**
 * Looks up the event for a notification key.
 */
interface DelayedEventLookup {
    /**
     * Null means no event is known for this key.
     */
    fun eventFor(key: String): NotifyEvent?
}
