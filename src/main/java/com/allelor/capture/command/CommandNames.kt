/*
 * Holds the wire names of the twelve router commands as string constants.
 */
package com.allelor.capture.command

object CommandNames {
    const val CLEAR_RULE_CACHE = "ClearRuleCache"
    const val CLEAR_HISTORY_CACHE = "ClearHistoryCache"
    const val CLEAR_EXCLUDED_CACHE = "ClearExcludedCache"
    const val SNOOZE_NOTIFICATION = "SnoozeNotification"
    const val UNSNOOZE_NOTIFICATION = "UnsnoozeNotification"
    const val GET_SNOOZED = "GetSnoozed"
    const val DISMISS_NOTIFICATION = "DismissNotification"
    const val RESTORE_COPY = "RestoreCopy"
    const val GET_RECENT_NOTIFICATIONS = "GetRecentNotifications"
    const val REFRESH_NOTIFICATIONS = "RefreshNotifications"
    const val REPORT_SHOWN = "ReportShown"
    const val STATUS = "Status"
    /**
     * Lists every constant above once, in declaration order. A new command must also be added
     * here, or any code that iterates ALL will not see it.
     */
    val ALL = listOf(CLEAR_RULE_CACHE, CLEAR_HISTORY_CACHE, CLEAR_EXCLUDED_CACHE,
        SNOOZE_NOTIFICATION, UNSNOOZE_NOTIFICATION, GET_SNOOZED, DISMISS_NOTIFICATION,
        RESTORE_COPY, GET_RECENT_NOTIFICATIONS, REFRESH_NOTIFICATIONS, REPORT_SHOWN, STATUS)
}
