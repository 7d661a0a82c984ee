package com.allelor.engine

import com.allelor.engine.ActionCodes.DISMISS
import com.allelor.engine.ActionCodes.HIDE_CONTENT
import com.allelor.engine.ActionCodes.LATER
import com.allelor.engine.ActionCodes.MUTE
import com.allelor.engine.ai.AiActionGrade
import com.allelor.engine.ai.AiEvaluation
import com.allelor.engine.json.RuleImport
import com.allelor.engine.model.Action
import com.allelor.engine.model.AdvancedFilter
import com.allelor.engine.model.AdvancedNode
import com.allelor.engine.model.AppCondition
import com.allelor.engine.model.AppMatchMode
import com.allelor.engine.model.AppUnit
import com.allelor.engine.model.ChargeCondition
import com.allelor.engine.model.ChargeMask
import com.allelor.engine.model.ChargeState
import com.allelor.engine.model.NotifyAction
import com.allelor.engine.model.Rule
import com.allelor.engine.model.ScreenCondition
import com.allelor.engine.model.ScreenState
import com.allelor.engine.model.TextCondition
import com.allelor.engine.model.TimeCondition
import com.allelor.engine.model.Webhook
import com.allelor.engine.model.WeekCondition
import com.allelor.engine.preview.PreviewEvent
import com.allelor.engine.record.CleanupResult
import com.allelor.engine.record.RecordMaintenance
import com.allelor.engine.store.ConflictPolicy
import com.allelor.engine.store.JdbcStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant

class EngineRulesTest {
    private val chat = AppUnit("com.example.chat")
    private val engine = DecisionEngine()

    private fun event(text: String? = null, pkg: String = chat.packageName, postTimeMs: Long = 1_000L, tz: Int? = null) =
        PreviewEvent.of(postTimeMs, pkg, receivedAtMs = postTimeMs, title = "Hi", text = text, postTimeZoneOffsetMinutes = tz)

    private fun match(rule: Rule) = RuleMatch(rule, rule.effectiveActions, ConditionBits.ALL)

    private fun codeOf(rule: Rule): String? =
        try { RuleValidator.validate(rule); null } catch (e: ValidationException) { e.errorCode }

    @Test fun textConditionsFollowTheirType() {
        val e = event("Big SALE today")
        fun t(c: TextCondition) = ConditionEvaluator.textMatches(c, e)
        assertTrue(t(TextCondition(1, listOf("sale"), ignoreCase = true)))
        assertFalse(t(TextCondition(1, listOf("sale"))))
        assertFalse(t(TextCondition(1, listOf(""))))
        assertTrue(t(TextCondition(2, listOf("promo"))))
        assertTrue(t(TextCondition(5, strArray1 = listOf("SALE"), strArray2 = listOf("spam"))))
        assertFalse(t(TextCondition(6, listOf("SALE", "tomorrow"))))
        assertTrue(t(TextCondition(7, listOf("SALE", "tomorrow"))))
        assertTrue(t(TextCondition(3, regex = "^Hi Big")))
        assertFalse(t(TextCondition(3, regex = "(")))
        val nodes = listOf(AdvancedNode("title", "^Hi$"), AdvancedNode("package", "chat$"))
        assertTrue(t(TextCondition(4, advancedFilter = AdvancedFilter("all", nodes))))
        assertFalse(t(TextCondition(4, advancedFilter = AdvancedFilter("NONE", nodes + AdvancedNode("text", "x")))))
        assertFalse(t(TextCondition(8)))
    }

    @Test fun appTimeWeekChargeAndScreenConditions() {
        assertTrue(ConditionEvaluator.appMatches(AppCondition(AppMatchMode.CONTAINS, listOf(chat)), event()))
        assertFalse(ConditionEvaluator.appMatches(AppCondition(AppMatchMode.CONTAINS), event()))
        assertFalse(ConditionEvaluator.appMatches(AppCondition(AppMatchMode.NOT_CONTAINS, listOf(chat)), event()))
        // 22:00-06:00 on Mondays: Tuesday 01:30 UTC still belongs to Monday night; +08:00 makes it 09:30
        val night = Rule(1, "night", timeCondition = TimeCondition(1320, 360), weekCondition = WeekCondition(listOf(2)))
        val tue0130 = Instant.parse("2024-01-02T01:30:00Z").toEpochMilli()
        assertTrue(ConditionEvaluator.matches(night, event(postTimeMs = tue0130, tz = 0), EvalContext()).allMatched)
        assertFalse(ConditionEvaluator.matches(night, event(postTimeMs = tue0130, tz = 480), EvalContext()).time)
        assertFalse(ConditionEvaluator.matches(night, event(postTimeMs = tue0130 + 86_400_000, tz = 0), EvalContext()).week)
        val ctx = EvalContext(screenOn = false, charging = true, pluggedTypeMask = ChargeMask.USB)
        assertTrue(ConditionEvaluator.chargeMatches(ChargeCondition(ChargeState.ON, ChargeMask.USB or ChargeMask.AC), ctx))
        assertFalse(ConditionEvaluator.chargeMatches(ChargeCondition(ChargeState.ON, ChargeMask.AC), ctx))
        assertFalse(ConditionEvaluator.chargeMatches(ChargeCondition(ChargeState.OFF), ctx))
        assertTrue(ConditionEvaluator.screenMatches(ScreenCondition(ScreenState.OFF), ctx))
    }

