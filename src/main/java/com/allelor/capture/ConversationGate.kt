package com.allelor.capture

/**
 * Decides whether a captured event is a 1-on-1 / group **conversation** message
 * or a **system notification**.
 *
 * This gate is a capture-layer filter that drops system noise before it is ever
 * buffered or synced. It is **pure** (no Android dependency).
 *
 * **Rule** — evaluated in order:
 *  1. **Conversation-style**: [RawNotification.hasMessagingExtras] OR category
 *     is [CATEGORY_MESSAGE]; otherwise it is not a conversation.
 *  2. **Built-in fallback IM**: when [ConversationGatePolicy.fallbackIm] is on,
 *     a non-summary notification from a package that is both in the policy
 *     whitelist and in [BUILT_IN_FALLBACK_IM] is accepted right away.
 *  3. **Not a bare summary**: a group summary without a sender person is
 *     rejected.
 *  4. **Real person signal**: has a messaging sender person, or a conversation
 *     shortcut ([RawNotification.shortcutId]).
 *  5. **Source whitelist**, only when [ConversationGatePolicy.whitelistEnabled]
 *     is on: the posting package (or a bridged [RawNotification.originalAppUnit]
 *     package) must be in [ConversationGatePolicy.whitelist].
 */
object ConversationGate {

    /** `Notification.CATEGORY_MESSAGE` string value, inlined so the gate stays JVM-unit-testable. */
    const val CATEGORY_MESSAGE = "msg"

    /**
     * High-confidence IM / messaging packages eligible for the built-in fallback
     * heuristic. Narrower than the full default whitelist.
     */
    val BUILT_IN_FALLBACK_IM: Set<String> = linkedSetOf(
        "com.tencent.mm",               // 微信
        "com.tencent.mobileqq",         // QQ
        "com.tencent.tim",              // TIM
        "com.alibaba.android.rimet",    // 钉钉
        "com.ss.android.lark",          // 飞书
        "com.tencent.wework",           // 企业微信
        "org.telegram.messenger",       // Telegram
        "com.whatsapp",                 // WhatsApp
        "jp.naver.line.android",        // LINE
        "org.thoughtcrime.securesms",   // Signal
        "com.facebook.orca",            // Messenger
        "com.discord",                  // Discord
        "com.slack",                    // Slack
        "com.microsoft.teams",          // Teams
    )

    /**
     * Default app whitelist used when [ConversationGatePolicy.whitelistEnabled]
     * is true.
     */
    val BUILT_IN_WHITELIST: Set<String> = linkedSetOf(
        "com.tencent.mm",               // 微信
        "com.tencent.mobileqq",         // QQ
        "com.tencent.tim",              // TIM
        "com.alibaba.android.rimet",    // 钉钉
        "com.ss.android.lark",          // 飞书
        "com.tencent.wework",           // 企业微信
        "com.android.mms",              // 原生短信
        "com.google.android.apps.messaging", // Google 信息
        "com.samsung.android.messaging",  // samsung原生短信
        "org.telegram.messenger",       // Telegram
        "com.whatsapp",                 // WhatsApp
        "jp.naver.line.android",        // LINE
        "org.thoughtcrime.securesms",   // Signal
        "com.facebook.orca",            // Messenger
        "com.discord",                 // Discord
        "com.slack",                    // Slack
        "com.microsoft.teams"           // Teams
    )

    /** True iff [raw] is a 1-on-1/group conversation message. */
    fun isConversation(
        raw: RawNotification,
        policy: ConversationGatePolicy = ConversationGatePolicy.DEFAULT,
    ): Boolean {
        if (!isMessageLike(raw)) return false
        val whitelistedSource = isWhitelistedSource(raw, policy.whitelist)
        // This check runs before the summary and person checks, so an accepted IM package needs no
        // sender person or shortcut. It still requires whitelist membership even when
        // whitelistEnabled is false.
        if (policy.fallbackIm && isFallbackImSource(raw, policy.whitelist) && !raw.isGroupSummary) return true
        // A group summary that carries a sender person is not rejected here and goes on to the
        // person check.
        if (raw.isGroupSummary && !raw.hasSenderPerson) return false
        if (!hasRealPersonSignal(raw)) return false
        // With the whitelist disabled, any message-like event with a person signal is accepted,
        // whatever its package.
        return !policy.whitelistEnabled || whitelistedSource
    }

    // ── predicates ────────────────────────────────────────────────────────────

    /**
     * Conversation-style:
     * structural MessagingStyle, or category=msg.
     */
    private fun isMessageLike(raw: RawNotification): Boolean =
        raw.category == CATEGORY_MESSAGE || raw.hasMessagingExtras

    /** Real person signal: a sender person or a non-blank conversation shortcut. */
    private fun hasRealPersonSignal(raw: RawNotification): Boolean =
        raw.hasSenderPerson || !raw.shortcutId.isNullOrBlank()

    /** Posting or bridged originating package is a whitelisted source. */
    private fun isWhitelistedSource(raw: RawNotification, whitelist: Set<String>): Boolean =
        sourcePackages(raw).any { it in whitelist }

    /**
     * The package must be in both sets. A user whitelist can only narrow the fallback; removing a
     * package from it turns the fallback off for that package.
     */
    private fun isFallbackImSource(raw: RawNotification, whitelist: Set<String>): Boolean =
        sourcePackages(raw).any { it in whitelist && it in BUILT_IN_FALLBACK_IM }

    /**
     * The posting package comes first. The set collapses a bridged package that equals the posting
     * package. Matching is exact and case-sensitive against the whitelist, which the settings
     * parser lowercases.
     */
    private fun sourcePackages(raw: RawNotification): Set<String> =
        linkedSetOf<String>().also { out ->
            out.add(raw.packageName)
            // A missing bridged unit, or one without a package name, adds nothing.
            raw.originalAppUnit?.packageName?.let { out.add(it) }
        }
}
