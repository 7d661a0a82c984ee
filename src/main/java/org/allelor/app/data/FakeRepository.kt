/*
 * Keeps the whole notification-filter state in memory as four MutableStateFlows: rules, allowlist
 * entries, settings held as JSON-encoded strings, and hit records. Every port (engine, rule store,
 * allowlist, settings, hits, timeline grouping, excluded apps) is an inner class or object that
 * reads and writes those same flows, so a write through one port is seen at once by the others and
 * by their observers. Evaluation runs system exemption, then safety exemption, then candidate
 * collection, then the quiet-hours default or a K1→K5 sort, and maps the winner to a Decision.
 * simulate and the init seeding turn each result into a HitRecord through insertHit. Settings are
 * decoded on every read, so changes apply to the next evaluation.
 */
package org.allelor.app.data

import android.content.Context
import com.allelor.capture.store.Grouping
import com.allelor.engine.json.RuleImport
import java.util.Calendar
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.allelor.app.contract.AllowlistEntry
import org.allelor.app.contract.AllowlistStore
import org.allelor.app.contract.Candidate
import org.allelor.app.contract.ConflictPolicy
import org.allelor.app.contract.CopyPort
import org.allelor.app.contract.Decision
import org.allelor.app.contract.DecisionParams
import org.allelor.app.contract.ExplainTrace
import org.allelor.app.contract.FilterDecision
import org.allelor.app.contract.FilterEngine
import org.allelor.app.contract.HitFilter
import org.allelor.app.contract.HitRecord
import org.allelor.app.contract.HitStore
import org.allelor.app.contract.ImportResult
import org.allelor.app.contract.MatchRule
import org.allelor.app.contract.NotificationEvent
import org.allelor.app.contract.Outcome
import org.allelor.app.contract.Reason
import org.allelor.app.contract.RestoreOutcome
import org.allelor.app.contract.RestoreState
import org.allelor.app.contract.Rule
import org.allelor.app.contract.RuleStore
import org.allelor.app.contract.SettingsStore
import org.allelor.app.contract.TextModes
import org.allelor.app.contract.TimeWindow
import org.allelor.app.contract.ValidationException
import org.allelor.app.host.EngineRuleBridge

/**
 * NotifyFilter 「通知过滤」App 离线 Fake 数据实现。
 *
 * 单一内存数据源，[Repository] 的各端口（FilterEngine / RuleStore / AllowlistStore /
 * SettingsStore / HitStore / Timeline / ExcludedApps）共用它 —— 编辑规则后沙盒即刻反映、命中记录与规则共享。
 *
 * 评估器：候选收集 → 过滤 → 排序 K1→K5（ALLOW 恒优先）→ action 到 Decision 映射。
 */
class FakeRepository(private val context: Context? = null) : Repository, DemoAdapter {

    /**
     * The port objects are built before the state fields below, which is allowed because they only
     * touch the outer flows when their methods are called.
     */
    override val engine: FilterEngine = FakeEngine()
    override val rules: RuleStore = FakeRuleStore()
    override val allowlist: AllowlistStore = FakeAllowlistStore()
    override val settings: SettingsStore = FakeSettingsStore()
    override val hits: HitStore = FakeHitStore()
    override val timeline: TimelineGroupStore = FakeTimelineGroupStore()

    /** 离线 Fake 时间线样例。 */
    override fun sampleEvents(): List<NotificationEvent> = Samples.all()

    /** 评估事件并写入命中记录。 */
    override suspend fun simulate(event: NotificationEvent): FilterDecision {
        // Time windows are checked against the event's own postTimeMs, while the hit's evalMs and
        // any deferral are based on the current wall clock.
        val (result, trace) = evaluateWithTrace(event)
        insertHit(hitFrom(event, result, trace, System.currentTimeMillis()))
        return result
    }

    /** 以指定时刻评估并写入命中记录（种子用）。 */
    private fun recordQuietly(event: NotificationEvent, evalMs: Long) {
        // The post time is overwritten with the seed moment, so window checks, quiet hours and the
        // 24h count all see the past time; insertHit still applies, so in acted mode a PASS seed
        // is not stored.
        val stamped = event.copy(postTimeMs = evalMs)
        val (result, trace) = evaluateWithTrace(stamped)
        insertHit(hitFrom(stamped, result, trace, evalMs))
    }

    /** ExcludedApps：沿用「系统来源恒 PASS」排除列表的离线实现。
     *  排除名单存 system_packages 设置项（含壳自身）；加入=若不在则追加，移除=删除。 */
    override val excludedApps: ExcludedAppStore = object : ExcludedAppStore {
        // Blank entries in the stored array are dropped by stringList.
        override suspend fun list(): List<String> = stringList("system_packages")
        // Maps the whole settings flow, so it re-emits whenever any setting changes, not only this
        // key.
        override fun observe(): Flow<List<String>> = settingsState.map { stringList("system_packages") }
        override suspend fun add(packageName: String) {
            val cur = stringList("system_packages")
            // Writing through settings.put updates settingsState, so the evaluator's system
            // exemption uses the new list on its next call; an existing name is not added twice.
            if (packageName !in cur) settings.put("system_packages", JSONArray(cur + packageName).toString())
        }
        override suspend fun remove(packageName: String) {
            // The list is rewritten even when the name was not present.
            val cur = stringList("system_packages").filterNot { it == packageName }
            settings.put("system_packages", JSONArray(cur).toString())
        }
    }

    /**
     * The evaluator exempts this package even if it is removed from system_packages, and exports
     * record it as app_id.
     */
    private val appId = "org.allelor.app"
    private val engineVersion = "1.0.0"

    private val rulesState = MutableStateFlow<List<Rule>>(emptyList())
    private val allowlistState = MutableStateFlow(seedAllowlist())
    internal val settingsState = MutableStateFlow(seedSettings())
    private val hitsState = MutableStateFlow<List<HitRecord>>(emptyList())
    /**
     * Incremented before use, so the first stored hit gets id 10241.
     */
    private var hitIdSeq: Long = 10_240L

    /**
     * Must stay below the state fields: Kotlin runs initializers in declaration order, and the
     * seeding reads and writes rulesState, settingsState and hitsState.
     */
    init {
        seedRulesFromAssets()
        // Timeline 种子：从 Samples 中取三条样例，以不同的过去时刻预录命中记录。
        val now = System.currentTimeMillis()
        // first throws NoSuchElementException if no sample matches a predicate, which would fail
        // construction.
        val scenario = Samples.all(now)
        val taobao = scenario.first { it.packageName == "com.taobao.taobao" }
        val jingdong = scenario.first { it.packageName == "com.jingdong.app.mall" }
        val meeting = scenario.first {
            it.packageName == "com.tencent.mm" && (it.text ?: "").contains("会议")
        }
        // The hits are recorded at 15, 90 and 5 minutes in the past, so newest-first listing shows
        // the meeting sample, then the 15-minute one, then the 90-minute one.
        recordQuietly(taobao, now - 15 * 60_000L)
        recordQuietly(jingdong, now - 90 * 60_000L)
        recordQuietly(meeting, now - 5 * 60_000L)
    }

