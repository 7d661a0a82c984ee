package org.allelor.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Re-polls the AI status up to 60 times, 500 ms apart, while the row still needs a runtime refresh. */
internal suspend fun keepAiRowFreshLoop(snapshot: AiSnapshot, activity: MainActivity) {
    var current = snapshot
    repeat(60) {
        delay(500L)
        val next = withContext(Dispatchers.IO) {
            // A failed snapshot ends polling, leaving the row as last applied.
            runCatching { AiStatus.snapshot(activity) }.getOrNull()
        } ?: return
        current = next
        activity.applyAiRow(current)
        // Stops once no refresh is needed; at most about 30 s (60 × 500 ms).
        if (!AiUi.needsRuntimeRefresh(current)) return
    }
}
