/*
 * Turns one notification event into a FilterDecision. evaluate first returns early for self,
 * excluded, group-summary, gap and removed events. Otherwise it keeps the enabled rules whose
 * conditions all match, asks AiPolicy for an AI candidate and merges all proposed actions. merge
 * groups the candidates by action domain, picks one winner per domain with CANDIDATE_ORDER,
 * records every loser as suppressed and builds the execution list in DOMAIN_ORDER. laterTargetMs
 * schedules LATER actions, and qaDecisionOf reduces the execution list to a single QA verdict; the
 * only state kept between calls is engineVersion.
 */
package com.allelor.engine

import com.allelor.engine.ai.AiEvaluation
import com.allelor.engine.ai.AiPolicy
import com.allelor.engine.ai.AiRuntime
import com.allelor.engine.model.Action
import com.allelor.engine.model.Rule
import com.allelor.engine.record.MachineLearningInfo
import java.time.Instant
import java.time.ZonedDateTime

/**
 * 决策引擎：输入事件+规则集+运行上下文，输出 FilterDecision。
 * 时间口径取自 EvalContext。
 */
class DecisionEngine(private val engineVersion: String = "1.0.0") {

    fun evaluate(
        event: NotifyEvent,
        rules: List<Rule>,
        ctx: EvalContext,
        ai: AiRuntime? = null,
    ): FilterDecision {
        // The timer starts before the early-exit checks, so evalLatencyUs in finish also covers
        // the short-circuit paths.
        val start = System.nanoTime()
        val context = ctx.withEvent(event)
        // receiptMs of the event-bound context is the base time for every action's trigger time
        // computed in merge.
        val evalMs = context.receiptMs

        // 在规则与 AI 评估之前直接得出结论的情形
        val preEngine = when {
            event.selfNotification -> DecisionReason.SELF
            event.captureSuppressed == "excluded_app" -> DecisionReason.EXCLUDED
            event.captureSuppressed == "group_summary" -> DecisionReason.GROUP_SUMMARY_SUPPRESSED
            // Gap and removed events are never matched against rules; they report NO_MATCH without
            // running any conditions.
            event.kind == EventKind.GAP || event.kind == EventKind.REMOVED -> DecisionReason.NO_MATCH
            else -> null
        }
        if (preEngine != null) {
            // On the early-exit path no rule or AI is evaluated, and the decision carries empty
            // matches, an empty merge result and a default MachineLearningInfo.
            return finish(event, emptyList(), MergeResult(emptyList(), emptyList()), preEngine, context, start, MachineLearningInfo())
        }

        // Disabled rules are skipped. A rule counts as hit only when every condition matched, and
        // its effectiveActions list may still be empty.
        val evaluations = rules.filter { !it.disable }.mapNotNull { rule ->
            val cond = ConditionEvaluator.matches(rule, event, context)
            if (cond.allMatched) RuleMatch(rule, rule.effectiveActions, cond) else null
        }
        // The AI policy sees the rule matches, so its candidate can depend on which rules hit.
        val aiEvaluation = AiPolicy.evaluate(event, evaluations, ai)

        val merged = merge(evaluations, evalMs, context, aiEvaluation)
        // autoSpam is true only when an AI-sourced MUTE or DISMISS survived merging, not merely
        // when the AI proposed one.
        val autoSpam = merged.executed.any {
            it.source == "ai" && (it.type == ActionCodes.MUTE || it.type == ActionCodes.DISMISS)
        }
        // The checks run in this order. For example, if rules hit but none carries actions, the
        // result is HIT_NO_ACTION even when the AI added a candidate.
        val reason =
            when {
                evaluations.isEmpty() && aiEvaluation.candidate -> DecisionReason.AI_MATCH
                evaluations.isEmpty() -> DecisionReason.NO_MATCH
                evaluations.all { it.actions.isEmpty() } -> DecisionReason.HIT_NO_ACTION
                merged.executed.isEmpty() -> DecisionReason.ALL_SUPPRESSED
                else -> DecisionReason.RULE_MATCH
            }
        // autoSpam takes precedence over a plain AI candidate; otherwise the AI's own reason is
        // passed through.
        val effectivePredictionReason =
            when {
                autoSpam -> "ml_spam"
                aiEvaluation.candidate -> "ml_user_rule"
                else -> aiEvaluation.reason
            }
        return finish(
            event,
            evaluations,
            merged,
            reason,
            context,
            start,
            MachineLearningInfo(aiEvaluation.score, autoSpam, aiEvaluation.modelVersion, effectivePredictionReason),
        )
    }

