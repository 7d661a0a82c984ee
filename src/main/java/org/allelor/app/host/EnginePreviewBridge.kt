/*
 * Runs a draft rule against sample notifications through the real engine and turns each engine
 * decision into a labelled preview row. preview converts the draft, builds an engine that reads
 * the rule snapshot from HostRules, numbers the samples as engine events and pairs the decisions
 * back with the samples by index. toResult picks the label and the primary rule, and decisionOf
 * maps the wire string back to a contract Decision.
 */
package org.allelor.app.host

import com.allelor.engine.ActionCodes
import com.allelor.engine.DefaultRuleEngine
import com.allelor.engine.EvalContext
import com.allelor.engine.FilterDecision
import com.allelor.engine.NotifyEvent
import com.allelor.engine.QaDecision
import com.allelor.engine.preview.PreviewEvent
import org.allelor.app.contract.Decision
import org.allelor.app.contract.NotificationEvent
import org.allelor.app.contract.Rule

/**
 * 把规则编辑器中的草稿规则与样例通知交给真实 [DefaultRuleEngine] 预演.
 *
 * 这里不实现第二套匹配语义.
 */
object EnginePreviewBridge {

    /**
     * decisionWire holds one of the four strings toResult sets: "defer", "block", "silent" or
     * "deliver".
     */
    data class PreviewResult(
        val eventId: String,
        val appLabel: String,
        val title: String,
        val postTimeMs: Long,
        val decisionLabel: String,
        val decisionWire: String,
        val reason: String,
        val matchedRuleIntId: Int?,
        val matchedRuleId: String?,
        val draftMatched: Boolean,
        val draftIntId: Int,
        val latencyUs: Long,
    )

    val engineName: String = "DefaultRuleEngine"

    fun preview(
        draft: Rule,
        samples: List<NotificationEvent>,
        ctx: EvalContext = EvalContext(receiptMs = System.currentTimeMillis()),
    ): List<PreviewResult> {
        // An empty sample list, or a draft that cannot be converted, returns an empty list before
        // any engine is built.
        if (samples.isEmpty()) return emptyList()
        val draftRule = EngineRuleBridge.toPreviewEngineRule(draft) ?: return emptyList()
        // A new engine is built on each call, and its provider reads whatever snapshot
        // HostRules.replace last published.
        val engine = DefaultRuleEngine(rulesProvider = { HostRules.current() })
        // The sequence numbers start at 1, so three samples get 1, 2 and 3.
        val events = samples.mapIndexed { index, sample -> toEngineEvent(sample, index + 1L) }
        val decisions = engine.preview(draftRule, events, ctx)
        // Indexing the decisions assumes one decision per event, in the same order as the events.
        return samples.mapIndexed { index, sample ->
            toResult(sample, decisions[index], draftRule.id)
        }
    }

    /**
     * "deliver" and any unrecognised string both map to PASS.
     */
    fun decisionOf(result: PreviewResult): Decision =
        when (result.decisionWire) {
            "block" -> Decision.BLOCK
            "silent" -> Decision.MUTE
            "defer" -> Decision.DEFER
            else -> Decision.PASS
        }

    private fun toEngineEvent(sample: NotificationEvent, seq: Long): NotifyEvent =
        PreviewEvent.of(
            receivedAtMs = sample.postTimeMs,
            packageName = sample.packageName,
            key = sample.sbnKey.ifBlank { sample.eventId },
            seq = seq,
            postTimeMs = sample.postTimeMs,
            title = sample.title,
            text = sample.text,
            subText = sample.subText,
            channelId = sample.channelId,
            category = sample.category,
            ongoing = sample.isOngoing,
            clearable = sample.isClearable,
        )

    private fun toResult(
        sample: NotificationEvent,
        decision: FilterDecision,
        draftIntId: Int,
    ): PreviewResult {
        // 动作类型 -1 表示延后投递.
        val hasDefer = decision.executed.any { it.type == ActionCodes.LATER }
        // A deferral action takes precedence, so an executed LATER action with qaDecision BLOCK
        // still yields "defer".
        val label = when {
            hasDefer -> "延后投递" to "defer"
            decision.qaDecision == QaDecision.BLOCK -> "拦截" to "block"
            decision.qaDecision == QaDecision.SILENT -> "静音" to "silent"
            else -> "放行" to "deliver"
        }
        // The rule of the first executed action is used, then the first hit rule; the result is
        // null if there is neither.
        val primary = decision.executed.firstOrNull()?.ruleId ?: decision.hitRuleIds.firstOrNull()
        return PreviewResult(
            eventId = sample.eventId,
            appLabel = sample.appLabel?.takeIf { it.isNotBlank() } ?: sample.packageName,
            title = sample.title ?: "",
            postTimeMs = sample.postTimeMs,
            decisionLabel = label.first,
            decisionWire = label.second,
            reason = decision.reason.wireName,
            matchedRuleIntId = primary,
            matchedRuleId = primary?.let { EngineRuleBridge.ruleIdOfInt(it) },
            draftMatched = decision.hitRuleIds.contains(draftIntId),
            draftIntId = draftIntId,
            latencyUs = decision.evalLatencyUs,
        )
    }
}