    @Test fun evaluateSkipsDisabledRulesAndNamesTheReason() {
        val rules = listOf(
            Rule(1, "no action", appCondition = AppCondition(AppMatchMode.CONTAINS, listOf(chat))),
            Rule(2, "disabled", disable = true, action = Action(DISMISS)),
        )
        val d = engine.evaluate(event(), rules, EvalContext())
        assertEquals(listOf(DecisionReason.HIT_NO_ACTION, listOf(1), QaDecision.DELIVER), listOf(d.reason, d.hitRuleIds, d.qaDecision))
        assertEquals(DecisionReason.SELF, engine.evaluate(event(pkg = "com.allelor"), rules, EvalContext()).reason)
        assertEquals(DecisionReason.EXCLUDED, engine.evaluate(event().copy(captureSuppressed = "excluded_app"), rules, EvalContext()).reason)
        assertEquals(DecisionReason.NO_MATCH, engine.evaluate(event(pkg = "com.other"), rules, EvalContext()).reason)
    }

    @Test fun mergeKeepsOneWinnerPerDomainAndRecordsWhy() {
        val dismiss = Rule(1, "dismiss", priority = 600, action = Action(DISMISS))
        val hide = Rule(2, "hide", action = Action(HIDE_CONTENT))
        val mute = Rule(3, "mute", action = Action(MUTE, actionDelayTime = 500, dismissedNotify = true))
        val r = engine.merge(listOf(hide, dismiss, mute).map(::match), evalMs = 1_000)
        assertEquals(listOf(Triple(MUTE, 3, 1_500L), Triple(DISMISS, 1, 1_000L)), r.executed.map { Triple(it.type, it.ruleId, it.executeAtMs) })
        assertEquals(listOf(SuppressedAction(HIDE_CONTENT, 2, "K1_priority")), r.suppressed)
        // no visibility winner: the mute's dismissedNotify appends one cancellation
        val appended = engine.merge(listOf(match(mute)), 1_000).executed.last()
        assertEquals(listOf<Any>(DISMISS, true, 1_500L), listOf(appended.type, appended.appended, appended.executeAtMs))
        // equal rank: the more specific rule wins; the same rule's two actions fall to the domain tiebreak
        val scoped = hide.copy(id = 4, appCondition = AppCondition(AppMatchMode.CONTAINS, listOf(chat)))
        assertEquals("K2_specificity", engine.merge(listOf(hide, scoped).map(::match), 0).suppressed.single().eliminatedBy)
        val both = Rule(5, "both", actions = listOf(Action(DISMISS), Action(LATER)))
        val tie = engine.merge(listOf(match(both)), 0)
        assertEquals(listOf(LATER), tie.executed.map { it.type })
        assertEquals("DOMAIN_STRENGTH", tie.suppressed.single().eliminatedBy)
        // AI candidates rank below any rule and win alone
        val ai = AiEvaluation(0.9f, 1, "ml", AiActionGrade.BLOCK)
        assertEquals(SuppressedAction(DISMISS, 0, "K0_tier"), engine.merge(listOf(match(hide)), 0, null, ai).suppressed.single())
        assertEquals("ai", engine.merge(emptyList(), 0, null, ai).executed.single().source)
        assertEquals(QaDecision.SILENT, engine.qaDecisionOf(engine.merge(listOf(match(mute.copy(action = Action(MUTE)))), 0).executed))
    }

