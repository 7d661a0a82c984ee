/*
 * Converts between the notification engine's types and the app's UI contract types, using
 * stateless functions only. An incoming screen event becomes an engine input event. Engine
 * decisions, ledger records, explain traces and snoozed items become UI decision and hit views.
 * Shared mappers derive the decision, reason, outcome and restore state, so the live-decision path
 * and the stored-record path use the same precedence. Every integer rule id leaves through
 * EngineRuleBridge.ruleIdOfInt. The reverse mappers (reasonWireOf, qaWireOf, toStoreFilter) turn
 * UI choices back into engine wire strings for history queries.
 */
package org.allelor.app.data.engine

import com.allelor.capture.store.ExplainTrace
import com.allelor.capture.store.HistoryFilter
import com.allelor.capture.store.SnoozedItem
import com.allelor.engine.ActionCodes
import com.allelor.engine.ActionOutcome
import com.allelor.engine.DecisionReason
import com.allelor.engine.EventKind
import com.allelor.engine.NotifyEvent
import com.allelor.engine.QaDecision
import com.allelor.engine.model.AppUnit
import com.allelor.engine.record.NotificationRecord
import org.allelor.app.contract.Candidate
import org.allelor.app.contract.HitFilter
import org.allelor.app.contract.HitRecord
import org.allelor.app.contract.NotificationEvent
import org.allelor.app.host.EngineRuleBridge

/**
 * [NotificationRecord]（引擎账本）→ [HitRecord]（UI 视图）映射。纯函数。
 */
internal object EngineRecordMap {

    /** 由屏幕事件构造引擎事件输入；sbnKey 为空白时以 eventId 作为键。 */
    fun toEngineEvent(event: NotificationEvent, seq: Long = 1L): NotifyEvent =
        NotifyEvent(
            seq = seq,
            kind = EventKind.POSTED,
            receivedAtMs = event.capturedAtMs,
            postTimeMs = event.postTimeMs,
            key = event.sbnKey.ifBlank { event.eventId },
            packageName = event.packageName,
            appLabel = event.appLabel,
            id = event.notificationId,
            tag = event.tag,
            channelId = event.channelId,
            groupKey = event.groupKey,
            title = event.title,
            text = event.text,
            subText = event.subText,
            bigText = event.bigText,
            category = event.category,
            ongoing = event.isOngoing,
            clearable = event.isClearable,
            isGroupSummary = event.isGroupSummary,
            hasFullScreenIntent = event.hasFullScreenIntent,
            rank = event.rank,
            importance = event.importance,
        )

    /** 由引擎 FilterDecision 合成 UI 决策值。 */
    fun toDecision(
        decision: com.allelor.engine.FilterDecision,
        event: NotificationEvent,
    ): org.allelor.app.contract.FilterDecision {
        // 动作类型 -1 表示 DEFER
        val deferAct = decision.executed.firstOrNull { it.type == ActionCodes.LATER }
        // Precedence is fixed: a LATER action outranks qaDecision, so a deferred record with
        // qaDecision BLOCK still shows as DEFER. decisionOf applies the same order to stored
        // records, so a live decision and its saved record agree.
        val uiDecision = when {
            deferAct != null -> org.allelor.app.contract.Decision.DEFER
            decision.qaDecision == QaDecision.BLOCK ->
                org.allelor.app.contract.Decision.BLOCK
            decision.qaDecision == QaDecision.SILENT ->
                org.allelor.app.contract.Decision.MUTE
            else -> org.allelor.app.contract.Decision.PASS
        }
        // The first hitRuleIds entry is treated as the winner, and an empty list leaves
        // matchedRuleId null. priority and specificity are read separately from the first entry of
        // matches.
        val wonRuleId = decision.hitRuleIds.firstOrNull()
        // deferMinutes uses integer division and rounds down: an executeAtMs 150_000 ms after
        // evalMs gives 2. An execute time at or before evalMs gives null minutes, but deliverAtMs
        // is still set. conflictLosers keeps each suppressed rule once, in first-seen order.
        return org.allelor.app.contract.FilterDecision(
            eventId = event.eventId,
            sbnKey = event.sbnKey,
            packageName = event.packageName,
            decision = uiDecision,
            reason = reasonOf(decision.reason.wireName),
            matchedRuleId = wonRuleId?.let { EngineRuleBridge.ruleIdOfInt(it) },
            priority = decision.matches.firstOrNull()?.rule?.priority,
            specificity = decision.matches.firstOrNull()?.rule?.specificity(),
            conflictLosers = decision.suppressed.map { EngineRuleBridge.ruleIdOfInt(it.ruleId) }.distinct(),
            params = org.allelor.app.contract.DecisionParams(
                deferMinutes = deferAct
                    ?.takeIf { it.executeAtMs > decision.evalMs }
                    ?.let { ((it.executeAtMs - decision.evalMs) / 60_000L).toInt() },
                deliverAtMs = deferAct?.executeAtMs,
            ),
            decidedAtMs = decision.evalMs,
            evalLatencyUs = decision.evalLatencyUs,
            engineVersion = decision.engineVersion,
        )
    }