    // ===================== FilterEngine =====================

    private inner class FakeEngine : FilterEngine {
        override fun evaluate(event: NotificationEvent): FilterDecision = evaluateWithTrace(event).first

        /** 沙盒：把候选规则置入集合求值后立刻恢复 — 绝不持久化。 */
        override suspend fun preview(rule: Rule, samples: List<NotificationEvent>): List<FilterDecision> {
            // The draft replaces any rule with the same id, and a blank id becomes r_draft. While
            // the samples are evaluated the draft is the live value of rulesState.
            val before = rulesState.value
            val previewId = rule.id.ifBlank { "r_draft" }
            rulesState.value = before.filter { it.id != previewId } + rule.copy(id = previewId)
            return try {
                samples.map { evaluateWithTrace(it).first }
            } finally {
                // Runs even if evaluation throws, so the rule list always returns to its state
                // before the preview.
                rulesState.value = before
            }
        }

        /** 返回该事件的首条命中记录。 */
        override suspend fun explain(eventId: String): HitRecord? =
            hitsState.value.firstOrNull { it.eventId == eventId }

        /**
         * Rule changes already take effect on the next evaluation, so there is nothing to reload.
         */
        override suspend fun reload() = Unit
    }

    /**
     * Produces the decision and its explain trace in one pass. Each early return goes through
     * finish, so every path fills the same FilterDecision fields.
     */
    private fun evaluateWithTrace(event: NotificationEvent): Pair<FilterDecision, ExplainTrace> {
        // The nanosecond clock measures latency only. The wall clock below stamps decidedAtMs and
        // is the base for deferral delivery times.
        val started = System.nanoTime()
        val now = System.currentTimeMillis()

        // Captures started, now and event. Latency is taken when finish runs, so it covers the
        // exemption checks, matching and sorting before it.
        fun finish(
            decision: Decision,
            reason: Reason,
            matchedRuleId: String? = null,
            priority: Int? = null,
            specificity: Int? = null,
            losers: List<String> = emptyList(),
            params: DecisionParams = DecisionParams(),
            trace: ExplainTrace,
        ): Pair<FilterDecision, ExplainTrace> {
            val latencyUs = (System.nanoTime() - started) / 1000
            return Pair(
                FilterDecision(
                    eventId = event.eventId, sbnKey = event.sbnKey, packageName = event.packageName,
                    decision = decision, reason = reason,
                    matchedRuleId = matchedRuleId, priority = priority, specificity = specificity,
                    conflictLosers = losers, params = params,
                    decidedAtMs = now, evalLatencyUs = latencyUs, engineVersion = engineVersion,
                ),
                trace,
            )
        }

        // 系统豁免（恒 PASS，不论规则）
        if (stringList("system_packages").any { it == event.packageName } || event.packageName == appId) {
            // Checked before everything else, so a listed package passes even when a rule or the
            // safety opt-out would apply.
            return finish(Decision.PASS, Reason.SYSTEM_EXEMPT, trace = ExplainTrace(false, true, emptyList(), false))
        }
        // 安全豁免
        if (isSafetyExempt(event)) {
            // Safety exemption outranks all rules and quiet hours, unless the package is listed in
            // safety_optout.
            return finish(
                Decision.PASS, Reason.SAFETY_EXEMPT,
                trace = ExplainTrace(true, false, emptyList(), false),
            )
        }

        // 候选收集：启用且匹配的规则 + 白名单条目
        val ruleCandidates = rulesState.value
            .filter { it.enabled && matches(it.match, event) }
            .map { r ->
                Candidate(
                    id = r.id, action = r.action, priority = r.priority,
                    specificity = RuleValidator.specificity(r.match), createdAtMs = r.createdAtMs,
                    isAllowlist = false, rankPosition = 0, eliminatedBy = null,
                )
            }
        // Allowlist entries enter the same sort as rules with priority 1000, specificity 0 and
        // createdAtMs 0. They win only through these values: a rule with priority above 1000 still
        // sorts ahead of them.
        val alCandidates = allowlistState.value
            .filter { it.enabled && matches(it, event) }
            .map { a ->
                Candidate(
                    id = a.id, action = "ALLOW", priority = 1000,
                    specificity = 0, createdAtMs = 0L, isAllowlist = true, rankPosition = 0, eliminatedBy = null,
                )
            }
        val candidates = ruleCandidates + alCandidates

        // Quiet hours are read on every call and tested against the event's post time. They decide
        // the outcome only when no candidate matched; otherwise they are only recorded in the
        // trace.
        val quiet = quietHours()
        val inQuiet = quiet.enabled && inWindow(event.postTimeMs, quiet.start, quiet.end, quiet.days)

        // 无候选：静默时段内按默认动作处理，否则 PASS
        if (candidates.isEmpty()) {
            // When nothing matches, the quiet-hours default applies only inside the window;
            // outside it the result is DEFAULT_PASS.
            if (inQuiet) {
                // Any default_action other than BLOCK or MUTE, including an unknown one, becomes
                // DEFER.
                val decision = when (quiet.defaultAction) {
                    "BLOCK" -> Decision.BLOCK
                    "MUTE" -> Decision.MUTE
                    else -> Decision.DEFER
                }
                // The quiet-hours default delivers at the end of quiet hours, or the
                // defer_max_minutes cap if that is sooner. If the times don't parse, delivery is
                // now + 60 min, still capped.
                val params = DecisionParams(
                    deferMinutes = 60,
                    deferUntilEnd = true,
                    deliverAtMs = if (decision == Decision.DEFER) {
                        // Only DEFER gets a delivery time. BLOCK and MUTE still carry deferMinutes
                        // 60 and deferUntilEnd true in their params.
                        deliverAt(now, TimeWindow(start = quiet.start, end = quiet.end), true)
                    } else null,
                )
                return finish(
                    decision, Reason.QUIET_HOURS_DEFAULT, params = params,
                    trace = ExplainTrace(false, false, emptyList(), true),
                )
            }
            return finish(Decision.PASS, Reason.DEFAULT_PASS, trace = ExplainTrace(false, false, emptyList(), false))
        }

        // 排序 K1→K2→K3(ALLOW 最优)→K4→K5，取头胜出
        val ordered = candidates.sortedWith(
            compareByDescending<Candidate> { it.priority }
                .thenByDescending { it.specificity }
                .thenByDescending { ACTION_RANK[it.action] ?: 0 }
                .thenBy { it.createdAtMs }
                .thenBy { it.id },
        )
        // The list is non-empty here because the empty case returned above.
        val winner = ordered.first()
        val losers = ordered.drop(1)
        // The winner is rank 1 and losers are ranked 2..n. Each loser's eliminating key is found
        // by comparing it with the winner, not with the candidate just ahead of it.
        val ranked = listOf(winner.copy(rankPosition = 1, eliminatedBy = null)) +
            losers.mapIndexed { i, c -> c.copy(rankPosition = i + 2, eliminatedBy = eliminatedByKey(winner, c)) }

        // An action with no Decision constant of the same name yields PASS.
        val decision = if (winner.action == "ALLOW") Decision.PASS
        else runCatching { Decision.valueOf(winner.action) }.getOrDefault(Decision.PASS)
        val reason = if (winner.isAllowlist) Reason.ALLOWLIST_MATCH else Reason.RULE_MATCH
        val params = paramsOf(winner, event, now)

        // conflictLosers keeps the sorted order, so the closest runner-up comes first.
        return finish(
            decision, reason,
            matchedRuleId = winner.id, priority = winner.priority, specificity = winner.specificity,
            losers = losers.map { it.id }, params = params,
            trace = ExplainTrace(false, false, ranked, inQuiet),
        )
    }