    private fun finish(
        event: NotifyEvent,
        evaluations: List<RuleMatch>,
        merged: MergeResult,
        reason: DecisionReason,
        ctx: EvalContext,
        start: Long,
        machineLearning: MachineLearningInfo,
    ): FilterDecision {
        // hitRuleIds and matches are sorted by rule id, so the output does not depend on the order
        // of the input rule list.
        return FilterDecision(
            eventSeq = event.seq,
            notificationKey = event.key,
            appUnit = event.appUID,
            reason = reason,
            hitRuleIds = evaluations.map { it.rule.id }.sorted(),
            matches =
                evaluations
                    .sortedBy { it.rule.id },
            executed = merged.executed,
            suppressed = merged.suppressed,
            qaDecision = qaDecisionOf(merged.executed),
            evalMs = ctx.receiptMs,
            judgmentMs = ctx.judgmentMs,
            timeBase = ctx.timeBase,
            evalLatencyUs = ((System.nanoTime() - start) / 1000).coerceAtLeast(0),
            engineVersion = engineVersion,
            machineLearning = machineLearning,
        )
    }

    /**
     * actions → candidates → 域内去重 → 按 CANDIDATE_ORDER 裁决每域胜者，其余记为被抑制 → 生成执行清单。
     */
    fun merge(
        matches: List<RuleMatch>,
        evalMs: Long,
        basis: EvalContext? = null,
        ai: AiEvaluation? = null,
    ): MergeResult {
        // Each action of each matching rule becomes one candidate, kept in match order.
        val candidates = mutableListOf<ActionCandidate>()
        for (match in matches) {
            for (action in match.actions) {
                candidates += ActionCandidate(action, match.rule)
            }
        }
        if (ai != null && ai.candidate) {
            // A missing AI action type becomes 0.
            candidates += ActionCandidate.ai(ai.score, ai.actionType ?: 0)
            // AI 要求标记已读时追加独立的已读候选
            if (ai.markAsRead) {
                candidates += ActionCandidate.aiMarkAsRead(ai.score)
            }
        }

        val winners = mutableMapOf<String, ActionCandidate>()
        val suppressed = mutableListOf<SuppressedAction>()

        // Candidates whose domain is not listed in DOMAIN_ORDER are grouped but never visited, so
        // they neither win nor appear as suppressed.
        val byDomain = candidates.groupBy { ActionCodes.domainOf(it.action.type) }
        for (domain in ActionCodes.DOMAIN_ORDER) {
            val domainCandidates = byDomain[domain] ?: continue
            // 步骤1：域内串行同类去重（同 ruleId + 同 type 取首个）
            val serialUnique =
                domainCandidates
                    .fold(mutableListOf<ActionCandidate>()) { acc, candidate ->
                        if (acc.none { it.ruleId == candidate.ruleId && it.action.type == candidate.action.type }) acc += candidate
                        // The fold keeps only the first candidate for each ruleId and type pair;
                        // later duplicates vanish without a suppression record.
                        acc
                    }
            // 步骤2：按 K0→K5 排序，取胜者
            val sorted = serialUnique.sortedWith(CANDIDATE_ORDER)
            // 前两名 tier 相同、rank 均非空且相等时视为 TIED，按域的 DOMAIN_TIEBREAK 序取胜者。
            val isTied = sorted.size > 1 && sorted[0].tier == sorted[1].tier && sorted[0].rank != null && sorted[1].rank != null && RuleRank.compare(sorted[0].rank!!, sorted[1].rank!!) == 0
            // Example: two rule candidates in the same tier whose RuleRank.compare returns 0 count
            // as tied, and the domain's tiebreak type order decides between them.
            val winner = if (isTied) tieBreak(domain, sorted) else sorted[0]
            winners[domain] = winner
            // 记录被该域抑制者
            for (candidate in sorted) {
                // Identity comparison excludes only the winning object itself, so an equal-looking
                // candidate is still recorded as suppressed.
                if (candidate === winner) continue
                val reason =
                    when {
                        // A tier difference is reported first. Two AI candidates lose on score.
                        // Otherwise the first differing rule key names the reason.
                        candidate.tier != winner.tier -> "K0_tier"
                        candidate.rule == null && winner.rule == null -> "AI_SCORE"
                        else -> firstDifferingKey(candidate.rule!!, winner.rule!!)
                    }
                suppressed +=
                    SuppressedAction(
                        candidate.action.type,
                        candidate.ruleId,
                        reason,
                    )
            }
        }

        // 执行清单。dismissedNotify 作为附带动作映射为额外的 D_VISIBILITY 取消，至多一次；
        // D_VISIBILITY 胜者已为取消或主动作本身为取消时不再附带。
        val executed = mutableListOf<ExecutedAction>()
        // This is computed before the loop, so an appended dismissal is skipped whenever the
        // visibility winner is DISMISS, whichever domain comes first.
        val visibilityFromMainAction = winners["D_VISIBILITY"]?.action?.type == ActionCodes.DISMISS
        var emittedDismissal = false

        // 按 DOMAIN_ORDER 遍历，使执行清单按域顺序排列。
        for (domain in ActionCodes.DOMAIN_ORDER) {
            val winner = winners[domain] ?: continue
            val action = winner.action
            // A LATER action with a context uses the clock-time target and falls back to the delay
            // when no valid minute exists. A negative delay is clamped to 0: with evalMs 1000, a
            // delay of -5 gives 1000 and a delay of 300 gives 1300.
            val triggerMs =
                if (action.type == ActionCodes.LATER && basis != null) {
                    laterTargetMs(action, basis) ?: (evalMs + action.actionDelayTime.coerceAtLeast(0))
                } else {
                    evalMs + action.actionDelayTime.coerceAtLeast(0)
                }
            executed +=
                ExecutedAction(
                    type = action.type,
                    domain = domain,
                    ruleId = winner.ruleId,
                    executeAtMs = triggerMs,
                    source = winner.source,
                )
            // Only the first domain in DOMAIN_ORDER whose winner asks for dismissedNotify adds the
            // extra DISMISS, and it shares that winner's rule, source and trigger time.
            if (!emittedDismissal && action.dismissedNotify && action.type != ActionCodes.DISMISS && !visibilityFromMainAction) {
                // 附带隐藏沿用主动作的触发时刻
                executed +=
                    ExecutedAction(
                        type = ActionCodes.DISMISS,
                        domain = "D_VISIBILITY",
                        ruleId = winner.ruleId,
                        executeAtMs = triggerMs,
                        appended = true,
                        source = winner.source,
                    )
                emittedDismissal = true
            }
        }
        // Suppressed entries are sorted by ruleId, then type, so the output order does not depend
        // on domain iteration.
        suppressed.sortWith(compareBy({ it.ruleId }, { it.type }))
        return MergeResult(executed, suppressed)
    }

