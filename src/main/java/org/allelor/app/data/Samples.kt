/*
 * Supplies a fixed set of six notification events for rehearsing rules without real notifications.
 * all builds every event fresh on each call and stamps both postTimeMs and capturedAtMs with the
 * same now, so the output depends only on that argument. previewSamples reuses all and keeps a
 * subset by package name, so the two lists stay in step. Editing an event in all also changes the
 * preview, and renaming one of the four filtered packages silently drops that event from the
 * preview.
 */
package org.allelor.app.data

import org.allelor.app.contract.NotificationEvent

/**
 * 规则预演用的示例通知。
 */
object Samples {
    /**
     * The default now is read at each call, so two calls without an argument yield different
     * timestamps; passing now makes the output repeatable. The events cover distinct cases for
     * rules to hit: two promotional events in channel promo at importance 3, and three messages at
     * importance 4. Of those messages, one is SMS-style and two come from one package, tagged
     * chat, with rank 1 and a senderHint. One ongoing, non-clearable event has a full-screen
     * intent at importance 5. Only the first event sets bigText, and subText and groupKey are null
     * throughout.
     */
    fun all(now: Long = System.currentTimeMillis()): List<NotificationEvent> = listOf(
        NotificationEvent(
            eventId = "9b0f4c2e-3c0a-4f8e-9a1b-2f6d5e7a1234",
            sbnKey = "0|com.taobao.taobao|1|null|10086",
            packageName = "com.taobao.taobao",
            appLabel = "淘宝",
            notificationId = 10086,
            tag = null,
            postTimeMs = now,
            title = "【限时秒杀】优惠券已到账",
            text = "全场满 199 减 100，点击查看",
            subText = null,
            bigText = "【限时秒杀】优惠券已到账，全场满 199 减 100，限今日使用，点击查看详情",
            category = "promo",
            channelId = "promo",
            importance = 3,
            isOngoing = false,
            isClearable = true,
            hasFullScreenIntent = false,
            isGroupSummary = false,
            groupKey = null,
            rank = 0,
            senderHint = null,
            capturedAtMs = now,
        ),
        NotificationEvent(
            eventId = "1d5a7c11-9a2e-4b3b-8a11-a30f9f6c0c11",
            sbnKey = "0|com.tencent.mm|2|chat|2002",
            packageName = "com.tencent.mm",
            appLabel = "微信",
            notificationId = 2002,
            tag = "chat",
            postTimeMs = now,
            title = "张三",
            text = "晚上一起吃饭吗？",
            subText = null,
            bigText = null,
            category = "msg",
            channelId = "message",
            importance = 4,
            isOngoing = false,
            isClearable = true,
            hasFullScreenIntent = false,
            isGroupSummary = false,
            groupKey = null,
            rank = 1,
            senderHint = "张三",
            capturedAtMs = now,
        ),
        NotificationEvent(
            eventId = "22ab6d90-51e0-4d21-9dd0-4b0a3d1c0f73",
            sbnKey = "0|com.android.mms|3|null|3003",
            packageName = "com.android.mms",
            appLabel = "信息",
            notificationId = 3003,
            tag = null,
            postTimeMs = now,
            title = "【验证码】登录验证",
            text = "您的验证码是 382911，5 分钟内有效",
            subText = null,
            bigText = null,
            category = "msg",
            channelId = "sms",
            importance = 4,
            isOngoing = false,
            isClearable = true,
            hasFullScreenIntent = false,
            isGroupSummary = false,
            groupKey = null,
            rank = 0,
            senderHint = null,
            capturedAtMs = now,
        ),
        NotificationEvent(
            eventId = "5f0c2e77-77b1-42da-a9b4-0b8e61f3c4d5",
            sbnKey = "0|com.android.dialer|4|null|4004",
            packageName = "com.android.dialer",
            appLabel = "电话",
            notificationId = 4004,
            tag = null,
            postTimeMs = now,
            title = "李四",
            text = "来电",
            subText = null,
            bigText = null,
            category = "call",
            channelId = "incoming_call",
            importance = 5,
            isOngoing = true,
            isClearable = false,
            hasFullScreenIntent = true,
            isGroupSummary = false,
            groupKey = null,
            rank = 0,
            senderHint = null,
            capturedAtMs = now,
        ),
        NotificationEvent(
            eventId = "88c1a404-2f6b-4c8e-8b7f-9a2d5e0b1c66",
            sbnKey = "0|com.jingdong.app.mall|5|null|5005",
            packageName = "com.jingdong.app.mall",
            appLabel = "京东",
            notificationId = 5005,
            tag = null,
            postTimeMs = now,
            title = "秒杀",
            text = "秒杀开抢 仅限今晚",
            subText = null,
            bigText = null,
            category = "promo",
            channelId = "promo",
            importance = 3,
            isOngoing = false,
            isClearable = true,
            hasFullScreenIntent = false,
            isGroupSummary = false,
            groupKey = null,
            rank = 0,
            senderHint = null,
            capturedAtMs = now,
        ),
        NotificationEvent(
            eventId = "b7d2e9f0-4c1a-4e55-9c3d-6f8a2b1d0e42",
            sbnKey = "0|com.tencent.mm|6|chat|2006",
            packageName = "com.tencent.mm",
            appLabel = "微信",
            notificationId = 2006,
            tag = "chat",
            postTimeMs = now,
            title = "项目群 · 会议改期",
            text = "明天的会议改到下午三点，请准时参加",
            subText = null,
            bigText = null,
            category = "msg",
            channelId = "message",
            importance = 4,
            isOngoing = false,
            isClearable = true,
            hasFullScreenIntent = false,
            isGroupSummary = false,
            groupKey = null,
            rank = 1,
            senderHint = "项目群",
            capturedAtMs = now,
        ),
    )

    /** 预览用样例：淘宝、京东、短信与电话四个包的通知。 */
    fun previewSamples(now: Long = System.currentTimeMillis()): List<NotificationEvent> =
        all(now).filter {
            // Keeps four of the six events and drops the two that share the chat-tagged package.
            // filter preserves order, so the result is the first promotional event, the SMS-style
            // one, the incoming call and then the second promotional event. Matching is by exact
            // package string only.
            it.packageName == "com.taobao.taobao" || it.packageName == "com.jingdong.app.mall" ||
                it.packageName == "com.android.mms" || it.packageName == "com.android.dialer"
        }
}
