/*
 * Probes AI availability, turning any thrown error into a null result.
 */
package org.allelor.app.ui

fun probeAi(activity: MainActivity): AiAvailabilityView? {
    return runCatching { AiStatus.probe(activity) }.getOrNull()
}