    /** 淘汰键 = 第一个拉开差距的比较键；全等时为 K5。 */
    private fun eliminatedByKey(winner: Candidate, loser: Candidate): String = when {
        // Checks the keys in the same order as the comparator in evaluateWithTrace, so the two
        // must change together.
        loser.priority != winner.priority -> "K1_priority"
        loser.specificity != winner.specificity -> "K2_specificity"
        (ACTION_RANK[loser.action] ?: 0) != (ACTION_RANK[winner.action] ?: 0) -> "K3_action_rank"
        loser.createdAtMs != winner.createdAtMs -> "K4_created_at"
        else -> "K5_id"
    }

    /**
     * The winning rule is looked up again by id to read its params, so a rule in preview uses the
     * draft's params. Allowlist winners and ids not found get empty params.
     */
    private fun paramsOf(winner: Candidate, event: NotificationEvent, now: Long): DecisionParams {
        if (winner.isAllowlist) return DecisionParams()
        val rule = rulesState.value.firstOrNull { it.id == winner.id } ?: return DecisionParams()
        val p = rule.params
        return DecisionParams(
            groupWindowSec = if (rule.action == "GROUP") p.groupWindowSec ?: groupWindowDefault() else null,
            deferMinutes = if (rule.action == "DEFER") p.deferMinutes ?: 60 else null,
            deferUntilEnd = rule.action == "DEFER" && p.deferUntilEnd,
            deliverAtMs = if (rule.action == "DEFER") {
                // For defer-until-end the rule's own time window gives the end. Otherwise the
                // delay is deferMinutes (default 60), capped by defer_max_minutes. Example:
                // deferMinutes 600 with the cap at 480 delivers at now + 480 min.
                if (p.deferUntilEnd) deliverAt(now, rule.match.timeWindow, true)
                else minOf(now + (p.deferMinutes ?: 60) * 60_000L, now + deferMaxMinutes() * 60_000L)
            } else null,
            muteSummary = p.muteSummary,
        )
    }

    /**
     * The delivery time never exceeds now + defer_max_minutes. A missing window, or one whose
     * times do not parse, falls back to now + 60 min under the same cap; with a 30-minute cap that
     * gives now + 30 min.
     */
    private fun deliverAt(now: Long, tw: TimeWindow?, untilEnd: Boolean): Long {
        val cap = now + deferMaxMinutes() * 60_000L
        return if (untilEnd && tw != null) {
            val end = windowEndMs(now, tw.start, tw.end)
            if (end != null) minOf(end, cap) else minOf(now + 60 * 60_000L, cap)
        } else {
            minOf(now + 60 * 60_000L, cap)
        }
    }

    /** 距 end 的下一个墙钟时刻（≤24h 前向）；跨零点窗口在零点前需跨到次日。 */
    private fun windowEndMs(now: Long, start: String, end: String): Long? {
        // Returns null for unparseable times or equal start and end, which sends deliverAt to its
        // 60-minute fallback.
        val s = parseMinutes(start) ?: return null
        val e = parseMinutes(end) ?: return null
        if (s == e) return null
        // Uses the device's default time zone and minute resolution; seconds are ignored.
        val cal = Calendar.getInstance().apply { timeInMillis = now }
        val cur = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        // Example for 23:00–07:00 at 23:30: s=1380, e=420, cur=1410. s<e is false and cur<e is
        // false, so diff=420+(1440−1410)=450 min, which is under the default 480 cap. In a
        // same-day window already past its end, e−cur is negative and the coercion yields now.
        val diff = if (s < e || cur < e) (e - cur) else (e + (1440 - cur))
        return now + diff.coerceAtLeast(0) * 60_000L
    }

    // ---------- safety exemption; honours settings["safety_optout"] ----------
    private fun isSafetyExempt(e: NotificationEvent): Boolean {
        // An opted-out package loses every safety exemption below, because this check comes first.
        if (stringList("safety_optout").any { it == e.packageName }) return false
        if (e.category in setOf("call", "missed_call", "alarm", "event", "navigation")) return true
        if (e.isOngoing) return true
        if (!e.isClearable) return true
        if (e.hasFullScreenIntent) return true
        // A missing importance counts as exempt.
        val imp = e.importance ?: return true
        // High importance alone is not enough. Example: importance 4 from a package not listed in
        // important_sources returns false and goes on to the rules.
        return imp >= 4 && stringList("important_sources").any { it == e.packageName }
    }

    // =====================================================================
    // Hit records
    // =====================================================================
    private fun hitFrom(event: NotificationEvent, d: FilterDecision, trace: ExplainTrace, evalMs: Long): HitRecord {
        // PASS results are stored as SKIPPED and all others as APPLIED. A DEFER hit starts as
        // SNOOZED with snoozeUntilMs set to the decision's deliverAtMs. The id 0 is replaced in
        // insertHit.
        val outcome = if (d.decision == Decision.PASS) Outcome.SKIPPED else Outcome.APPLIED
        val deferred = d.decision == Decision.DEFER
        return HitRecord(
            0L, event.eventId, event.sbnKey, event.packageName, event.appLabel, event.title, event.text, false,
            event.category, event.importance, d.decision, d.reason, d.matchedRuleId, d.priority, d.specificity,
            d.conflictLosers, outcome, null, event.postTimeMs,
            if (deferred) RestoreState.SNOOZED else RestoreState.NONE,
            if (deferred) d.params.deliverAtMs else null,
            0, false, evalMs, evalMs + 12, d.evalLatencyUs, d.engineVersion, 1,
            trace = trace,
        )
    }