    /**
     * The mapping is many-to-one; [reasonWireOf] turns a UI reason back into one wire name that maps
     * to it. A null or unrecognised wire name becomes DEFAULT_PASS.
     */
    fun reasonOf(wire: String?): org.allelor.app.contract.Reason = when (wire) {
        "RULE_MATCH", "AI_MATCH" -> org.allelor.app.contract.Reason.RULE_MATCH
        "SELF" -> org.allelor.app.contract.Reason.SYSTEM_EXEMPT
        "ALL_SUPPRESSED" -> org.allelor.app.contract.Reason.QUEUE_OVERFLOW
        "EXCLUDED", "GROUP_SUMMARY_SUPPRESSED" -> org.allelor.app.contract.Reason.ALLOWLIST_MATCH
        "HIT_NO_ACTION" -> org.allelor.app.contract.Reason.RULE_MATCH
        else -> org.allelor.app.contract.Reason.DEFAULT_PASS
    }

    /** The wire name that [reasonOf] reads back as [reason]; a reason with none is written as NO_MATCH. */
    fun reasonWireOf(reason: org.allelor.app.contract.Reason): String = when (reason) {
        // Each branch yields a DecisionReason constant, and its wireName is read once after the
        // when. RULE_MATCH is always written as RULE_MATCH, even though reasonOf also folds
        // AI_MATCH and HIT_NO_ACTION into it.
        org.allelor.app.contract.Reason.RULE_MATCH -> DecisionReason.RULE_MATCH
        org.allelor.app.contract.Reason.SYSTEM_EXEMPT -> DecisionReason.SELF
        org.allelor.app.contract.Reason.QUEUE_OVERFLOW -> DecisionReason.ALL_SUPPRESSED
        org.allelor.app.contract.Reason.ALLOWLIST_MATCH -> DecisionReason.EXCLUDED
        else -> DecisionReason.NO_MATCH
    }.wireName

    /**
     * For a plain ledger record with no explain chain. It passes a null trace, so HitRecord.trace
     * is null and the reason comes from the record's extra["reason"].
     */
    fun toHit(
        record: NotificationRecord,
        ruleActionOf: (Int) -> String? = { null },
    ): HitRecord = toHit(record, null, ruleActionOf)

    /** 由 [ExplainTrace] 构造带解释链的命中视图：胜出规则排第 1，其余命中规则与被抑制规则依次排列。 */
    fun toHit(
        trace: ExplainTrace,
        ruleActionOf: (Int) -> String? = { null },
    ): HitRecord {
        val rec = trace.record
        // The winner is the rule of the first executed action, falling back to the first match.
        // When both lists are empty, no rank-1 candidate is added.
        val wonRuleId = trace.executed.firstOrNull()?.ruleId ?: trace.matches.firstOrNull()?.ruleId
        val candidates = ArrayList<Candidate>()
        // The winner always takes rank 1 with a null eliminatedBy, and its action comes from
        // actionOfRule.
        if (wonRuleId != null) {
            candidates.add(
                Candidate(
                    EngineRuleBridge.ruleIdOfInt(wonRuleId),
                    actionOfRule(wonRuleId, trace, ruleActionOf),
                    0, 0, 0L, false, 1, null,
                ),
            )
        }
        // 其余命中规则；无抑制记录时按优先级淘汰计
        trace.matches
            .map { it.ruleId }
            .filter { it != wonRuleId }
            .distinct()
            .forEachIndexed { index, ruleId ->
                val eliminatedBy = trace.suppressed.firstOrNull { it.ruleId == ruleId }?.eliminatedBy
                    ?: "K1_priority"
                // Ranks start at 2 because index 0 follows the winner. For example, matches [7, 3,
                // 7, 5] with winner 7 give rule 3 rank 2 and rule 5 rank 3.
                candidates.add(
                    Candidate(
                        EngineRuleBridge.ruleIdOfInt(ruleId),
                        actionOfRule(ruleId, trace, ruleActionOf),
                        0, 0, 0L, false, index + 2, eliminatedBy,
                    ),
                )
            }
        // 无任何命中时，以被抑制规则作为候选
        if (candidates.isEmpty()) {
            // Numbering again starts at 2, so rank 1 stays empty in this fallback. These rules
            // have no match entry, so their action comes only from ruleActionOf, or an empty
            // string.
            trace.suppressed
                .distinctBy { it.ruleId }
                .forEachIndexed { index, suppressed ->
                    candidates.add(
                        Candidate(
                            EngineRuleBridge.ruleIdOfInt(suppressed.ruleId),
                            ruleActionOf(suppressed.ruleId) ?: "",
                            0, 0, 0L, false, index + 2, suppressed.eliminatedBy,
                        ),
                    )
                }
        }
        // Both leading contract flags are true only when the trace reason is "SELF". The copy
        // replaces the reason with the one mapped from trace.reason, so in this path the record's
        // extra["reason"] is ignored.
        return toHit(
            rec,
            org.allelor.app.contract.ExplainTrace(
                trace.reason == "SELF",
                trace.reason == "SELF",
                candidates,
                false,
            ),
            ruleActionOf,
        ).copy(
            reason = reasonOf(trace.reason),
        )
    }

