package org.allelor.app.contract

/**
 * Snapshot of a single posted notification.
 */
data class NotificationEvent(
    val eventId: String,
    val sbnKey: String,
    val packageName: String,
    val appLabel: String?,
    val notificationId: Int,
    val tag: String?,
    val postTimeMs: Long,
    val title: String?,
    val text: String?,
    val subText: String?,
    val bigText: String?,
    val category: String?,
    val channelId: String?,
    val importance: Int?,
    val isOngoing: Boolean,
    val isClearable: Boolean,
    val hasFullScreenIntent: Boolean,
    val isGroupSummary: Boolean,
    val groupKey: String?,
    val rank: Int?,
    val senderHint: String?,
    val capturedAtMs: Long,
)