    /** 新记录分配递增 id 并置于列表最前；acted 模式下不记录 PASS。 */
    internal fun insertHit(hit: HitRecord) {
        // The stored setting is compared as raw text without JSON decoding, so only the exact
        // string acted triggers the filter. When the setting is missing, acted is assumed.
        if (hitRecordMode() == "acted" && hit.decision == Decision.PASS) {
            return
        }
        // Hits are prepended, so hitsState stays in insertion order with the newest first, and ids
        // strictly increase.
        hitIdSeq += 1
        hitsState.value = listOf(hit.copy(id = hitIdSeq)) + hitsState.value
    }

    // =====================================================================
    // Matching
    // =====================================================================
    internal fun matches(m: MatchRule, e: NotificationEvent): Boolean {
        // An empty package list means any package, and a rule with no time window matches at any
        // time.
        if (m.packages.isNotEmpty() && e.packageName !in m.packages) return false
        if (!textMatches(m, e)) return false
        val tw = m.timeWindow ?: return true
        return inWindow(e.postTimeMs, tw.start, tw.end, tw.days)
    }

    private fun textMatches(m: MatchRule, e: NotificationEvent): Boolean {
        // DEFAULT matches every event without reading any text.
        val type = m.effectiveTextType
        if (type == TextModes.DEFAULT) return true
        // With no fields configured, all four text fields are searched. Null fields and unknown
        // field names add nothing. Fields are joined with newlines, and regexes use MULTILINE, so
        // ^ and $ anchor at each field.
        val fields = if (m.keywordFields.isEmpty()) listOf("title", "text", "big_text", "sub_text") else m.keywordFields
        val hay = fields.mapNotNull { f ->
            when (f) {
                "title" -> e.title
                "text" -> e.text
                "big_text" -> e.bigText
                "sub_text" -> e.subText
                else -> null
            }
        }.joinToString("\n")
        // Blank keywords are dropped. With none left, CONTAINS_ANY and NOT_CONTAIN_ALL give false,
        // while NOT_CONTAIN_ANY and CONTAIN_ALL give true.
        val keywords = m.keywords.filter { it.isNotBlank() }
        val notKeywords = m.notKeywords.filter { it.isNotBlank() }
        return when (type) {
            TextModes.CONTAINS_ANY -> keywords.any { hasText(m, hay, it) } // 含任一关键词
            TextModes.NOT_CONTAIN_ANY -> keywords.none { hasText(m, hay, it) } // 不含任何关键词
            TextModes.REGEX -> regexFind(m.textRegex, hay)
            TextModes.ADVANCED -> m.advancedNodes.isNotEmpty() && advancedMatches(m, e)
            TextModes.CONTAIN_AND_NOT -> {
                keywords.any { hasText(m, hay, it) } && notKeywords.none { hasText(m, hay, it) }
            }
            TextModes.CONTAIN_ALL -> keywords.all { hasText(m, hay, it) } // 含全部关键词
            // True as soon as one keyword is absent. Example: with keywords [a, b] and text
            // containing only a, the result is true.
            TextModes.NOT_CONTAIN_ALL -> keywords.any { !hasText(m, hay, it) } // 缺任一关键词
            else -> false
        }
    }

    /**
     * With ignoreCase, both strings are lowercased on every call.
     */
    private fun hasText(m: MatchRule, hay: String, keyword: String): Boolean =
        if (m.textIgnoreCase) hay.lowercase().contains(keyword.lowercase()) else hay.contains(keyword)

    /**
     * Each node tests its regex against its own field only. A null field or an unknown field name
     * gives a false leaf.
     */
    private fun advancedMatches(m: MatchRule, e: NotificationEvent): Boolean {
        val leaves = m.advancedNodes.map { node ->
            val hay = when (node.field) {
                "title" -> e.title
                "text" -> e.text
                "big_text" -> e.bigText
                "sub_text" -> e.subText
                else -> null
            }
            hay != null && regexFind(node.regex, hay)
        }
        // With a single node the match type is ignored. With several, the type is compared
        // case-insensitively, and an unknown type never matches.
        if (leaves.size == 1) return leaves[0]
        return when (m.advancedMatchType.uppercase()) {
            "ALL" -> leaves.all { it }
            "ANY" -> leaves.any { it }
            "NONE" -> leaves.none { it }
            else -> false
        }
    }

    /**
     * An empty or null pattern and an invalid pattern both count as no match, so a bad rule never
     * throws during evaluation. The pattern is compiled on every call, and find matches anywhere
     * in the text.
     */
    private fun regexFind(regex: String?, hay: String): Boolean {
        if (regex.isNullOrEmpty()) return false
        return try {
            Pattern.compile(regex, Pattern.MULTILINE).matcher(hay).find()
        } catch (e: PatternSyntaxException) {
            false
        }
    }

    /**
     * package needs an exact name, keyword searches all four text fields ignoring case, and
     * title_contains looks only at the title; any other kind never matches.
     */
    private fun matches(a: AllowlistEntry, e: NotificationEvent): Boolean = when (a.kind) {
        "package" -> e.packageName == a.value
        "keyword" -> listOfNotNull(e.title, e.text, e.bigText, e.subText).any { it.contains(a.value, ignoreCase = true) }
        "title_contains" -> e.title?.contains(a.value, ignoreCase = true) == true
        else -> false
    }

    // =====================================================================
    // Time window (start<end / 跨零点 + days)
    // =====================================================================
    internal fun inWindow(ms: Long, start: String, end: String, days: List<Int>): Boolean {
        // Unparseable or equal start and end times never match, so a window such as 00:00–00:00
        // matches nothing.
        val s = parseMinutes(start) ?: return false
        val e = parseMinutes(end) ?: return false
        if (s == e) return false
        val cal = Calendar.getInstance().apply { timeInMillis = ms }
        val cur = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        val iso = isoDayOfWeek(cal) // 1=Mon..7=Sun
        return when {
            // In a same-day window the end minute is excluded.
            s < e -> cur in s until e && dayAllowed(days, iso)
            cur >= s -> dayAllowed(days, iso)
            // Example: window 23:00–07:00 with days [5]. An event Saturday at 02:00 has
            // cur=120<420 and iso=6, so day 5 is checked and the event matches.
            cur < e -> dayAllowed(days, if (iso == 1) 7 else iso - 1) // 跨零点的后半段归前一天
            else -> false
        }
    }