    /**
     * LATER 到点目标时刻：以 ctx.judgmentMs 为当前时刻，在 ctx.judgmentZoneId 时区下取最早的未来匹配分钟；
     * 无有效时刻 → null（调用方兜底 evalMs+delay）。
     */
    fun laterTargetMs(action: Action, ctx: EvalContext): Long? {
        // The single and list minute settings are combined, values outside 0..1439 are dropped,
        // and duplicates are removed.
        val minutes =
            buildList {
                action.laterTimeOfDay?.let { add(it) }
                action.laterTimeOfDays?.let { addAll(it) }
            }.filter { it in 0..1439 }.distinct()
        if (minutes.isEmpty()) return null
        val now = Instant.ofEpochMilli(ctx.judgmentMs).atZone(ctx.judgmentZoneId)
        // Seconds are ignored, so at 08:30:45 the current minute is 510.
        val nowMin = now.hour * 60 + now.minute
        var best: ZonedDateTime? = null
        for (min in minutes) {
            // Only minutes strictly after now fall today. At 08:30, minute 510 maps to tomorrow
            // 08:30 and minute 600 to today 10:00.
            val date = if (min > nowMin) now.toLocalDate() else now.toLocalDate().plusDays(1)
            // atZone resolves local times in the judgment zone, and java.time shifts a time that
            // falls in a daylight-saving gap forward.
            val candidate = date.atTime(min / 60, min % 60).atZone(ctx.judgmentZoneId)
            // The earliest resulting instant among all the minutes wins.
            if (best == null || candidate.isBefore(best)) best = candidate
        }
        return best?.toInstant()?.toEpochMilli()
    }

