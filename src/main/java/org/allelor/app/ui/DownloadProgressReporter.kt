/*
 * Turns download byte counts into progress bar and label updates, repainting at most once per 100
 * ms; the shared LongRef keeps the last paint time between calls.
 */
package org.allelor.app.ui

import android.widget.ProgressBar
import android.widget.TextView

import kotlin.jvm.internal.Ref

internal class DownloadProgressReporter(
    private val lastPaint: Ref.LongRef,
    private val activity: MainActivity,
    private val progress: ProgressBar,
    private val label: TextView
) : (Long, Long) -> Unit {
    override fun invoke(received: Long, total: Long) {
        val now = System.currentTimeMillis()
        // Calls that arrive too soon are dropped, not queued, so the last counts may go unpainted.
        if (now - lastPaint.element < 100L) return
        lastPaint.element = now
        activity.runOnUiThread {
            progress.progress = UpdateUi.progressPercent(received, total)
            label.text = UpdateUi.progressText(received, total)
        }
    }
}