    /**
     * Needs exactly one colon, hour 0–23 and minute 0–59. 24:00 and strings with spaces are
     * rejected, while 7:5 is accepted as 425.
     */
    private fun parseMinutes(hhmm: String): Int? {
        val parts = hhmm.split(":")
        if (parts.size != 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        if (h !in 0..23 || m !in 0..59) return null
        return h * 60 + m
    }

    /**
     * Converts Calendar's Sunday-first numbering to ISO: Sunday 1 becomes 7, and Monday 2 becomes
     * 1.
     */
    private fun isoDayOfWeek(cal: Calendar): Int {
        val d = cal.get(Calendar.DAY_OF_WEEK) // SUNDAY=1 .. SATURDAY=7
        return if (d == Calendar.SUNDAY) 7 else d - 1
    }

    /**
     * An empty day list allows every day.
     */
    private fun dayAllowed(days: List<Int>, iso: Int): Boolean = days.isEmpty() || iso in days

    // =====================================================================
    // Settings accessors (protocol keys, JSON-encoded Strings)
    // =====================================================================
    private data class QuietHours(
        val enabled: Boolean, val days: List<Int>, val start: String, val end: String, val defaultAction: String,
    )

    /**
     * Values are JSON text keyed by setting name; each accessor below decodes them on demand.
     */
    private fun rawSettings(): Map<String, String> = settingsState.value
    /**
     * Parses the stored text on every call; text that does not parse gives null, so callers fall
     * back to their defaults.
     */
    private fun jsonOf(key: String): Any? =
        rawSettings()[key]?.let { runCatching { JSONTokener(it).nextValue() }.getOrNull() }

    /**
     * A value that is not an array gives an empty list. Non-string elements are turned into
     * strings, and blank ones are dropped.
     */
    private fun stringList(key: String): List<String> {
        val arr = jsonOf(key) as? JSONArray ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optString(it).takeIf { s -> s.isNotBlank() } }
    }

    /**
     * A missing or non-object value gives disabled quiet hours 23:00–07:00 with DEFER. A missing
     * days array means every day, and a non-numeric entry becomes 0, which matches no ISO day.
     */
    private fun quietHours(): QuietHours {
        val obj = jsonOf("quiet_hours") as? JSONObject
            ?: return QuietHours(false, emptyList(), "23:00", "07:00", "DEFER")
        val daysArr = obj.optJSONArray("days")
        val days = if (daysArr != null) (0 until daysArr.length()).map { daysArr.optInt(it) } else emptyList()
        return QuietHours(
            enabled = obj.optBoolean("enabled", false),
            days = days,
            start = obj.optString("start", "23:00"),
            end = obj.optString("end", "07:00"),
            defaultAction = obj.optString("default_action", "DEFER"),
        )
    }

    /**
     * Any JSON number is accepted and truncated to Int; anything else gives 480 minutes.
     */
    private fun deferMaxMinutes(): Int = (jsonOf("defer_max_minutes") as? Number)?.toInt() ?: 480
    private fun hitRecordMode(): String = rawSettings()["hit_record_mode"] ?: "acted"

    /**
     * Used only for GROUP winners whose rule has no groupWindowSec.
     */
    private fun groupWindowDefault(): Int =
        (jsonOf("group_window_sec_default") as? Number)?.toInt() ?: 60

