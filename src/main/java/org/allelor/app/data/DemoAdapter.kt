/*
 * Supplies sample notification events and produces a filter decision for a given event.
 */
package org.allelor.app.data

import org.json.JSONException
import org.allelor.app.contract.FilterDecision
import org.allelor.app.contract.NotificationEvent

interface DemoAdapter {
    fun sampleEvents(): List<NotificationEvent>

    /**
     * Implementations may signal malformed JSON with JSONException.
     */
    @Throws(JSONException::class)
    suspend fun simulate(event: NotificationEvent): FilterDecision
}