    /** 由引擎记录构造命中视图；[trace] 为可选的解释链。 */
    private fun toHit(
        record: NotificationRecord,
        trace: org.allelor.app.contract.ExplainTrace?,
        ruleActionOf: (Int) -> String?,
    ): HitRecord {
        // The decision comes from decisionOf. The first LATER action supplies snoozeUntilMs. The
        // first executed action of any type drives outcome, degradeReason and appliedMs.
        val decision = decisionOf(record)
        val deferAct = record.executed.firstOrNull { it.type == ActionCodes.LATER }
        val wonRuleId = record.filterRuleIds.firstOrNull()
        val firstExecuted = record.executed.firstOrNull()
        // appLabel reads the "app_label" key first and then "appLabel". eventId and sbnKey both
        // take record.key. Unlike toDecision, priority and specificity are always null here.
        // aiSource is true when any executed action has source "ai".
        return HitRecord(
            id = record.id,
            eventId = record.key,
            sbnKey = record.key,
            packageName = record.appUID.packageName,
            appLabel = record.extra["app_label"]
                ?: record.extra["appLabel"],
            title = record.title,
            text = record.text,
            textTruncated = record.textTruncated,
            category = record.extra["category"],
            importance = record.ranking.importance,
            decision = decision,
            reason = reasonOf(record.extra["reason"]),
            matchedRuleId = wonRuleId?.let { EngineRuleBridge.ruleIdOfInt(it) },
            priority = null,
            specificity = null,
            conflictLosers = record.suppressed
                .map { EngineRuleBridge.ruleIdOfInt(it.ruleId) }
                .distinct(),
            outcome = outcomeOf(firstExecuted?.outcome, decision),
            degradeReason = firstExecuted?.degradeReason,
            postTimeMs = record.postTime,
            restoreState = restoreStateOf(record.restoreState.name),
            snoozeUntilMs = deferAct?.executeAtMs,
            updateTimes = record.updateTimes,
            isOngoing = record.isOnGoing,
            evalMs = record.evalMs,
            appliedMs = firstExecuted?.appliedAtMs,
            evalLatencyUs = record.evalLatencyUs,
            engineVersion = record.engineVersion,
            schemaVersion = record.schemaVersion,
            mlScore = record.machineLearning.score,
            mlFiltered = record.machineLearning.filtered,
            mlModelVersion = record.machineLearning.modelVersion,
            mlReason = record.machineLearning.reason,
            aiSource = record.executed.any { it.source == "ai" },
            trace = trace,
        )
    }

    /** 由延后（snooze）条目构造 DEFER 命中视图。 */
    fun toHit(item: SnoozedItem): HitRecord =
        HitRecord(
            id = item.recordId,
            eventId = item.key,
            sbnKey = item.key,
            packageName = item.app.packageName,
            appLabel = null,
            title = item.title,
            text = item.text,
            textTruncated = false,
            category = null,
            importance = null,
            decision = org.allelor.app.contract.Decision.DEFER,
            reason = org.allelor.app.contract.Reason.RULE_MATCH,
            matchedRuleId = item.ruleId?.let { EngineRuleBridge.ruleIdOfInt(it) },
            priority = null,
            specificity = null,
            conflictLosers = emptyList(),
            outcome = org.allelor.app.contract.Outcome.APPLIED,
            degradeReason = null,
            postTimeMs = item.postTime,
            restoreState = restoreStateOf(item.restoreState),
            snoozeUntilMs = item.snoozeUntilMs.takeIf { it > 0 },
            evalMs = item.postTime,
            appliedMs = null,
            evalLatencyUs = null,
            engineVersion = "",
            schemaVersion = 1,
            trace = null,
        )

    /**
     * A LATER action anywhere in executed wins. For example, executed [DISMISS, LATER] with
     * qaDecision BLOCK gives DEFER. Otherwise BLOCK maps to BLOCK, SILENT maps to MUTE, and any
     * other qaDecision falls through to PASS.
     */
    fun decisionOf(record: NotificationRecord): org.allelor.app.contract.Decision {
        return when {
            record.executed.any { it.type == ActionCodes.LATER } ->
                org.allelor.app.contract.Decision.DEFER
            record.qaDecision == QaDecision.BLOCK -> org.allelor.app.contract.Decision.BLOCK
            record.qaDecision == QaDecision.SILENT -> org.allelor.app.contract.Decision.MUTE
            else -> org.allelor.app.contract.Decision.PASS
        }
    }

