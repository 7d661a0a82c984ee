package com.allelor.capture

/**
 * NotifyEvent — a captured notification event with its posting details, extras and ranking context.
 *
 * Timestamps carried by every event:
 *  * `receivedAtMs`  — wall-clock epoch ms when the event was received
 *  * `postTimeMs`    — when the app posted the notification
 *  * `arrivalElapsedMs` — elapsed-time clock value at arrival
 */
data class NotifyEvent(
    val seq: Long,
    val kind: EventKind,
    val receivedAtMs: Long,
    val postTimeMs: Long,
    /** Offset of the post time's zone in minutes; null when unavailable. */
    val postTimeZoneOffsetMinutes: Int? = null,
    val key: String,
    val packageName: String,
    val appLabel: String? = null,
    val id: Int = 0,
    val tag: String? = null,
    val userId: Int = 0,

    val channelId: String? = null,
    val groupKey: String? = null,
    val title: String? = null,
    val text: String? = null,
    val subText: String? = null,
    val bigText: String? = null,
    val summaryText: String? = null,
    val category: String? = null,
    val priority: Int = 0,
    val ongoing: Boolean = false,
    val clearable: Boolean = true,

    val removalReason: Int? = null,
    val updateOfSeq: Long? = null,
    val replayed: Boolean = false,
    val outOfOrder: Boolean = false,
    val gapDetail: String? = null,

    /** Defaults to the posting package and user. */
    val appUID: AppUnit = AppUnit(packageName, userId),
    val originalAppUID: AppUnit? = null,

    val flags: Int = 0,
    val isGroupSummary: Boolean = false,
    val hasFullScreenIntent: Boolean = false,

    val ranking: RankingInfo? = null,

    val isSelf: Boolean = false,

    val notificationType: NotificationType = NotificationType.TYPE_NORMAL,
    val captureSuppressed: String? = null,

    val arrivalElapsedMs: Long = 0,
) {
    /** Title, text, big text and sub text joined by spaces, trimmed. */
    val searchableText: String
        get() = listOfNotNull(title, text, bigText, subText).joinToString(" ").trim()
}