    // =====================================================================
    // RuleStore
    // =====================================================================
    private inner class FakeRuleStore : RuleStore {
        /**
         * Listing order is priority, then newest createdAtMs, then id descending. The evaluator's
         * tie-break instead prefers the older rule and the smaller id.
         */
        override suspend fun listRules(): List<Rule> = rulesState.value.sortedRules()

        override fun observeRules(): Flow<List<Rule>> = rulesState.map { it.sortedRules() }

        override suspend fun getRule(id: String): Rule? = rulesState.value.firstOrNull { it.id == id }

        /**
         * Validation runs before anything is written; a returned code is thrown as
         * ValidationException and the list is left unchanged.
         */
        override suspend fun upsertRule(rule: Rule): String {
            RuleValidator.validateForSave(rule)?.let { throw ValidationException(it) }
            val now = System.currentTimeMillis()
            val existing = rulesState.value.firstOrNull { it.id == rule.id }
            // 更新保留既有整型 id；否则用规则自带的，再否则分配新的。
            val newInt = existing?.intId ?: rule.intId ?: RuleIntIds.next(rulesState.value)
            val saved = rule.copy(
                intId = newInt,
                // 编辑时保留原 createdAtMs。
                createdAtMs = existing?.createdAtMs ?: rule.createdAtMs,
                updatedAtMs = now,
            )
            // Replaces the entry with the same id, or adds it. Position in the list does not
            // matter because every reader sorts.
            rulesState.value = rulesState.value.filter { it.id != saved.id } + saved
            return saved.id
        }

        /**
         * Deleting an unknown id leaves the list as it is.
         */
        override suspend fun deleteRule(id: String) {
            rulesState.value = rulesState.value.filter { it.id != id }
        }

        /**
         * Only the matching rule gets a new updatedAtMs; an unknown id changes nothing.
         */
        override suspend fun setEnabled(id: String, enabled: Boolean) {
            rulesState.value = rulesState.value.map { if (it.id == id) it.copy(enabled = enabled, updatedAtMs = System.currentTimeMillis()) else it }
        }

        /**
         * includeText is recorded in the document as a flag; rule encoding here does not depend on
         * it.
         */
        override suspend fun exportJson(includeText: Boolean): String {
            val root = JSONObject().apply {
                put("schema_version", 1)
                put("exported_at_ms", System.currentTimeMillis())
                put("app_id", appId)
                put("engine_version", engineVersion)
                put("include_text", includeText)
                put("rules", JSONArray().apply { rulesState.value.forEach { put(ruleToJson(it)) } })
                put(
                    "dnd_allowlist",
                    JSONArray().apply {
                        allowlistState.value.forEach { a ->
                            put(
                                JSONObject().apply {
                                    put("id", a.id); put("name", a.name); put("kind", a.kind)
                                    put("value", a.value); put("enabled", a.enabled); put("created_at_ms", a.createdAtMs)
                                },
                            )
                        }
                    },
                )
                put(
                    "settings",
                    JSONObject().apply {
                        // Only these five settings are exported, and any that fail to parse are
                        // left out.
                        listOf(
                            "quiet_hours", "important_sources", "safety_optout",
                            "defer_max_minutes", "hit_record_mode",
                        ).forEach { k -> jsonOf(k)?.let { put(k, it) } }
                    },
                )
            }
            // Pretty-printed with a two-space indent.
            return root.toString(2)
        }

        /**
         * The shape of the document picks the import path; both paths check the whole document
         * before writing anything.
         */
        override suspend fun importJson(json: String, onConflict: ConflictPolicy): ImportResult =
            if (isEngineDocument(json)) importEngineDocument(json, onConflict)
            else importAppDocument(json, onConflict)

        /**
         * 引擎文档：整篇先解析、逐条 [EngineRuleBridge.toAppRules] → [RuleValidator]，任一失败整篇不落库；
         * 以整型 id 判同（内容相同计 skipped / 否则冲突按 [policy]）；count=新增、
         * skipped=相同+冲突跳过、overwritten=覆盖。
         */
        private fun importEngineDocument(json: String, policy: ConflictPolicy): ImportResult {
            // The engine's own error code is carried over, and any other parse failure becomes
            // E_IMPORT_JSON.
            val doc = try {
                RuleImport.parse(json)
            } catch (e: com.allelor.engine.ValidationException) {
                throw ValidationException(e.errorCode)
            } catch (e: Exception) {
                throw ValidationException("E_IMPORT_JSON")
            }
            // 整篇解析后再逐条落地；任一条非法→整篇不落库。
            val imported = EngineRuleBridge.toAppRules(doc.rules).also { rs ->
                rs.forEach { r -> RuleValidator.validate(r)?.let { throw ValidationException(it) } }
            }
            var count = 0; var unchanged = 0; var overwritten = 0
            val resulting = rulesState.value.toMutableList()
            for (r in imported) {
                // Engine rules are matched by integer id, not by string id.
                val existingIdx = resulting.indexOfFirst { it.intId == r.intId }
                if (existingIdx < 0) {
                    resulting += r; count++
                } else if (resulting[existingIdx] == r) {
                    unchanged++ // 内容相同→跳过（记 skipped）
                } else when (policy) {
                    ConflictPolicy.OVERWRITE -> {
                        // The overwriting rule keeps the existing rule's createdAtMs, so its K4
                        // position does not move.
                        resulting[existingIdx] = r.copy(createdAtMs = resulting[existingIdx].createdAtMs)
                        overwritten++
                    }
                    ConflictPolicy.SKIP -> unchanged++ // 内容冲突跳过（记 skipped）
                    else -> {
                        // 另存副本：分配新整型 id，名称加 _2。
                        val fresh = RuleIntIds.next(resulting)
                        resulting += r.copy(
                            intId = fresh, id = EngineRuleBridge.ruleIdOfInt(fresh),
                            name = r.name + "_2",
                        )
                        count++
                    }
                }
            }
            // One assignment publishes all changes, so observers never see a half-applied import.
            rulesState.value = resulting
            // skipped counts both identical rules and conflicts skipped by policy.
            return ImportResult(imported = count, skipped = unchanged, overwritten = overwritten, errors = emptyList())
        }

        // 应用导出格式（带 schema_version + dnd_allowlist）：id 冲突按 policy 跳过/覆盖/另存为 X_2；整文档先校验再写入。
        private fun importAppDocument(json: String, policy: ConflictPolicy): ImportResult {
            val root = try {
                JSONObject(json)
            } catch (e: Exception) {
                throw ValidationException("E_IMPORT_JSON")
            }
            // A missing schema_version reads as −1 and is rejected like any version other than 1.
            if (root.optInt("schema_version", -1) != 1) throw ValidationException("E_SCHEMA_VERSION")
            val rulesArr = root.optJSONArray("rules") ?: throw ValidationException("E_IMPORT_JSON")
            val parsedRules = ArrayList<Rule>(rulesArr.length())
            // A non-object entry or a rule that fails validation aborts before any write.
            for (i in 0 until rulesArr.length()) {
                val o = rulesArr.optJSONObject(i) ?: throw ValidationException("E_IMPORT_JSON")
                val r = ruleFromJson(o)
                RuleValidator.validate(r)?.let { throw ValidationException(it) }
                parsedRules += r
            }
            val parsedAllow = ArrayList<AllowlistEntry>()
            root.optJSONArray("dnd_allowlist")?.let { a ->
                for (i in 0 until a.length()) {
                    val o = a.optJSONObject(i) ?: throw ValidationException("E_IMPORT_JSON")
                    // Missing fields get defaults: a blank id becomes a_ plus the nano clock, the
                    // kind becomes keyword, and enabled becomes true.
                    parsedAllow += AllowlistEntry(
                        id = o.optString("id").ifBlank { "a_" + System.nanoTime() },
                        name = o.optString("name", "导入名单"),
                        kind = o.optString("kind", "keyword"),
                        value = o.optString("value"),
                        enabled = o.optBoolean("enabled", true),
                        createdAtMs = o.optLong("created_at_ms", System.currentTimeMillis()),
                    )
                }
            }
            var count = 0; var conflicts = 0; var overwritten = 0
            val errors = ArrayList<Pair<String, String>>()
            val working = rulesState.value.toMutableList()
            for (incoming in parsedRules) {
                // 整型 id 已被其他 id 的规则占用时丢弃。
                val intId = incoming.intId?.takeIf { cand -> working.none { it.id != incoming.id && it.intId == cand } }
                val r = incoming.copy(intId = intId)
                // App documents match rules by string id.
                val idx = working.indexOfFirst { it.id == r.id }
                if (idx < 0) {
                    working += r; count++
                } else if (working[idx] == r) {
                    conflicts++
                } else when (policy) {
                    ConflictPolicy.OVERWRITE -> {
                        // Keeps the incoming integer id, or the existing rule's when the incoming
                        // one was dropped.
                        val keepInt = r.intId ?: working[idx].intId
                        working[idx] = r.copy(intId = keepInt, createdAtMs = working[idx].createdAtMs)
                        overwritten++
                    }
                    ConflictPolicy.SKIP -> conflicts++
                    else -> {
                        // Picks the first free suffix. Example: if r_a_2 exists, the copy becomes
                        // r_a_3.
                        var newId = r.id + "_2"; var n = 2
                        while (working.any { it.id == newId }) { n++; newId = r.id + "_$n" }
                        // 另存副本分配新的整型 id。
                        working += r.copy(id = newId, intId = RuleIntIds.next(working)); count++
                    }
                }
            }
            // Rules are published before the allowlist, so the two flows update in two steps.
            rulesState.value = working
            val curAllow = allowlistState.value.toMutableList()
            for (a in parsedAllow) {
                // An allowlist entry whose id already exists is counted as skipped and never
                // overwritten, whatever the policy; new entries add to the imported count.
                if (curAllow.none { it.id == a.id }) { curAllow += a; count++ } else conflicts++
            }
            allowlistState.value = curAllow
            // Errors are always empty, because failures throw instead.
            return ImportResult(imported = count, skipped = conflicts, overwritten = overwritten, errors = errors)
        }
    }

    private fun isEngineDocument(json: String): Boolean = RuleDocument.isEngineDocument(json)

    /**
     * Priority first, then the newest createdAtMs, then id descending.
     */
    internal fun List<Rule>.sortedRules(): List<Rule> =
        sortedWith(compareByDescending<Rule> { it.priority }.thenByDescending { it.createdAtMs }.thenByDescending { it.id })

