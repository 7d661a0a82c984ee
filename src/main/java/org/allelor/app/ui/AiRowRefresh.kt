/*
 * Probes AI and disables it off the main thread, then redraws the AI row.
 */
package org.allelor.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun refreshAiRow(activity: MainActivity) {
    val data = withContext(Dispatchers.IO) { probeAi(activity) }
    // A null result from a failed probe skips disabling.
    if (data != null && data.state != AiAvailability.AVAILABLE) {
        withContext(Dispatchers.IO) { disableAiIfUnavailable(activity) }
    }
    activity.renderAiRow()
}
