/*
 * Adapts a timeline flow failure to showTimelineError, ignoring the collector and exception it is
 * given.
 */
package org.allelor.app.ui

import kotlinx.coroutines.flow.FlowCollector
import org.allelor.app.contract.HitRecord

internal suspend fun MainActivity.showTimelineFlowError(@Suppress("UNUSED_PARAMETER") collector: FlowCollector<List<HitRecord>>, @Suppress("UNUSED_PARAMETER") e: Throwable) {
    showTimelineError()
}