    // ---------- Rule JSON ↔ core rule object ----------
    private fun ruleToJson(r: Rule): JSONObject = RuleDocument.encode(r)

    private fun ruleFromJson(o: JSONObject): Rule = RuleDocument.decode(o)

    private fun stringListOf(a: JSONArray): List<String> = RuleDocument.stringList(a)

    // =====================================================================
    // AllowlistStore
    // =====================================================================
    private inner class FakeAllowlistStore : AllowlistStore {
        // Returns the list in stored order, without sorting.
        override suspend fun list(): List<AllowlistEntry> = allowlistState.value
        // Exposes the StateFlow itself, so collectors get the current list at once.
        override fun observe(): Flow<List<AllowlistEntry>> = allowlistState
        override suspend fun upsert(entry: AllowlistEntry) {
            // Replaces by id and appends; the evaluator reads the change on its next call.
            allowlistState.value = allowlistState.value.filter { it.id != entry.id } + entry
        }
        override suspend fun delete(id: String) {
            allowlistState.value = allowlistState.value.filter { it.id != id }
        }
    }

    // =====================================================================
    // SettingsStore
    // =====================================================================
    private inner class FakeSettingsStore : SettingsStore {
        /**
         * Returns the raw JSON text; callers decode it.
         */
        override suspend fun get(key: String): String? = rawSettings()[key]
        override fun observe(key: String): Flow<String?> = settingsState.map { it[key] }
        override suspend fun put(key: String, valueJson: String) {
            // The value is stored without checks; readers decode it lazily and fall back to
            // defaults if it does not parse.
            settingsState.value = settingsState.value + (key to valueJson)
        }
    }

    // =====================================================================
    // HitStore（内存）
    // =====================================================================
    inner class FakeHitStore : HitStore {
        /**
         * Goes through insertHit, so the supplied id is replaced and acted mode can drop PASS
         * records.
         */
        override suspend fun insert(hit: HitRecord) { insertHit(hit) }

        /**
         * Newest evaluation time first; ties are broken by sbnKey descending, with a missing key
         * treated as empty.
         */
        internal fun List<HitRecord>.newestFirst(): List<HitRecord> =
            sortedWith(compareByDescending<HitRecord> { it.evalMs }.thenByDescending { it.sbnKey ?: "" })

        /**
         * Filters and sorts before paging, so offset and limit count filtered records.
         */
        override suspend fun list(filter: HitFilter, limit: Int, offset: Int): List<HitRecord> =
            applyFilter(hitsState.value, filter).newestFirst().drop(offset).take(limit)

        override fun observe(filter: HitFilter): Flow<List<HitRecord>> =
            hitsState.map { applyFilter(it, filter).newestFirst() }

        /**
         * Counts by post time over the last 24 hours; decisions with no hits are absent from the
         * map.
         */
        override suspend fun count24h(): Map<Decision, Int> {
            val since = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
            return hitsState.value.filter { it.postTimeMs >= since }.groupingBy { it.decision }.eachCount()
        }

        /**
         * Removes records posted before the given time and returns how many were removed.
         */
        override suspend fun clearBefore(eventTimeMs: Long): Int {
            val before = hitsState.value
            hitsState.value = before.filter { it.postTimeMs >= eventTimeMs }
            return before.size - hitsState.value.size
        }

        /**
         * Earliest delivery time first; a missing snoozeUntilMs sorts last, and ties go to the
         * newest post.
         */
        override suspend fun listSnoozed(): List<HitRecord> =
            hitsState.value.filter { it.restoreState == RestoreState.SNOOZED }
                .sortedWith(
                    compareBy<HitRecord> { it.snoozeUntilMs ?: Long.MAX_VALUE }.thenByDescending { it.postTimeMs },
                )

        /**
         * Every SNOOZED record with this eventId is changed, and snoozeUntilMs is cleared; the
         * return value says whether any matched.
         */
        override suspend fun markRestored(eventId: String, state: RestoreState): Boolean {
            var updated = false
            hitsState.value = hitsState.value.map { h ->
                if (h.eventId == eventId && h.restoreState == RestoreState.SNOOZED) {
                    updated = true
                    h.copy(restoreState = state, snoozeUntilMs = null)
                } else h
            }
            return updated
        }

        override suspend fun restoreCopy(eventId: String, port: CopyPort?): RestoreOutcome {
            if (eventId.isBlank()) return RestoreOutcome.NOT_FOUND
            // The argument may be an eventId or an sbnKey; the latest evaluated record among the
            // matches is used.
            val byIdKey = hitsState.value.filter { it.eventId == eventId || it.sbnKey == eventId }
            val rec = byIdKey.maxWithOrNull(
                compareBy<HitRecord> { it.evalMs }.thenBy { it.sbnKey ?: "" },
            ) ?: return RestoreOutcome.NOT_FOUND
            if (rec.restoreState == RestoreState.RESTORED_COPY) return RestoreOutcome.ALREADY_RESTORED
            // Expiry is measured from evalMs. Example: a record evaluated 8 days ago is past the
            // 7-day limit and returns EXPIRED.
            if (System.currentTimeMillis() - rec.evalMs > RESTORE_RETENTION_DAYS * 24L * 60 * 60 * 1000L) {
                return RestoreOutcome.EXPIRED
            }
            // With no port, the record is marked restored without reposting; a failed repost
            // leaves the state unchanged.
            if (port != null && !port.post(rec.eventId, rec.id, rec.title, rec.text)) {
                return RestoreOutcome.REPOST_FAILED
            }
            // Only the chosen record changes; it then drops out of the timeline working set.
            hitsState.value = hitsState.value.map { h ->
                if (h.eventId == rec.eventId && h.id == rec.id) {
                    h.copy(restoreState = RestoreState.RESTORED_COPY, snoozeUntilMs = null)
                } else h
            }
            return RestoreOutcome.RESTORED_COPY
        }
    }

    /**
     * A null filter field imposes no limit. fromMs and toMs are both inclusive and apply to
     * postTimeMs.
     */
    internal fun applyFilter(all: List<HitRecord>, f: HitFilter): List<HitRecord> = all.filter { h ->
        (f.decisions?.let { h.decision in it } ?: true) &&
            (f.packageName?.let { h.packageName == it } ?: true) &&
            (f.ruleId?.let { h.matchedRuleId == it } ?: true) &&
            (f.reason?.let { h.reason == it } ?: true) &&
            (f.fromMs?.let { h.postTimeMs >= it } ?: true) &&
            (f.toMs?.let { h.postTimeMs <= it } ?: true)
    }

