package org.allelor.app.data

import com.allelor.capture.store.AndroidSqliteSession
import com.allelor.capture.store.EngineStore
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.allelor.app.contract.ConflictPolicy
import org.allelor.app.contract.Decision
import org.allelor.app.contract.HitFilter
import org.allelor.app.contract.MatchRule
import org.allelor.app.contract.Reason
import org.allelor.app.contract.RuleParams
import org.allelor.app.contract.TimeWindow
import org.allelor.app.contract.ValidationException
import org.allelor.app.data.RepositoryJobsTest.Companion.ENGINE_DOC
import org.allelor.app.data.RepositoryJobsTest.Companion.rule
import org.allelor.app.data.RepositoryJobsTest.Companion.stopApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val seed = app.assets.open("rules-v1.json").bufferedReader().use { it.readText() }

    @After fun tearDown() = stopApp()

    private fun store(name: String) = EngineStore(AndroidSqliteSession.open(app, File(app.filesDir, name)))

    @Test fun fakeRepositoryAnswersTheStoreCallsAndSimulatesWithItsRules() = runBlocking {
        val fake = FakeRepository(app)
        assertEquals(6, fake.rules.listRules().size)
        assertEquals(listOf(Decision.BLOCK, Decision.BLOCK), fake.hits.list(HitFilter(), 10, 0).map { it.decision })
        val now = System.currentTimeMillis()
        assertEquals(2, fake.timeline.rows(now - 86_400_000L, now + 1, TimelineFilter(ruleId = 1), 10, 0).size)
        val samples = fake.sampleEvents()
        assertEquals(Reason.ALLOWLIST_MATCH, fake.simulate(samples.single { it.packageName == "com.android.mms" }).reason)
        val taobao = samples.first { it.packageName == "com.taobao.taobao" }
        assertEquals("r_1", fake.simulate(taobao).matchedRuleId)
        fake.excludedApps.add("com.taobao.taobao")
        assertTrue("com.taobao.taobao" in fake.excludedApps.observe().first())
        assertEquals(Reason.SYSTEM_EXEMPT, fake.simulate(taobao).reason)
    }

    @Test fun seedLandsOnceOnlyAfterASuccessfulImportAndMigrationKeepsUserRules() {
        val store = store("seed.db")
        StoreRepository(store, seedDocument = { null })
        StoreRepository(store, seedDocument = { """{"rules":[{"id":1,"description":" ","action":{"type":0}}]}""" })
        assertEquals(listOf(null, 0), listOf(store.settings.get(StoreRepository.SEED_MARKER), store.rules.count()))

        StoreRepository(store, seedDocument = { seed })
        assertEquals("nf-default-20261019-v1", store.settings.get("rules_pack_id"))
        assertNotNull(store.rules.get(5)!!.action!!.notifyAction) // a locked engine action keeps its parameters
        store.rules.delete(1)
        StoreRepository(store, seedDocument = { seed })
        assertEquals(5, store.rules.count())

        val old = store("old.db")
        old.settings.put(StoreRepository.SEED_MARKER, "1")
        old.settings.put("rules_pack_id", "draft")
        old.rules.upsert(com.allelor.engine.model.Rule(9101, "mine", action = com.allelor.engine.model.Action(1)))
        StoreRepository(old, seedDocument = { seed })
        assertEquals("kept:rules=1;ui=0;excluded=0", old.settings.get("ui_seed_rules_migration"))
        assertEquals(listOf(9101), old.rules.all().map { it.id })
        assertFalse(SeedRules.isUntouchedDraftSeed(SeedRules.DRAFT_RULE_IDS.map { com.allelor.engine.model.Rule(it, "x") }, 0, 0))
    }

    @Test fun validationCodes() {
        val ok = rule("n", "DEFER", "p").copy(params = RuleParams(deferMinutes = 30))
        assertNull(RuleValidator.validate(ok))
        mapOf(
            "E_NAME_TOO_LONG" to ok.copy(name = "x".repeat(81)),
            "E_PRIORITY_RANGE" to ok.copy(priority = 1001),
            "E_DEFER_PARAM" to ok.copy(params = RuleParams()),
            "E_GROUP_WINDOW" to ok.copy(action = "GROUP"),
            "E_TIME_FORMAT" to ok.copy(match = MatchRule(timeWindow = TimeWindow(start = "9:00", end = "10:00"))),
            "E_TIME_RANGE_EMPTY" to ok.copy(match = MatchRule(timeWindow = TimeWindow(start = "09:00", end = "09:00"))),
            "E_CHARGE_MASK" to ok.copy(match = MatchRule(chargeType = "CHARGE_STATE_ON", chargeMask = 32)),
            "E_REGEX_INVALID" to ok.copy(match = MatchRule(textType = 3, textRegex = "(")),
            "E_ACTION_UNKNOWN" to ok.copy(action = "TTS"),
        ).forEach { (code, rule) -> assertEquals(code, RuleValidator.validate(rule)) }
        assertNull(RuleValidator.validate(ok.copy(action = "TTS", lockedActionsJson = """[{"type":5}]""")))
        assertEquals("E_KEYWORD_EMPTY", RuleValidator.validateForSave(ok.copy(match = MatchRule(textType = 1))))
    }

    @Test fun documentDetectionAndImportErrors() = runBlocking {
        assertTrue(RuleDocument.isEngineDocument(" []"))
        assertTrue(RuleDocument.isEngineDocument(ENGINE_DOC))
        assertFalse(RuleDocument.isEngineDocument("""{"schema_version":1,"rules":[{"id":"a","name":"a","action":"MUTE"}]}"""))
        assertFalse(RuleDocument.isEngineDocument("not json"))
        val rules = StoreRepository(store("import.db")).rules
        mapOf(
            "E_SCHEMA_VERSION" to """{"schema_version":2,"rules":[]}""",
            "E_IMPORT_JSON" to "not json",
            "E_IMPORT_JSON" to """{"schema_version":1,"rules":[{"name":"no id","action":"MUTE"}]}""",
        ).forEach { (code, json) ->
            assertEquals(code, (runCatching { rules.importJson(json, ConflictPolicy.SKIP) }.exceptionOrNull() as ValidationException).errorCode)
        }
        assertEquals(0, rules.listRules().size)
    }
}
