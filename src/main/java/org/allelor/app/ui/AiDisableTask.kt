/*
 * Asks AiStatus to disable AI when unavailable, discarding any thrown error.
 */
package org.allelor.app.ui

fun disableAiIfUnavailable(activity: MainActivity) {
    runCatching { AiStatus.disableIfUnavailable(activity) }
}
