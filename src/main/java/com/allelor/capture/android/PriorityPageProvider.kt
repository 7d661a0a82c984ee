package com.allelor.capture.android

import android.app.PendingIntent

/**
 * Builds the PendingIntent that opens the full-detail page for a high-priority notification.
 */
fun interface PriorityPageProvider {

    /** Build the full-detail PendingIntent for [key]. */
    fun create(
        key: String,
        title: String,
        text: String,
        appLabel: String?,
        packageName: String
    ): PendingIntent?
}
