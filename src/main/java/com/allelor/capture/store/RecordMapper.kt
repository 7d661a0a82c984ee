/*
 * Converts one captured notification event, the engine's decision for it and its decision row into
 * a stored NotificationRecord in a single call. toRecord copies event fields, cuts long text, and
 * takes timing, actions and decision codes from the row. Private helpers build the merged rule-id
 * list, the extra map and each executed action. The object holds no state.
 */
package com.allelor.capture.store

import com.allelor.capture.NotificationType
import com.allelor.capture.NotifyEvent
import com.allelor.capture.exec.ActionCode
import com.allelor.capture.exec.DecisionRow
import com.allelor.capture.exec.EngineDecision
import com.allelor.capture.exec.ExecutedActionDetail
import com.allelor.capture.exec.MatchedRule
import com.allelor.engine.ActionOutcome
import com.allelor.engine.ExecutedAction
import com.allelor.engine.QaDecision
import com.allelor.engine.TimeBase
import com.allelor.engine.model.AppUnit
import com.allelor.engine.record.MachineLearningInfo
import com.allelor.engine.record.NotificationRecord
import com.allelor.engine.record.RecordTypes
import com.allelor.engine.record.RestoreState
import com.allelor.engine.store.Schema

import org.json.JSONArray
import org.json.JSONObject

/**
 * 记录映射：NotifyEvent + EngineDecision + DecisionRow → NotificationRecord。
 */
object RecordMapper {

    /**
     * Maximum number of characters of event text kept in a record; longer text is cut to this
     * length and flagged.
     */
    const val TEXT_LIMIT = 512

    fun toRecord(event: NotifyEvent, decision: EngineDecision, row: DecisionRow): NotificationRecord {
        // True only when text is non-null and longer than TEXT_LIMIT; for example, 600 characters
        // gives isLong true, text cut to 512 and textTruncated true, while null text gives false.
        val isLong = event.text?.length?.let { it > TEXT_LIMIT } == true
        // Only text is cut; subText and bigText are copied whole. Row wire strings fall back when
        // unmatched: restoreState becomes NONE, timeBase becomes POST_TIME and decision becomes
        // DELIVER. An evalLatencyUs of zero or less becomes null, and judgmentMs takes postTimeMs
        // when it is positive, else evalMs.
        return NotificationRecord(
            appUID = AppUnit(event.packageName, event.userId),
            originalAppUID = event.originalAppUID?.let {
                com.allelor.engine.model.AppUnit(it.packageName, it.userId)
            },
            key = event.key,
            channel = event.channelId,
            title = event.title,
            text = if (isLong) event.text?.take(TEXT_LIMIT) else event.text,
            subText = event.subText,
            bigText = event.bigText,
            textTruncated = isLong,
            postTime = row.postTimeMs,
            updateTimestamp = event.receivedAtMs,
            type = recordTypeOf(event.notificationType),
            dismissReason = row.dismissReason,
            filterRuleIds = filterRuleIdsOf(decision, row),
            isOnGoing = event.ongoing,
            extra = extraOf(row, decision),
            ranking = com.allelor.engine.record.RankingInfo(
                rank = event.ranking?.rank,
                importance = event.ranking?.importance,
                importanceExplanation = event.ranking?.importanceExplanation,
                lastAudiblyAlertedMillis = event.ranking?.lastAudiblyAlertedMillis,
                userSentiment = event.ranking?.userSentiment
            ),
            machineLearning = decision.machineLearning.let {
                MachineLearningInfo(
                    score = it.score,
                    filtered = it.filtered,
                    modelVersion = it.modelVersion,
                    reason = it.reason
                )
            },
            executed = row.executed.map { toExecuted(it) },
            suppressed = row.suppressed.map { s ->
                com.allelor.engine.SuppressedAction(s.type, s.ruleId.toInt(), s.eliminatedBy)
            },
            throttled = row.throttled,
            restoreState = runCatching { RestoreState.valueOf(row.restoreState) }.getOrDefault(RestoreState.NONE),
            evalMs = row.evalMs,
            evalLatencyUs = decision.evalLatencyUs?.takeIf { it > 0 },
            judgmentMs = if (row.postTimeMs > 0) row.postTimeMs else row.evalMs,
            timeBase = TimeBase.values().firstOrNull { it.wire == row.timeBase } ?: TimeBase.POST_TIME,
            engineVersion = decision.engineVersion,
            schemaVersion = Schema.VERSION,
            qaDecision = QaDecision.values().firstOrNull { it.wire == row.decision } ?: QaDecision.DELIVER
        )
    }

