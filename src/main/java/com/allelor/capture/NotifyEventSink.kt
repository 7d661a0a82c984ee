/*
 * Receives events one at a time. onDropped and onStatus default to doing nothing, so
 * implementations need only onEvent.
 */
package com.allelor.capture

import java.io.IOException
import org.json.JSONException

/** Consumer of captured notification events. */
interface NotifyEventSink {
    val id: String
    @Throws(IOException::class, JSONException::class)
    fun onEvent(event: NotifyEvent)
    fun onDropped(count: Long) {}
    fun onStatus(status: CaptureStatus) {}
}