    /**
     * An explicit engine outcome maps one-to-one. When no action was executed (null outcome), the
     * result is inferred from the decision: PASS gives SKIPPED, and BLOCK, MUTE, DEFER or GROUP
     * give APPLIED.
     */
    private fun outcomeOf(outcome: ActionOutcome?, decision: org.allelor.app.contract.Decision): org.allelor.app.contract.Outcome =
        when (outcome) {
            ActionOutcome.APPLIED -> org.allelor.app.contract.Outcome.APPLIED
            ActionOutcome.DEGRADED -> org.allelor.app.contract.Outcome.DEGRADED
            ActionOutcome.EXPIRED -> org.allelor.app.contract.Outcome.EXPIRED
            ActionOutcome.SKIPPED -> org.allelor.app.contract.Outcome.SKIPPED
            null -> if (decision == org.allelor.app.contract.Decision.PASS)
                org.allelor.app.contract.Outcome.SKIPPED else org.allelor.app.contract.Outcome.APPLIED
        }

    /** 规则的动作名：优先取解释链中该规则的首个动作，否则由调用方提供，皆无则为空串。 */
    private fun actionOfRule(ruleId: Int, trace: ExplainTrace, ruleActionOf: (Int) -> String?): String =
        trace.matches.firstOrNull { it.ruleId == ruleId }?.actions?.firstOrNull()?.let { actionName(it) }?.takeIf { it.isNotEmpty() }
            ?: ruleActionOf(ruleId)
            ?: ""

    /**
     * Matches on engine enum constant names, so callers pass the name string, either
     * record.restoreState.name or the snoozed item's stored string. A null or unrecognised name
     * gives NONE.
     */
    fun restoreStateOf(name: String?): org.allelor.app.contract.RestoreState = when (name) {
        com.allelor.engine.record.RestoreState.SNOOZED.name ->
            org.allelor.app.contract.RestoreState.SNOOZED
        com.allelor.engine.record.RestoreState.RESTORED.name ->
            org.allelor.app.contract.RestoreState.RESTORED
        com.allelor.engine.record.RestoreState.RESTORED_COPY.name ->
            org.allelor.app.contract.RestoreState.RESTORED_COPY
        com.allelor.engine.record.RestoreState.UNAVAILABLE.name ->
            org.allelor.app.contract.RestoreState.UNAVAILABLE
        else -> org.allelor.app.contract.RestoreState.NONE
    }

    /** 列表过滤决策 → 记录账本的 qaDecision 字符串（PASS/GROUP/DEFER→DELIVER）。 */
    fun qaWireOf(decision: org.allelor.app.contract.Decision): String = when (decision) {
        // PASS, GROUP and DEFER all collapse to DELIVER, so this value cannot tell them apart.
        // toStoreFilter applies it only when exactly one decision is selected; zero, several or a
        // null list leave qaDecision unset.
        org.allelor.app.contract.Decision.BLOCK -> QaDecision.BLOCK.wire
        org.allelor.app.contract.Decision.MUTE -> QaDecision.SILENT.wire
        org.allelor.app.contract.Decision.PASS,
        org.allelor.app.contract.Decision.GROUP,
        org.allelor.app.contract.Decision.DEFER -> QaDecision.DELIVER.wire
    }

    /**
     * userId defaults to 0 when the caller supplies none.
     */
    fun appUnitOf(packageName: String, userId: Int = 0) =
        AppUnit(packageName = packageName, userId = userId)

    /** 规则 ID "r_41" / "41" → 41；无法解析返回 null。 */
    fun toStoreFilter(filter: HitFilter): HistoryFilter = HistoryFilter(
        packageName = filter.packageName,
        qaDecision = filter.decisions?.singleOrNull()?.let { qaWireOf(it) },
        ruleId = filter.ruleId?.trim().orEmpty().substringAfterLast('_').toIntOrNull(),
        fromPostTimeMs = filter.fromMs,
        toPostTimeMs = filter.toMs,
    )

    /** 动作类型编码 → 动作名；未知编码返回空串。 */
    fun actionName(type: Int): String = when (type) {
        // Unknown type codes give an empty string, which makes actionOfRule fall back to
        // ruleActionOf and then to an empty string. DISMISS is shown under the UI decision name
        // BLOCK and LATER under DEFER.
        ActionCodes.DISMISS -> "BLOCK"
        ActionCodes.MUTE -> "MUTE"
        ActionCodes.LATER -> "DEFER"
        else -> ""
    }
}
