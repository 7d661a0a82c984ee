package com.allelor.capture

/**
 * 给通知判定 [NotificationType]。
 */
object NotificationTypeClassifier {

    /** 消息类 category 值。 */
    const val CATEGORY_MESSAGE: String = "msg"

    /** 重要性不高于此值视为低重要性。 */
    const val IMPORTANCE_LOW: Int = 2
    /**
     * 按顺序取第一个命中的分类：
     * 1. 常驻
     * 2. 会话（[ConversationGate.isConversation]）
     * 3. 媒体会话
     * 4. 含图片
     * 5. 含大图标
     * 6. 静音
     * 7. 普通
     */
    fun classify(
        raw: RawNotification,
        policy: ConversationGatePolicy = ConversationGatePolicy.DEFAULT
    ): NotificationType = when {
        // Order decides ties: an ongoing media notification is TYPE_WAS_ONGOING, never TYPE_MEDIA.
        raw.ongoing -> NotificationType.TYPE_WAS_ONGOING
        ConversationGate.isConversation(raw, policy) -> NotificationType.TYPE_CONVERSATION
        raw.hasMediaSession -> NotificationType.TYPE_MEDIA
        raw.hasPicture -> NotificationType.TYPE_CONTAIN_PIC
        raw.hasLargeIcon -> NotificationType.TYPE_CONTAIN_LARGE_ICON
        isSilent(raw) -> NotificationType.TYPE_NO_SOUND
        else -> NotificationType.TYPE_NORMAL
    }

    /**
     * 重要性（优先取渠道重要性，否则取 ranking 的）不高于 [IMPORTANCE_LOW]，且渠道未明确有声音时视为静音。
     */
    private fun isSilent(raw: RawNotification): Boolean {
        // A channel importance, when present, wins over the ranking one even if it is higher.
        val importance = raw.channelImportance ?: raw.ranking?.importance
        val importanceSuggestsSilent = importance != null && importance <= IMPORTANCE_LOW
        // A null sound flag counts as not having sound. A null importance from both sources means
        // not silent.
        return importanceSuggestsSilent && raw.channelHasSound != true
    }
}
