/*
 * Evaluates events synchronously, while preview, reload and explain by event id are suspending
 * calls.
 */
package org.allelor.app.contract

interface FilterEngine {
    fun evaluate(event: NotificationEvent): FilterDecision

    suspend fun preview(rule: Rule, samples: List<NotificationEvent>): List<FilterDecision>
    suspend fun reload()
    suspend fun explain(eventId: String): HitRecord?
}