    // =====================================================================
    // Timeline grouping：按 (包名, 时间桶) 聚合，≥2 条折为一行；聚合不改 action，各自留痕。
    // =====================================================================
    private inner class FakeTimelineGroupStore : TimelineGroupStore {
        /**
         * Covers the half-open day range [dayStartMs, dayEndMs), after the same working-set filter
         * used by children.
         */
        override suspend fun rows(
            dayStartMs: Long, dayEndMs: Long, filter: TimelineFilter, limit: Int, offset: Int,
        ): List<TimelineRow> {
            val day = matched(filter).filter { it.postTimeMs >= dayStartMs && it.postTimeMs < dayEndMs }
            val buckets = day.groupBy { h ->
                val bs = Grouping.bucketStart(dayStartMs, h.postTimeMs)
                Grouping.groupKey(h.packageName, 0, bs)
            }
            val out = buckets.map { (key, group) ->
                val ordered = group.ordered()
                // A bucket below Grouping.MIN_COUNT is shown as a card of its newest record.
                if (ordered.size < Grouping.MIN_COUNT) {
                    TimelineRow.Card(ordered.first()) // 单条照常单卡显示
                } else {
                    // The group shows its newest record, the earliest and latest post times, and a
                    // count of actions; the decisions themselves are not changed.
                    TimelineRow.Group(
                        TimelineGroup(
                            key,
                            ordered.first().packageName,
                            0,
                            Grouping.bucketStart(dayStartMs, ordered.first().postTimeMs),
                            ordered.size,
                            ordered.minOf { it.postTimeMs },
                            ordered.maxOf { it.postTimeMs },
                            ordered.first(),
                            ordered.actions(),
                        ),
                    )
                }
            }
            // Paging runs after grouping, so offset and limit count rows, not hits.
            return out.sortedWith(compareByDescending<TimelineRow> { it.sortTimeMs }.thenBy { it.tieKey })
                .drop(offset).take(limit)
        }

        /**
         * Applies the same working-set filter, recomputes each record's key against the group and
         * returns the matches newest first.
         */
        override suspend fun children(group: TimelineGroup, filter: TimelineFilter): List<HitRecord> =
            matched(filter).filter {
                Grouping.groupKey(
                    it.packageName, 0,
                    Grouping.bucketStart(group.bucketStart, it.postTimeMs),
                ) == group.groupKey
            }.ordered()

        /** 工作集滤：与 [rows] 同一谓词；已恢复副本恒排除。 */
        private fun matched(filter: TimelineFilter): List<HitRecord> {
            // Comma-separated wire names with blanks dropped; an empty list means any decision.
            val wires = filter.qaDecision.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
            return hitsState.value.filter { h ->
                val inWorking = (filter.restoreState == null || h.restoreState.name == filter.restoreState) &&
                    h.restoreState != RestoreState.RESTORED_COPY
                inWorking &&
                    (!filter.excludeOngoing || !h.isOngoing) &&
                    (filter.packageName?.let { h.packageName == it } ?: true) &&
                    (filter.ruleId?.let { h.matchedRuleId == "r_$it" } ?: true) &&
                    (wires.isEmpty() || wires.contains(h.decision.wire))
            }
        }

        private fun List<HitRecord>.ordered() =
            sortedWith(compareByDescending<HitRecord> { it.postTimeMs }.thenByDescending { it.sbnKey ?: "" })

        private fun List<HitRecord>.actions() = TimelineGroupActions(
            block = count { it.decision == Decision.BLOCK },
            later = count { it.decision == Decision.DEFER },
            mute = count { it.decision == Decision.MUTE },
            deliver = count {
                // deliver counts every decision other than BLOCK, DEFER and MUTE, including PASS.
                it.decision != Decision.BLOCK && it.decision != Decision.DEFER && it.decision != Decision.MUTE
            },
        )

        /**
         * Every decision other than BLOCK and MUTE maps to deliver, DEFER included.
         */
        private val Decision.wire: String
            get() = when (this) {
                Decision.BLOCK -> "block"
                Decision.MUTE -> "silent"
                else -> "deliver"
            }
    }

    /** 首启加载 starter rules asset，走真实导入路径（逐条过校验）。 */
    private fun seedRulesFromAssets() {
        // Without a Context or a readable asset, the app starts with no rules.
        val ctx = context ?: return
        val json = runCatching {
            ctx.assets.open(SEED_RULES_ASSET).bufferedReader().use { it.readText() }
        }.getOrNull() ?: return
        // Runs from init, which is possible because rules is declared above. Import is
        // all-or-nothing, and the failure is swallowed, so an invalid asset leaves the rule list
        // empty.
        runCatching { runBlocking { rules.importJson(json, ConflictPolicy.SKIP) } }
    }

    // =====================================================================
    // Seeds
    // =====================================================================
    private fun seedAllowlist(): List<AllowlistEntry> = listOf(
        AllowlistEntry("a_verify", "验证码", "title_contains", "验证码", true, System.currentTimeMillis() - 86_400_000L),
    )

    /**
     * Each value is JSON text, except hit_record_mode, which hitRecordMode reads raw. Quiet hours
     * start disabled with all seven days listed.
     */
    private fun seedSettings(): Map<String, String> {
        val captureState = JSONObject().apply {
            put("access", "UNKNOWN"); put("connection", "DISCONNECTED"); put("source", "unset")
        }
        val quiet = JSONObject().apply {
            put("enabled", false)
            put("days", JSONArray(listOf<Int>(1, 2, 3, 4, 5, 6, 7)))
            put("start", "23:00")
            put("end", "07:00")
            put("default_action", "DEFER")
            put("tz", "device")
        }
        return mapOf(
            "schema_version" to "1",
            "capture_state" to captureState.toString(),
            "quiet_hours" to quiet.toString(),
            "important_sources" to "[]",
            "system_packages" to JSONArray(listOf("android", "com.android.systemui", appId)).toString(),
            "safety_optout" to "[]",
            "hit_record_mode" to "acted",
            "hit_retention_days" to "7",
            "hit_retention_max" to "2000",
            "defer_max_minutes" to "480",
            "group_window_sec_default" to "60",
            "engine_version" to engineVersion,
        )
    }

    // =====================================================================
    // Constants
    // =====================================================================
    internal companion object {
        /**
         * Used by restoreCopy to reject records evaluated more than this many days ago.
         */
        const val RESTORE_RETENTION_DAYS: Long = 7L
        /**
         * Read once at construction by seedRulesFromAssets.
         */
        const val SEED_RULES_ASSET = "rules-v1.json"

        /** K3 动作序：ALLOW 最高。 */
        val ACTION_RANK = mapOf(
            "ALLOW" to 5, "BLOCK" to 4,
            "MUTE" to 3, "GROUP" to 2, "DEFER" to 1,
        )
    }
}
