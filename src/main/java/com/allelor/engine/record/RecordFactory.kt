/*
 * Builds a stored notification record from an incoming event and the filter engine's decision,
 * copying the event's text and ranking fields and the decision's outcomes into one object.
 * fromDecision caps the text at a limit, derives the dismiss reason through dismissReasonOf, and
 * adds event metadata to extra through withSampleMetadata. The throttled list always starts empty
 * and the restore state starts at NONE. qaFor is independent and picks the QA outcome for a
 * decision.
 */
package com.allelor.engine.record

import com.allelor.engine.ActionCodes
import com.allelor.engine.ExecutedAction
import com.allelor.engine.FilterDecision
import com.allelor.engine.NotifyEvent
import com.allelor.engine.QaDecision

/**
 * 把 [NotifyEvent] + [FilterDecision] 拼成 [NotificationRecord]。
 * 所有时间戳以事件携带的时间为准，不在工厂里自行取时钟。
 * dismissReason 由已执行动作的类型推断，见 [dismissReasonOf]。
 */
object RecordFactory {

    /**
     * updateTimestamp defaults to the receive time, while postTime always comes from
     * postTimeMs.
     */
    fun fromDecision(
        event: NotifyEvent,
        decision: FilterDecision,
        updateTimestamp: Long = event.receivedAtMs,
        updateTimes: Int = 0,
        type: Int = 0,
        shortStyle: String? = null,
        extra: Map<String, String> = emptyMap(),
        textLimit: Int = 512,
        textTruncated: Boolean = false,
    ): NotificationRecord {
        val rawText = event.text
        // The text is flagged as truncated if the caller says it already was, or if it is longer
        // than the limit; for example, 600 characters with the default limit of 512 gives true.
        val truncated = textTruncated || (rawText != null && rawText.length > textLimit)
        // take keeps the first textLimit characters, so 600 characters become 512. If the caller
        // set the flag but the text is already short, take returns it whole. Null text stays null,
        // and a negative textLimit makes take throw.
        val storedText = if (truncated && rawText != null) rawText.take(textLimit) else rawText
        return NotificationRecord(
            0L,
            appUID = event.appUID,
            originalAppUID = event.originalAppUID,
            key = event.key,
            channel = event.channelId,
            title = event.title,
            text = storedText,
            subText = event.subText,
            bigText = event.bigText,
            shortStyle = shortStyle,
            textTruncated = truncated,
            postTime = event.postTimeMs,
            updateTimestamp = updateTimestamp,
            null,
            type = type,
            dismissReason = dismissReasonOf(decision.executed),
            updateTimes = updateTimes,
            filterRuleIds = decision.hitRuleIds,
            isOnGoing = event.ongoing,
            extra = withSampleMetadata(extra, event),
            ranking = RankingInfo(
                rank = event.rank,
                importance = event.importance,
                importanceExplanation = event.importanceExplanation,
                lastAudiblyAlertedMillis = event.lastAudiblyAlertedMillis,
                userSentiment = event.userSentiment,
            ),
            machineLearning = decision.machineLearning,
            executed = decision.executed,
            suppressed = decision.suppressed,
            throttled = emptyList(),
            restoreState = RestoreState.NONE,
            evalMs = decision.evalMs,
            evalLatencyUs = decision.evalLatencyUs,
            judgmentMs = decision.judgmentMs,
            timeBase = decision.timeBase,
            engineVersion = decision.engineVersion,
            schemaVersion = 1,
            qaDecision = decision.qaDecision,
        )
    }

    /** 动作类型 0 → 1，-1 → 2，2 → 3，其余为 0；按此优先级判断。 */
    fun dismissReasonOf(executed: List<ExecutedAction>): Int = when {
        // Branches are checked in order, so a list holding both DISMISS and LATER gives
        // RULE_DISMISS. An empty list falls through to NONE.
        executed.any { it.type == ActionCodes.DISMISS } -> DismissReasons.RULE_DISMISS
        executed.any { it.type == ActionCodes.LATER } -> DismissReasons.RULE_LATER
        executed.any { it.type == ActionCodes.HIDE_CONTENT } -> DismissReasons.RULE_HIDE_CONTENT
        else -> DismissReasons.NONE
    }

    private fun withSampleMetadata(
        extra: Map<String, String>,
        event: NotifyEvent,
    ): Map<String, String> {
        // Copying into a new LinkedHashMap leaves the caller's map untouched and keeps its entries
        // first, in their original order.
        val values = LinkedHashMap(extra)
        // A value the caller already put under app_label wins. A null or blank label from the
        // event is never added.
        event.appLabel?.takeIf { it.isNotBlank() }?.let { if (!values.containsKey("app_label")) values["app_label"] = it }
        // Same rule for category: the caller's entry takes precedence, and a null or blank event
        // category is skipped.
        event.category?.takeIf { it.isNotBlank() }?.let { if (!values.containsKey("category")) values["category"] = it }
        return values
    }

    /**
     * 没有任何已执行动作的通知一律投递，否则沿用决策里的 QA 决策。
     */
    fun qaFor(decision: FilterDecision): QaDecision =
        if (decision.executed.isEmpty()) QaDecision.DELIVER else decision.qaDecision
}