    @Test fun validatorFailsWithACodeOrReturnsWarnings() {
        val ok = Rule(1, "ok", action = Action(MUTE), textCondition = TextCondition(1, listOf("x")))
        val cases = mapOf(
            ok.copy(description = " ") to RuleValidator.E_NAME_EMPTY,
            ok.copy(priority = 1001) to RuleValidator.E_PRIORITY_RANGE,
            ok.copy(appCondition = AppCondition(AppMatchMode.CONTAINS)) to RuleValidator.E_APP_UIDS_EMPTY,
            ok.copy(textCondition = TextCondition(8)) to RuleValidator.E_TEXT_TYPE,
            ok.copy(textCondition = TextCondition(3, regex = "(")) to RuleValidator.E_REGEX_INVALID,
            ok.copy(textCondition = TextCondition(4, advancedFilter = AdvancedFilter("SOME", listOf(AdvancedNode("title", "x"))))) to RuleValidator.E_ADVANCED_SYNTAX,
            ok.copy(timeCondition = TimeCondition(0, 1440)) to RuleValidator.E_TIME_RANGE,
            ok.copy(weekCondition = WeekCondition(listOf(0))) to RuleValidator.E_WEEK_DAYS,
            ok.copy(chargeCondition = ChargeCondition(ChargeState.ON, 32)) to RuleValidator.E_CHARGE_MASK,
            ok.copy(action = Action(99)) to RuleValidator.E_ACTION_TYPE,
            ok.copy(action = Action(MUTE, actionDelayTime = 86_400_001)) to RuleValidator.E_DELAY_RANGE,
            ok.copy(action = Action(ActionCodes.WEBHOOK, webhook = Webhook(" "))) to RuleValidator.E_ACTION_PARAM,
            ok.copy(action = Action(LATER)) to RuleValidator.E_ACTION_PARAM,
        )
        cases.forEach { (rule, code) -> assertEquals(code, codeOf(rule)) }
        assertEquals(emptyList<String>(), RuleValidator.validate(ok))
        val notify = ok.copy(textCondition = TextCondition(), actions = listOf(Action(ActionCodes.NOTIFY, notifyAction = NotifyAction(0))))
        assertEquals(listOf(RuleValidator.W_NOTIFY_ACTION_DOWNGRADED, RuleValidator.W_MATCH_ALL), RuleValidator.validate(notify))
    }

    @Test fun importWarnsRefusesAndAppliesTheConflictPolicy() {
        val doc = RuleImport.parse("""[{"id":1,"description":"a","versionCode":5},{"id":2,"description":"b","priority":7,"lastModifyTime":9}]""", 3, 42)
        assertEquals(listOf("W_PRIORITY_IGNORED", "W_LAST_MODIFY_MISSING", "W_FROM_FUTURE"), doc.warnings)
        assertEquals(listOf(42L, 9L), doc.rules.map { it.lastModifyTime })
        for ((json, code) in listOf("""{"schema_version":2,"rules":[]}""" to RuleImport.E_SCHEMA_VERSION,
                "{\"rules\":" to "E_IMPORT_JSON", """[{"description":"no id"}]""" to "E_IMPORT_JSON")) {
            assertEquals(code, assertThrows(ValidationException::class.java) { RuleImport.parse(json) }.errorCode)
        }
        JdbcStore.inMemory().use { store ->
            store.rules.upsert(Rule(1, "old", lastModifyTime = 1, action = Action(MUTE)))
            val json = """{"schema_version":1,"rules":[{"id":1,"description":"new","priority":500,"lastModifyTime":5,"action":{"type":1}}],
                "excluded_apps":[{"packageName":"com.x"}],"settings":{"history_retention_days":3}}"""
            assertEquals(1, store.importService.importJson(json, ConflictPolicy.SKIP).skipped)
            assertEquals(1, store.importService.importJson(json, ConflictPolicy.KEEP_BOTH).imported)
            assertEquals(listOf(1 to "old", 2 to "new"), store.rules.all().map { it.id to it.description })
            val over = store.importService.importJson(json, ConflictPolicy.OVERWRITE)
            assertEquals(listOf(1, RuleValidator.W_MATCH_ALL), listOf(over.overwritten, over.warnings.single()))
            assertEquals("new", store.rules.get(1)!!.description)
            assertEquals("3", store.settings["history_retention_days"])
            assertTrue(store.excludedApps.contains(AppUnit("com.x")))
            // a rule that fails validation stops the whole import before any write
            assertThrows(ValidationException::class.java) {
                store.importService.importJson("""[{"id":9,"description":"ok","lastModifyTime":1},{"id":8,"description":"","priority":1}]""", ConflictPolicy.OVERWRITE)
            }
            assertNull(store.rules.get(9))
        }
    }

    @Test fun retentionCleanupUsesSettingsAndZeroTurnsARuleOff() {
        JdbcStore.inMemory().use { store ->
            val now = 1_760_000_000_000L
            RecordMaintenance.seed(store, 4, now, oldCount = 2, oldDays = 8)
            val old = now - 9 * 86_400_000L
            store.actionQueue.markState(store.actionQueue.enqueue(1, "k", 0, "{}", old, old), "DONE")
            store.actionQueue.enqueue(2, "k", 0, "{}", old, old)
            store.settings.put("history_retention_max", "3")
            assertEquals(CleanupResult(deleted = 3, remaining = 3, retentionDays = 7, maxRows = 3, deletedQueue = 1), RecordMaintenance.cleanup(store, now))
            assertEquals(0, RecordMaintenance.cleanup(store, now, retentionDays = 0, maxRows = 0).deleted)
            assertEquals(2, RecordMaintenance.cleanup(store, now + 8 * 86_400_000L, retentionDays = 0, maxRows = 1).deleted)
            assertEquals(1, store.actionQueue.due(now).size)
            assertThrows(IllegalArgumentException::class.java) { RecordMaintenance.cleanup(store, now, retentionDays = -1) }
        }
    }
}
