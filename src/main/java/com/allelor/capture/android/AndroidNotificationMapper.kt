/*
 * Turns a posted StatusBarNotification into the shared RawNotification model. Extras are wrapped
 * once in BundleExtrasView so the shared text extractor and the presence checks read the same
 * bundle. Channel data comes from the optional NotificationManager and stays null when it is
 * absent. The sender check looks first at the people list and then at the message entries. The
 * finished record is classified by NotificationTypeClassifier under the given gate policy, and the
 * result is stored in the returned copy.
 */
package com.allelor.capture.android

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.service.notification.StatusBarNotification

import com.allelor.capture.ConversationGatePolicy
import com.allelor.capture.NotificationTextExtractor
import com.allelor.capture.NotificationTypeClassifier
import com.allelor.capture.RankingInfo
import com.allelor.capture.RawNotification

/**
 * Android 实现：将 [StatusBarNotification] 映射为共享的 [RawNotification]。
 *
 * 设计说明（Design notes）：
 *   - 所有文本 / 字段提取均委托给 shared 的 [NotificationTextExtractor]。
 *   - 渠道重要度（channel importance）通过可选的 NotificationManager 解析；若为空或查询失败，
 *     则相关字段为 null。
 *
 * 线程安全性（Thread safety）：
 *   - 无自身状态；通过 [AppLabelResolver] 处理应用标签相关状态。
 */
object AndroidNotificationMapper {
    /** [Notification.EXTRA_MESSAGES] 的字符串键。 */
    private const val EXTRA_MESSAGES = "android.messages"

    /** [Notification.EXTRA_PEOPLE_LIST] 的字符串键。 */
    private const val EXTRA_PEOPLE_LIST = "android.people.list"

    /** [Notification.EXTRA_MEDIA_SESSION] 的字符串键。 */
    private const val EXTRA_MEDIA_SESSION = "android.mediaSession"

    /** [Notification.EXTRA_PICTURE] 的字符串键。 */
    private const val EXTRA_PICTURE = "android.picture"

    /** [Notification.EXTRA_PICTURE_ICON] 的字符串键。 */
    private const val EXTRA_PICTURE_ICON = "android.pictureIcon"

    /** [Notification.EXTRA_LARGE_ICON] 的字符串键。 */
    private const val EXTRA_LARGE_ICON = "android.largeIcon"

    /** [Notification.EXTRA_LARGE_ICON_BIG] 的字符串键。 */
    private const val EXTRA_LARGE_ICON_BIG = "android.largeIcon.big"

    /** messages 条目 bundle 中发送者 Person 的键。 */
    private const val EXTRA_SENDER_PERSON = "sender_person"

    /** messages 条目 bundle 中发送者文本的键。 */
    private const val EXTRA_SENDER = "sender"