    /** 写入 extra 的透传字段：时间基准、原因与命中规则 JSON。 */
    private fun extraOf(row: DecisionRow, d: EngineDecision): Map<String, String> = buildMap {
        // Each call puts exactly these three keys, with matches stored as the JSON text built by
        // matchesJson.
        put("time_base", row.timeBase)
        put("reason", row.reason)
        put("matches", matchesJson(row.matches))
    }

    /** 命中规则序列化为 JSON 数组字符串。 */
    fun matchesJson(matches: List<MatchedRule>): String {
        // Builds one object per match in input order; an empty list gives an empty JSON array.
        val arr = JSONArray()
        for (m in matches) {
            val o = JSONObject()
            o.put("rule_id", m.ruleId)
            o.put("actions", JSONArray(m.actions))
            // All six condition fields go into a nested conditions object, copied as they are.
            val cs = JSONObject()
            cs.put("app", m.conditions.app)
            cs.put("text", m.conditions.text)
            cs.put("time", m.conditions.time)
            cs.put("week", m.conditions.week)
            cs.put("charge", m.conditions.charge)
            cs.put("screen", m.conditions.screen)
            o.put("conditions", cs)
            arr.put(o)
        }
        return arr.toString()
    }

    /**
     * Merges rule ids from four sources, removes duplicates, drops negatives and sorts ascending.
     * For example, matches [3], hits [3, 7], executed [null, -1] and suppressed [5] give [3, 5,
     * 7].
     */
    private fun filterRuleIdsOf(d: EngineDecision, row: DecisionRow): List<Int> =
        // 求并集：匹配规则 ∪ 引擎命中 ∪ 执行动作规则 ∪ 抑制动作规则
        (row.matches.map { it.ruleId.toInt() } +
            d.hitRuleIds.map { it.toInt() } +
            row.executed.mapNotNull { it.ruleId }.map { it.toInt() } +
            row.suppressed.map { it.ruleId.toInt() }).distinct().filter { it >= 0 }.sorted()

    /**
     * An executed action without a ruleId gets 0, and a missing domain is derived from the type.
     * An outcome name matching no ActionOutcome becomes null, and executeAtMs repeats appliedAtMs.
     */
    private fun toExecuted(a: ExecutedActionDetail): ExecutedAction = ExecutedAction(
        type = a.type,
        domain = a.domain ?: ActionCode.domainOf(a.type),
        ruleId = a.ruleId?.toInt() ?: 0,
        appliedAtMs = a.appliedAtMs,
        outcome = ActionOutcome.values().firstOrNull { it.name == a.outcome },
        degradeReason = a.degradeReason,
        executeAtMs = a.appliedAtMs,
        source = a.source
    )

    /** NotificationType → 记录类型码。 */
    fun recordTypeOf(
        type: NotificationType
    ): Int = when (type) {
        // Each NotificationType maps to the RecordTypes code of the same name; the when has no
        // else branch.
        NotificationType.TYPE_NO_SOUND -> RecordTypes.NO_SOUND
        NotificationType.TYPE_MEDIA -> RecordTypes.MEDIA
        NotificationType.TYPE_CONVERSATION -> RecordTypes.CONVERSATION
        NotificationType.TYPE_WAS_ONGOING -> RecordTypes.WAS_ONGOING
        NotificationType.TYPE_CONTAIN_PIC -> RecordTypes.CONTAIN_PIC
        NotificationType.TYPE_CONTAIN_LARGE_ICON -> RecordTypes.CONTAIN_LARGE_ICON
        NotificationType.TYPE_NORMAL -> RecordTypes.NORMAL
    }
}
