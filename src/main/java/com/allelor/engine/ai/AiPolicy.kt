package com.allelor.engine.ai

import com.allelor.engine.NotifyEvent
import com.allelor.engine.RuleMatch

/**
 * 通知处理流程中的 AI 阶段。
 *
 * 本对象为**纯函数**：返回 [AiEvaluation] 供调用方执行副作用。
 */
object AiPolicy {
    const val TYPE_CONVERSATION: String = "TYPE_CONVERSATION"
    const val TYPE_MEDIA: String = "TYPE_MEDIA"
    const val TYPE_WAS_ONGOING: String = "TYPE_WAS_ONGOING"
    const val CATEGORY_CALL: String = "call"
    const val CATEGORY_ALARM: String = "alarm"
    const val CATEGORY_EVENT: String = "event"

    /**
     * 顺序契约：
     *
     *   1. 模型未启用 / 不可用。
     *   2. 硬保护：来电、闹钟、事件类别与 full-screen notification。
     *   3. 持续/不可清除通知。
     *   4. 排除 App 名单。
     *   5. 通讯类别排除。
     *   6. 会话样式守卫。
     *   7. 会话 / 富媒体通知类型排除。
     *   8. 用户规则（无动作 / 可见性动作）。
     *   9. 文本白名单。
     *  返回 null 表示可以评分。
     */
    fun gateReason(event: NotifyEvent, matches: List<RuleMatch>, settings: AiSettings, unavailableReason: String? = null): String? {
        // When the setting is disabled, an unavailable reason is still reported instead of
        // DISABLED.
        if (!settings.enabled) return unavailableReason ?: AiReasons.DISABLED
        unavailableReason?.let { return it }

        // Call, alarm and event categories and full-screen notifications take priority over every AI decision.
        if (event.category == CATEGORY_CALL || event.category == CATEGORY_ALARM || event.category == CATEGORY_EVENT || event.hasFullScreenIntent)
            return AiReasons.HARD_PROTECT

        // Ongoing notifications are status information, not interruptive messaging spam;
        // clearable is therefore a hard scope boundary.
        if (event.ongoing || !event.clearable || event.notificationType == TYPE_WAS_ONGOING) return AiReasons.HARD_PROTECT

        // The package match ignores case and applies even when excludeChat is off.
        if (settings.excludePackages.any { it.equals(event.packageName, true) })
            return AiReasons.TYPE_CHAT

        if (settings.excludeChat && event.category in CHAT_CATEGORIES) return AiReasons.TYPE_CHAT
        if (settings.excludeChat && AiChatGuard.looksLikeConversation(event)) return AiReasons.TYPE_CHAT

        if (settings.excludeChat && event.notificationType == TYPE_CONVERSATION) return AiReasons.TYPE_CHAT
        if (settings.excludeMedia && event.notificationType == TYPE_MEDIA) return AiReasons.TYPE_MEDIA

        // Matched user rules outrank every model decision: a rule without actions, or one with a
        // visibility-domain action.
        if (matches.any { it.actions.isEmpty() })
            return AiReasons.USER_NO_ACTION
        // A single visibility-domain action on any matched rule is enough.
        if (matches.any { m -> m.actions.any { ActionCodesDomainView.domainOf(it.type) == "D_VISIBILITY" } })
            return AiReasons.USER_RULE

        // This is reached only when no matched rule had empty or visibility actions, so rules
        // outrank the whitelist.
        if (settings.whitelistEnabled && AiWhitelist.judge(AiTokenizer.scoringText(event.title, event.text, event.bigText)).allows)
            return AiReasons.WHITELIST_TEXT

        return null
    }

    /**
     * Evaluate one notification end to end.
     */
    fun evaluate(event: NotifyEvent, matches: List<RuleMatch>, runtime: AiRuntime?): AiEvaluation {
        // A null runtime yields disabled settings. The gate then returns DISABLED and the
        // notification is delivered.
        val settings = runtime?.settings ?: AiSettings(enabled = false)
        val version = settings.modelVersion

        // A gate reason is always fail-open (grade DELIVER; the listener must not act).
        gateReason(event, matches, settings, runtime?.unavailableReason)?.let {
            // A score of -1 marks that no inference ran.
            return AiEvaluation(-1f, version, it, AiActionGrade.DELIVER)
        }

        val scorer = runtime?.scorer ?: return AiEvaluation(-1f, version, AiReasons.UNAVAILABLE_LOADING, AiActionGrade.DELIVER)

        // Exactly one inference per notification.
        val outcome = scorer.score(event)
        // A scorer failure reason is also fail-open: the grade is DELIVER and the score is -1.
        outcome.reason?.let { return AiEvaluation(-1f, version, it, AiActionGrade.DELIVER) }
        val grade = gradeOf(outcome.score, settings)
        // markAsRead is requested only when the grade mutes or blocks.
        return AiEvaluation(
            outcome.score,
            version,
            if (grade == AiActionGrade.DELIVER) AiReasons.BELOW_THRESHOLD else AiReasons.SPAM,
            grade,
            grade != AiActionGrade.DELIVER && settings.markAsRead,
        )
    }

    /** 分数（×1000）达到 [threshold] 的有效门槛即视为命中候选。 */
    fun isCandidate(score: Float, threshold: Int): Boolean =
        score * 1000.0 >= AiThreshold.effectiveOf(threshold)

    /** grade = Deliver/Mute/Block by threshold, applying the per-stage actions. */
    fun gradeOf(score: Float, settings: AiSettings): AiActionGrade {
        // Scores are scaled to per-mille, so 0.9962 becomes 996.2. With thresholds of 995 and 999
        // it falls in the uncertain band and takes uncertainAction.
        val p = score * 1000.0
        if (p < settings.effectiveThreshold) return AiActionGrade.DELIVER
        return if (p < settings.effectiveBlockThreshold) gradeOfAction(settings.uncertainAction)
               else gradeOfAction(settings.highAction)
    }

    /**
     * Only 1 means block. 0 and any other value mute.
     */
    private fun gradeOfAction(action: Int): AiActionGrade =
        if (action == AiActionSetting.BLOCK) AiActionGrade.BLOCK else AiActionGrade.MUTE
}