    /**
     * 构造一个 [RawNotification]，并使用 [NotificationTypeClassifier] 按 [conversationGate]
     * 填充其类型分类结果。
     */
    fun toRaw(
        sbn: StatusBarNotification,
        labels: AppLabelResolver,
        notificationManager: NotificationManager? = null,
        rankingInfo: RankingInfo? = null,
        conversationGate: ConversationGatePolicy = ConversationGatePolicy.DEFAULT,
    ): RawNotification {
        val notification = sbn.notification
        val extras = notification.extras
        // One view serves NotificationTextExtractor.extract, hasProgress and every contains check
        // below.
        val view = BundleExtrasView(extras)
        val texts = NotificationTextExtractor.extract(view)
        // Both isGroupSummary and groupSummary come from this bit test, so both are true only when
        // FLAG_GROUP_SUMMARY is set.
        val flags = notification.flags

        // A null channelId skips the lookup, so channelImportance and channelHasSound both stay
        // null.
        val channelId = notification.channelId
        // runCatching turns a failing getNotificationChannel call into a null channel instead of
        // aborting the mapping.
        val channel = channelId?.let { id ->
            runCatching { notificationManager?.getNotificationChannel(id) }.getOrNull()
        }

        // 先构建未分类的 RawNotification，再据此计算分类并写回。
        val raw = RawNotification(
            key = sbn.key,
            packageName = sbn.packageName,
            appLabel = labels.labelOf(sbn.packageName),
            id = sbn.id,
            tag = sbn.tag,
            userId = sbn.userId,
            channelId = channelId,
            groupKey = notification.group,
            postTimeMs = sbn.postTime,
            title = texts.title,
            text = texts.text,
            bigText = texts.bigText,
            subText = texts.subText,
            summaryText = texts.summaryText,
            category = notification.category,
            priority = notification.priority,
            ongoing = sbn.isOngoing,
            clearable = sbn.isClearable,
            isGroupSummary = flags and Notification.FLAG_GROUP_SUMMARY != 0, // 分组摘要标志位。
            hasProgress = NotificationTextExtractor.hasProgress(view),
            flags = flags,
            groupSummary = flags and Notification.FLAG_GROUP_SUMMARY != 0,
            hasFullScreenIntent = notification.fullScreenIntent != null,
            ranking = rankingInfo,
            channelImportance = channel?.importance,
            channelHasSound = channel?.let { ch -> ch.sound != null || ch.shouldVibrate() },
            hasMediaSession = view.contains(EXTRA_MEDIA_SESSION),
            hasMessagingExtras = view.contains(EXTRA_MESSAGES) || view.contains(EXTRA_PEOPLE_LIST),
            hasSenderPerson = hasSenderPerson(extras),
            shortcutId = notification.shortcutId,
            hasPicture = view.contains(EXTRA_PICTURE) || view.contains(EXTRA_PICTURE_ICON),
            hasLargeIcon = view.contains(EXTRA_LARGE_ICON) || view.contains(EXTRA_LARGE_ICON_BIG),
        )
        // Classification needs the fully populated record. copy keeps every other field and
        // replaces only notificationType.
        return raw.copy(notificationType = NotificationTypeClassifier.classify(raw, conversationGate))
    }

    /**
     * 当通知带有发送者 Person 信号时返回 true。
     *
     * 决策顺序（Decision order）：
     *   1. 检查 `android.people.list`（命名的 messaging 参与者）是否非空。
     *   2. 回退：扫描 `android.messages`（messaging 历史），查找 sender_person /
     *      sender。
     */
    private fun hasSenderPerson(extras: Bundle?): Boolean {
        // A notification with no extras bundle counts as having no sender.
        if (extras == null) return false
        // An empty people collection does not count and falls through to the array form and then
        // to the message scan.
        val people = extras.get(EXTRA_PEOPLE_LIST) as? Collection<*>
        if (people != null && people.isNotEmpty()) return true
        // 数组形式（Bundle 将 parcelable 反序列化为 Array）：
        if ((extras.get(EXTRA_PEOPLE_LIST) as? Array<*>)?.isNotEmpty() == true) return true

        // The raw messages value goes through unchecked; messagesHaveSender decides which shapes
        // it accepts.
        return messagesHaveSender(extras.get(EXTRA_MESSAGES))
    }

    /**
     * 若 `android.messages` 的条目中有一条包含 sender_person 或非空白的 sender 字段，
     * 则返回 true。
     *
     * 注意：条目可能以 [Array] 或 [Iterable] 形式出现，二者都处理；其他类型返回 false。
     */
    private fun messagesHaveSender(value: Any?): Boolean {
        // Both shapes are normalised to an Iterable so that one scan handles them; a null or any
        // other type yields false.
        val entries = when (value) {
            is Array<*> -> value.asList()
            is Iterable<*> -> value
            else -> return false
        }
        // any stops at the first qualifying bundle, and entries that are not Bundles are skipped.
        return entries.any { entry ->
            val bundle = entry as? Bundle ?: return@any false
            // 即便 bundle 没有 person 引用，只要 sender 字符串非空白也算"有 sender"。
            val senderPerson = bundle.get(EXTRA_SENDER_PERSON)
            // A sender of "  " is blank and counts only if sender_person is also present.
            val hasSenderText = (bundle.getCharSequence(EXTRA_SENDER))?.toString()?.isNotBlank() == true
            senderPerson != null || hasSenderText
        }
    }
}
