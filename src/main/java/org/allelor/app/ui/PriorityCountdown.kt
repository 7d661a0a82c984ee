/*
 * Formats remaining countdown time, rounding up to whole seconds: 61001 ms gives 62 seconds, shown
 * as "01" and "02", while zero or negative time gives "00" and "00".
 */
package org.allelor.app.ui

object PriorityCountdown {
    const val DEFAULT_SECONDS = 30

    fun split(remainingMs: Long): Pair<String, String> {
        val totalSeconds = ceilSeconds(remainingMs)
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return minutes.toString().padStart(2, '0') to seconds.toString().padStart(2, '0')
    }

    fun ceilSeconds(remainingMs: Long): Int =
        if (remainingMs <= 0L) {
            0
        } else {
            ((remainingMs + 999L) / 1000L).toInt()
        }

    fun shouldContinue(remainingMs: Long): Boolean = remainingMs > 0L
}
