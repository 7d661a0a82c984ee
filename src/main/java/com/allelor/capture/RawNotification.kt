package com.allelor.capture

/**
 * Чистое представление уведомления для всей остальной системы. Намеренно НЕ содержит
 * объектов Android (только строки, числа и флаги), поэтому класс можно использовать
 * вне сервиса и в юнит-тестах.
 */
data class RawNotification(
    val key: String,
    val packageName: String,
    val appLabel: String? = null,        // не является ключом приложения
    val id: Int = 0,
    val tag: String? = null,
    val userId: Int = 0,
    val channelId: String? = null,
    val groupKey: String? = null,
    val postTimeMs: Long = 0,
    val postTimeZoneOffsetMinutes: Int? = null,  // UTC offset таймзоны устройства во время post
    val title: String? = null,
    val text: String? = null,
    val subText: String? = null,
    val bigText: String? = null,
    val summaryText: String? = null,
    val category: String? = null,
    val priority: Int = 0,
    val ongoing: Boolean = false,
    val clearable: Boolean = true,
    val groupSummary: Boolean = false,
    val hasProgress: Boolean = false,
    val isHistorical: Boolean = false,
    val opPackage: String? = null,
    val pkgTargetSdk: Int = 0,
    val whenText: String? = null,

    /** Приложение, от которого это перенаправлено (пересланное уведомление), или null. */
    val originalAppUnit: AppUnit? = null,

    // --- Поля верификации — все опциональны, поэтому их отсутствие безопасно. ---
    val flags: Int = 0,
    val isGroupSummary: Boolean = false,
    val hasFullScreenIntent: Boolean = false,
    val ranking: RankingInfo? = null,
    val channelImportance: Int? = null,   // важность канала уведомлений
    val channelHasSound: Boolean? = null, // true / false / неизвестно
    val hasMessagingExtras: Boolean = false,
    val hasSenderPerson: Boolean = false,
    val shortcutId: String? = null,
    val hasMediaSession: Boolean = false,
    val hasPicture: Boolean = false,
    val hasLargeIcon: Boolean = false,
    val notificationType: NotificationType = NotificationType.TYPE_NORMAL,
) {
    /**
     * Built fresh on each read from packageName and userId, so one package under two users yields
     * two different units. appLabel plays no part.
     */
    val appUnit: AppUnit get() = AppUnit(packageName, userId)
    /**
     * Exact package match only; userId is ignored, so every user's copy counts as self.
     */
    val isSelf: Boolean get() = packageName == SELF_PACKAGE
    /**
     * Only title, text and subText count, so a notification whose content sits only in bigText or
     * summaryText reads as having no visible text. Any one non-blank field is enough, for example
     * a blank title and text with subText "x" gives true.
     */
    val hasVisibleText: Boolean
        get() = !(title.isNullOrBlank() && text.isNullOrBlank() && subText.isNullOrBlank())

    companion object {
        const val FLAG_GROUP_SUMMARY = android.app.Notification.FLAG_GROUP_SUMMARY
        const val SELF_PACKAGE = "com.allelor"
    }
}