    /**
     * TIED 时按 ActionCodes.DOMAIN_TIEBREAK 中该域的类型顺序取首个匹配候选；
     * 域未声明或无匹配时取排序后的首个。
     */
    private fun tieBreak(
        domain: String,
        sorted: List<ActionCandidate>,
    ): ActionCandidate {
        // A domain without a declared tiebreak order keeps the comparator's first candidate.
        val order = ActionCodes.DOMAIN_TIEBREAK[domain] ?: return sorted[0]
        // Types earlier in the domain's order take precedence, and the first sorted candidate of
        // that type is returned.
        for (type in order) sorted.find { it.action.type == type }?.let { return it }
        return sorted[0]
    }

    /** 按 K1→K5 找两条规则首个不同的排序键。 */
    fun firstDifferingKey(
        loser: Rule,
        winner: Rule,
    ): String {
        val l = RuleRank.of(loser)
        val w = RuleRank.of(winner)
        // Rank fields are compared in K1 to K5 order. If all are equal, the result is
        // DOMAIN_STRENGTH.
        return when {
            l.priority != w.priority -> "K1_priority"
            l.specificity != w.specificity -> "K2_specificity"
            l.strength != w.strength -> "K3_action_strength"
            l.lastModifyTime != w.lastModifyTime -> "K4_last_modify"
            l.id != w.id -> "K5_id"
            else -> "DOMAIN_STRENGTH"
        }
    }

    /**
     * 执行清单 → QA decision。清单空 ⇒ DELIVER；含 -1 ⇒ DELIVER；含 0 ⇒ BLOCK；
     * 含 1 且无 3 ⇒ SILENT；其余 ⇒ DELIVER。
     */
    fun qaDecisionOf(executed: List<ExecutedAction>): QaDecision {
        // An empty execution list means nothing acts on the notification, so it is delivered.
        if (executed.isEmpty()) return QaDecision.DELIVER
        val types = executed.map { it.type }.toSet()
        // The order gives precedence: LATER beats DISMISS. A set of MUTE and CHANGE_SOUND gives
        // DELIVER, while MUTE alone gives SILENT.
        return when {
            ActionCodes.LATER in types -> QaDecision.DELIVER
            ActionCodes.DISMISS in types -> QaDecision.BLOCK
            ActionCodes.MUTE in types && ActionCodes.CHANGE_SOUND !in types -> QaDecision.SILENT
            else -> QaDecision.DELIVER
        }
    }

    private companion object {
        // 先按 tier 降序，再按 RuleRank；有 rank 者优先；双 AI 时按置信度降序。
        private val CANDIDATE_ORDER =
            Comparator<ActionCandidate> { a, b ->
                when {
                    // Reversed arguments put the higher tier first.
                    a.tier != b.tier -> b.tier.compareTo(a.tier) // 高 tier 优先
                    a.rank != null && b.rank != null -> RuleRank.compare(a.rank!!, b.rank!!)
                    // Within a tier, rule-ranked candidates sort before unranked (AI) ones.
                    a.rank != null -> -1
                    b.rank != null -> 1
                    else -> (b.aiScore ?: 0f).compareTo(a.aiScore ?: 0f) // 双 AI：置信度降序
                }
            }
    }
}
