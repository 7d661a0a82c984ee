package com.allelor.engine

import com.allelor.engine.model.AppUnit

/**
 * A captured notification event: the notification's shape and ranking data as seen by the
 * listener. [key] is the notification key; [receivedAtMs] is the wall-clock receive time.
 */
data class NotifyEvent(
    val seq: Long,
    /** Listener callback that produced this event. */
    val kind: EventKind = EventKind.POSTED,
    val receivedAtMs: Long,
    val postTimeMs: Long,
    /** UTC offset in minutes at post time; null when unknown. */
    val postTimeZoneOffsetMinutes: Int? = null,
    val key: String,
    val packageName: String,
    val appLabel: String? = null,
    val id: Int = 0,
    val tag: String? = null,
    /** Receiving user's id (0 = primary user). */
    val userId: Int = 0,
    val channelId: String? = null,
    val groupKey: String? = null,
    val title: String? = null,
    val text: String? = null,
    val subText: String? = null,
    val bigText: String? = null,
    val summaryText: String? = null,
    val category: String? = null,
    /** Notification priority; 0 when unreported. */
    val priority: Int = 0,
    val ongoing: Boolean = false,
    val clearable: Boolean = true,
    val removalReason: Int? = null,
    val updateOfSeq: Long? = null,
    val replayed: Boolean = false,
    /** Set when this event arrived out of order relative to an earlier event with the same key. */
    val outOfOrder: Boolean = false,
    /** Description of a detected sequence gap; null when none. */
    val gapDetail: String? = null,
    val originalAppUID: AppUnit? = null,
    // Raw android.app.Notification flags bitmask.
    val flags: Int = 0,
    val isGroupSummary: Boolean = false,
    val hasFullScreenIntent: Boolean = false,
    // Ranking-derived values (NotificationListenerService.Ranking).
    val rank: Int? = null,
    val importance: Int? = null,
    val importanceExplanation: String? = null,
    val lastAudiblyAlertedMillis: Long? = null,
    val userSentiment: Int? = null,
    /** Posted by this app itself. */
    val isSelf: Boolean = false,
    /** Non-null when capture of this post was suppressed. */
    val captureSuppressed: String? = null,
    val notificationType: String? = null,
) {
    /** Package plus user id of the posting app. */
    val appUID: AppUnit get() = AppUnit(packageName, userId)

    /** True for notifications posted by this app itself. */
    val selfNotification: Boolean get() = isSelf || packageName == "com.allelor"

    /**
     * The searchable text body: non-empty title, text and subText joined with a single space.
     */
    val textForMatching: String
        get() = buildList {
            // Fields are added in a fixed order (title, then text, then subText), so matchers see
            // that order. Null and empty values are skipped, which keeps the separator from
            // doubling: title "Hi", text "" and subText "x" give "Hi x", not "Hi  x". When all
            // three are null or empty, the result is an empty string. bigText and summaryText are
            // never included, so text that appears only in those fields cannot match.
            title?.takeIf { it.isNotEmpty() }?.let(::add)
            text?.takeIf { it.isNotEmpty() }?.let(::add)
            subText?.takeIf { it.isNotEmpty() }?.let(::add)
        }.joinToString(" ")
}
