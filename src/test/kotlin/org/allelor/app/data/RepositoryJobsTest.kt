package org.allelor.app.data

import android.Manifest
import com.allelor.capture.AppUnit
import com.allelor.capture.CaptureGateway
import com.allelor.capture.CaptureJobsTest
import com.allelor.capture.RawNotification
import com.allelor.capture.store.EngineStore
import com.allelor.capture.store.databaseFile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.allelor.app.NotifyZenApp
import org.allelor.app.contract.ConflictPolicy
import org.allelor.app.contract.Decision
import org.allelor.app.contract.HitFilter
import org.allelor.app.contract.MatchRule
import org.allelor.app.contract.RestoreOutcome
import org.allelor.app.contract.Rule
import org.allelor.app.contract.RuleParams
import org.allelor.app.contract.ValidationException
import org.allelor.app.host.CaptureStatusBridge
import org.allelor.app.host.HostRules
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The repository jobs as NotifyZenApp wires them: its store, its seed, its live engine and the capture gateway. */
@RunWith(RobolectricTestRunner::class)
class RepositoryJobsTest {
    private val app = RuntimeEnvironment.getApplication() as NotifyZenApp
    private val repo get() = RepositoryProvider.current

    @Before fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        startApp(app, fresh = true)
    }

    @After fun tearDown() = stopApp()

    @Test fun firstStartSeedsOnceAndTheLiveEngineDecidesWithTheSeed() = runBlocking {
        assertEquals((1..6).map { "r_$it" }, repo.rules.listRules().map { it.id }.sorted())
        assertEquals("skipped:nf-default-20261019-v1", repo.settings.get("ui_seed_rules_migration"))
        waitFor { HostRules.current().map { it.id }.sorted() == (1..6).toList() }

        val hit = capture("com.taobao.taobao", "【限时秒杀】优惠券已到账")
        assertEquals(Decision.BLOCK, hit.decision)
        assertEquals("r_1", hit.matchedRuleId)

        repo.rules.deleteRule("r_2")
        startApp(app, fresh = false)
        assertEquals(5, repo.rules.listRules().size)
    }

    @Test fun ruleStoreChangesReachTheLiveEngine() = runBlocking {
        val rules = repo.rules
        rules.upsertRule(rule("chat", "MUTE", "com.example.chat"))
        val stored = rules.listRules().single { it.name == "chat" }
        assertEquals(stored, rules.observeRules().first().single { it.name == "chat" })
        assertEquals(stored, rules.getRule(stored.id))
        waitFor { HostRules.current().any { it.id == stored.intId } }
        assertEquals(Decision.MUTE, capture("com.example.chat", "hi").decision)

        rules.setEnabled(stored.id, false)
        waitFor { HostRules.current().single { it.id == stored.intId }.disable }
        assertEquals(Decision.PASS, capture("com.example.chat", "again").decision)

        assertEquals("E_NAME_EMPTY", runCatching { rules.upsertRule(rule("", "MUTE", "p")) }.code())
        assertEquals("E_ACTION_UNKNOWN", runCatching { rules.upsertRule(rule("x", "SHOUT", "p")) }.code())
        rules.upsertRule(rule("grouped", "GROUP", "com.example.chat").copy(params = RuleParams(groupWindowSec = 60)))
        assertEquals("GROUP", rules.getRule("grouped")!!.action)

        val exported = JSONObject(rules.exportJson(includeText = false))
        assertEquals(1, exported.getInt("schema_version"))
        assertEquals(8, exported.getJSONArray("rules").length())
        rules.deleteRule(stored.id)
        rules.deleteRule("grouped")
        waitFor { HostRules.current().none { it.id == stored.intId } }
        val again = rules.importJson(exported.toString(), ConflictPolicy.SKIP)
        assertEquals(listOf(2, 6), listOf(again.imported, again.skipped))
        assertEquals(1, rules.importJson(ENGINE_DOC, ConflictPolicy.SKIP).imported)
        assertEquals(1, rules.importJson(ENGINE_DOC.replace("\"edited\"", "\"edited twice\""), ConflictPolicy.OVERWRITE).overwritten)
        assertEquals("edited twice", rules.getRule("r_40")!!.name)
    }

    @Test fun capturedHitsListTimelineSnoozeRestoreAndClear() = runBlocking {
        repo.rules.upsertRule(rule("later", "DEFER", "com.example.news").copy(params = RuleParams(deferMinutes = 30)))
        waitFor { HostRules.current().any { it.description == "later" } }
        val first = capture("com.example.chat", "one")
        capture("com.example.chat", "two")
        val news = Samples.all().first().copy(sbnKey = "0|com.example.news|9|null|0", packageName = "com.example.news", text = "three")
        assertEquals(Decision.DEFER, (repo as DemoAdapter).simulate(news).decision)
        capture("com.taobao.taobao", "秒杀")

        assertEquals(4, repo.hits.list(HitFilter(), 10, 0).size)
        assertEquals(4, repo.hits.observe(HitFilter()).first().size)
        assertEquals(listOf(first), repo.hits.list(HitFilter(packageName = "com.example.chat"), 1, 1))
        assertEquals(listOf(1, 0), repo.hits.count24h().let { listOf(it[Decision.BLOCK], it[Decision.MUTE]) })

        val now = System.currentTimeMillis()
        val day = com.allelor.capture.store.Grouping
        val rows = repo.timeline.rows(day.startOfLocalDay(now), day.endOfLocalDay(now), TimelineFilter(), 20, 0)
        val group = rows.filterIsInstance<TimelineRow.Group>().single().group
        assertEquals("com.example.chat" to 2, group.packageName to group.count)
        assertEquals(setOf("one", "two"), repo.timeline.children(group, TimelineFilter()).map { it.text }.toSet())
        assertEquals("秒杀", rows.filterIsInstance<TimelineRow.Card>().single().record.text) // snoozed stay off the timeline

        assertEquals(listOf(news.sbnKey), repo.hits.listSnoozed().map { it.eventId })
        assertEquals(RestoreOutcome.RESTORED_COPY, repo.hits.restoreCopy(news.sbnKey))
        assertEquals(RestoreOutcome.ALREADY_RESTORED, repo.hits.restoreCopy(news.sbnKey))
        assertEquals(RestoreOutcome.NOT_FOUND, repo.hits.restoreCopy("no-such-key"))

        assertEquals(4, repo.hits.clearBefore(System.currentTimeMillis() + 1))
        assertTrue(repo.hits.list(HitFilter(), 10, 0).isEmpty())
    }

    @Test fun settingsAllowlistAndExcludedAppsReachCapture() = runBlocking<Unit> {
        assertEquals("480", repo.settings.get("defer_max_minutes"))
        repo.settings.put("defer_max_minutes", "120")
        assertEquals("120", repo.settings.observe("defer_max_minutes").first())

        val entry = org.allelor.app.contract.AllowlistEntry("a1", "验证码", "title_contains", "验证码", createdAtMs = 1L)
        repo.allowlist.upsert(entry)
        assertEquals(listOf(entry), repo.allowlist.observe().first())
        repo.allowlist.delete("a1")
        assertTrue(repo.allowlist.list().isEmpty())

        repo.excludedApps.add("com.example.ads")
        assertEquals(listOf("com.example.ads"), repo.excludedApps.list())
        waitFor { AppUnit("com.example.ads") in CaptureGateway.excludedApps() }
        assertNull(CaptureGateway.acceptPosted(raw("com.example.ads", "buy")))
        repo.excludedApps.remove("com.example.ads")
        waitFor { CaptureGateway.excludedApps().isEmpty() }
        capture("com.example.ads", "buy now")
    }

    private fun Result<*>.code() = (exceptionOrNull() as ValidationException).errorCode

    companion object {
        private var seq = 0

        fun raw(pkg: String, text: String) = RawNotification(
            key = "0|$pkg|${++seq}|null|0", packageName = pkg, id = seq, title = text, text = text,
            postTimeMs = System.currentTimeMillis(),
        )

        /** Posts through the capture gateway and returns the hit the app's store recorded for it. */
        suspend fun capture(pkg: String, text: String): org.allelor.app.contract.HitRecord {
            val raw = raw(pkg, text)
            CaptureGateway.acceptPosted(raw)
            return RepositoryProvider.current.hits.list(HitFilter(packageName = pkg), 50, 0).single { it.eventId == raw.key }
        }

        /** Drops the process-wide singletons that NotifyZenApp.onCreate installs, as a process end would. */
        fun stopApp() {
            CaptureJobsTest.resetCapture()
            CaptureStatusBridge::class.java.getDeclaredField("installed").apply { isAccessible = true }.set(null, false)
        }

        /** A new process: the app's store deleted (fresh) or kept, then NotifyZenApp.onCreate. */
        fun startApp(app: NotifyZenApp, fresh: Boolean) {
            stopApp()
            if (fresh) EngineStore.databaseFile(app).parentFile!!.deleteRecursively()
            app.onCreate()
        }

        const val ENGINE_DOC = """{"rules":[{"id":40,"description":"edited","priority":100,"action":{"type":1}}]}"""

        fun rule(name: String, action: String, pkg: String) = Rule(
            id = name, name = name, action = action, match = MatchRule(packages = listOf(pkg)),
            createdAtMs = 0L, updatedAtMs = 0L,
        )

        fun waitFor(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 5_000
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "condition not met in 5 s" }
                Thread.sleep(20)
            }
        }
    }
}
