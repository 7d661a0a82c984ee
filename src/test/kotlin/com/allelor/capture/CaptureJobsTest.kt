package com.allelor.capture

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.allelor.capture.ai.AiRuntimeHost
import com.allelor.capture.android.CaptureJournal
import com.allelor.capture.android.DecisionRuntime
import com.allelor.capture.android.NotificationCaptureService
import com.allelor.capture.bridge.EngineRuleEnginePort
import com.allelor.capture.bridge.PassthroughEngine
import com.allelor.capture.command.CommandRuntime
import com.allelor.capture.replay.ReplayRuleImporter
import com.allelor.capture.store.AndroidRestoreCopyPort
import com.allelor.capture.store.EngineStore
import com.allelor.capture.store.HistoryFilter
import com.allelor.capture.store.RestorePort
import com.allelor.capture.store.TimelineItem
import com.allelor.capture.store.open
import com.allelor.engine.DefaultRuleEngine
import com.allelor.engine.record.NotificationRecord
import com.allelor.engine.record.RestoreState
import java.io.File
import java.time.Duration
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.allelor.app.NotifyZenApp
import org.allelor.app.data.RepositoryJobsTest
import org.allelor.app.data.RepositoryProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.allelor.engine.model.AppUnit as EngineAppUnit

@RunWith(RobolectricTestRunner::class)
class CaptureJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun setUp() {
        resetCapture()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun tearDown() = resetCapture()

    @Test fun postedNotificationIsFilteredDecidedJournaledStoredAndDismissed() {
        RepositoryJobsTest.startApp(app as NotifyZenApp, fresh = false)
        DecisionRuntime.installEngine(EngineRuleEnginePort(DefaultRuleEngine({ ReplayRuleImporter.import(NOTIFY_RULE).rules })))
        // Excluded as the app excludes it: stored, then handed to the gateway by the app's collector.
        runBlocking { RepositoryProvider.current.excludedApps.add("com.example.ads") }
        waitFor { AppUnit("com.example.ads", 0) in CaptureGateway.excludedApps() }
        val chat = raw("0|com.example.chat|1|null|0")

        assertNotNull(CaptureGateway.acceptPosted(chat))
        assertNull(CaptureGateway.acceptPosted(chat))
        assertNull(CaptureGateway.acceptPosted(raw("0|com.example.ads|2|null|0", pkg = "com.example.ads")))

        val decision = JSONObject(captureFile("decisions.jsonl").readLines().single())
        assertEquals(chat.key, decision.getString("key"))
        assertEquals(7, decision.getInt("rule_id"))
        val suppressed = captureFile("diagnostics.jsonl").readLines().map { JSONObject(it).getString("captureSuppressed") }
        assertEquals(listOf("duplicate", "excluded_app"), suppressed)
        val alert = nm.allNotifications.single()
        assertEquals("Chat: Hi", alert.extras.getString(Notification.EXTRA_TITLE))
        val record = DecisionRuntime.engineStore()!!.history.latest(chat.key)!!
        assertEquals(listOf(7), record.filterRuleIds)
        assertEquals("APPLIED", record.executed.single().outcome?.name)

        CaptureGateway.acceptRemoved(chat, removalReason = 2)
        val dismissed = DecisionRuntime.engineStore()!!.history.get(record.id)!!
        assertEquals(4, dismissed.dismissReason)
        assertNotNull(dismissed.dismissTime)
    }

    @Test fun laterActionIsQueuedRunWhenDueExpiredWhenLateAndRestoredAfterRestart() {
        Robolectric.setupService(NotificationCaptureService::class.java)
        val minute = LocalTime.now().let { it.hour * 60 + it.minute }
        val later = ReplayRuleImporter.import("""[{"id":8,"description":"later","action":{"type":-1,"laterTimeOfDay":${(minute + 2) % 1440}}}]""")
        DecisionRuntime.installEngine(EngineRuleEnginePort(DefaultRuleEngine({ later.rules })))
        val chat = raw("0|com.example.chat|1|null|0")
        CaptureGateway.acceptPosted(chat)

        val store = DecisionRuntime.engineStore()!!
        val queued = store.actionQueue.list("PENDING", 10).single()
        assertEquals(store.history.latest(chat.key)!!.id, queued.recordId)
        assertEquals(listOf(chat.key), store.snoozed().map { it.key })
        assertTrue(nm.allNotifications.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        assertEquals("DONE", store.actionQueue.get(queued.id)!!.state)
        assertEquals(RestoreState.RESTORED, store.history.latest(chat.key)!!.restoreState)
        assertEquals("Hi", nm.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))

        val now = System.currentTimeMillis()
        val due = store.actionQueue.enqueue(queued.recordId, chat.key, 4, "{}", now - 30 * 60_000L)
        val late = store.actionQueue.enqueue(queued.recordId, chat.key, 4, "{}", now - 61 * 60_000L)
        val future = store.actionQueue.enqueue(queued.recordId, chat.key, 4, "{}", now + 60_000L)
        restartRuntime()
        val recovery = DecisionRuntime.lastQueueRecovery()!!
        assertEquals(listOf(1, 1, 1), listOf(recovery.executed, recovery.expired, recovery.scheduled))
        val reopened = DecisionRuntime.engineStore()!!
        assertEquals("DONE", reopened.actionQueue.get(due)!!.state)
        assertEquals("EXPIRED", reopened.actionQueue.get(late)!!.state)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertEquals("DONE", reopened.actionQueue.get(future)!!.state)
    }

    @Test fun commandBroadcastsAnswerInLastResultAndImportRulesStoresThem() {
        Robolectric.setupService(NotificationCaptureService::class.java)
        DecisionRuntime.engineStore()!!.rules.run { all().forEach { delete(it.id) } } // the app's seed rules
        val rulesFile = File(app.filesDir, "import.json").apply { writeText(NOTIFY_RULE) }
        assertEquals(1, broadcast(importIntent(rulesFile.path), "command/last_import.json").getInt("stored"))
        val chat = raw("0|com.example.chat|1|null|0")
        CaptureGateway.acceptPosted(chat)
        val recordId = DecisionRuntime.engineStore()!!.history.latest(chat.key)!!.id

        fun cmd(name: String, args: String = "{}") = broadcast(commandIntent(name, args), "command/last_result.json")
        assertEquals(1, cmd("Status").getInt("records"))
        assertEquals(chat.key, cmd("GetRecentNotifications", """{"limit":"5"}""").getJSONArray("items").getJSONObject(0).getString("key"))
        assertTrue(cmd("SnoozeNotification", """{"key":"${chat.key}","minutes":"10"}""").getBoolean("ok"))
        assertEquals(1, cmd("GetSnoozed").getInt("count"))
        assertEquals("RESTORED", cmd("UnsnoozeNotification", """{"key":"${chat.key}"}""").getString("state"))
        assertTrue(cmd("DismissNotification", """{"key":"${chat.key}"}""").getBoolean("ok"))
        assertEquals("OK", cmd("RestoreCopy", """{"recordId":"$recordId"}""").getString("code"))
        assertEquals(1, cmd("RefreshNotifications").getInt("ruleCount"))
        assertEquals(2, cmd("ReportShown", """{"keys":"a,b"}""").getInt("shown"))
        assertEquals(1, cmd("ClearRuleCache").getInt("cleared"))
        assertTrue(cmd("ClearHistoryCache").getBoolean("ok"))
        assertTrue(cmd("ClearExcludedCache").getBoolean("ok"))
        assertEquals("INVALID_ARGUMENT", cmd("Bogus").getString("error"))
        assertEquals("INVALID_ARGUMENT", cmd("GetSnoozed", """{"limit":"x"}""").getString("error"))
        CaptureGateway.acceptPosted(raw("0|com.example.chat|2|null|0"))
        assertEquals(1, cmd("GetRecentNotifications", """{"limit":"1"}""").getJSONArray("items").length())
        assertEquals(2, cmd("GetRecentNotifications", """{"limit":"5"}""").getJSONArray("items").length())
    }

    @Test fun replayPostsThePlanThroughTheGatewayAndStopEndsARun() {
        File(app.filesDir, "replay").mkdirs()
        File(app.filesDir, "replay/rules.json").writeText(NOTIFY_RULE)
        val plan = File(app.filesDir, "plan.tsv").apply {
            writeText(
                "#notifyfilter-replay-v1\n" +
                    "0\tcom.example.chat\t\tHi\t34\t\t1\tsee you\t\tmsg\t\t1760000000000\n" +
                    "200\tcom.example.mail\t\tNews\t34\t\t2\ttoday\t\t\t\t1760000001000\n",
            )
        }
        sendReplay(Intent(REPLAY).putExtra("path", plan.path).putExtra("scenario", "two"))
        val done = captureFile("replay.done")
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); done.exists() }
        assertTrue(done.readText().contains("events=2"))
        val history = DecisionRuntime.engineStore()!!.history
        assertEquals(2, history.count(HistoryFilter()))
        assertEquals(listOf(7), history.latest("0|com.example.chat|1|null|0")!!.filterRuleIds)
        assertEquals(2, captureFile("decisions.jsonl").readLines().size)

        val slow = File(app.filesDir, "slow.tsv").apply { writeText("600000\tcom.example.slow\t\tLater\t34\t\t3\tx\t\t\t\t1760000002000\n") }
        sendReplay(Intent(REPLAY).putExtra("path", slow.path))
        sendReplay(Intent("com.allelor.capture.REPLAY_STOP"))
        assertTrue(done.readText().contains("scenario=stopped"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        assertEquals(2, history.count(HistoryFilter()))
    }

    @Test fun storeRestoresCopiesListsSnoozedCleansUpPagesAndGroups() {
        val store = EngineStore.open(app)
        val now = System.currentTimeMillis()
        val bucket = now - now % 600_000L
        val ids = (0 until 3).map { store.history.insert(record("k$it", bucket + it * 1_000L, now - it)) }
        val snoozed = store.history.insert(record("s", bucket + 10_000L, now, RestoreState.SNOOZED))
        val old = store.history.insert(record("old", now - 9 * DAY, now - 9 * DAY))

        assertEquals(listOf("s"), store.snoozed(now).map { it.key })
        val port = AndroidRestoreCopyPort(app)
        assertEquals("EXPIRED", store.restoreCopy(old, port, now).code)
        assertEquals("OK", store.restoreCopy(snoozed, port, now).code)
        assertEquals(RestoreState.RESTORED_COPY, store.history.get(snoozed)!!.restoreState)
        assertEquals("Title s", nm.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))

        assertEquals(1, store.maintenance(now).deletedRecords)
        val first = store.history.page(HistoryFilter(), limit = 2)
        val second = store.history.page(HistoryFilter(), limit = 2, after = first.next)
        assertEquals(listOf(snoozed, ids[2], ids[1], ids[0]), (first.items + second.items).map { it.id })

        val dayStart = now - DAY
        val group = store.history.queryGroups(dayStart, now + DAY, HistoryFilter()).single()
        assertEquals(3, group.count)
        assertEquals(ids[2], group.representativeRecordId)
        assertEquals(ids.reversed(), store.history.queryGroupChildren("com.example.chat", 0, group.bucketStart, HistoryFilter()).map { it.id })
        assertTrue(store.history.queryTimeline(dayStart, now + DAY, HistoryFilter(), 10, 0).single() is TimelineItem.Group)
        store.close()
    }

    @Test fun restoreCopyAnswersEachStateOnce() {
        val store = EngineStore.open(app)
        val now = System.currentTimeMillis()
        var reposts = 0
        val failing = object : RestorePort { override fun repostCopy(record: NotificationRecord) = false }
        val counting = object : RestorePort { override fun repostCopy(record: NotificationRecord) = true.also { reposts++ } }
        val edge = store.history.insert(record("edge", now, now - 7 * DAY))
        val stale = store.history.insert(record("stale", now, now - 7 * DAY - 1))

        assertEquals("NOT_FOUND", store.restoreCopy(999, counting, now).code)
        assertEquals("EXPIRED", store.restoreCopy(stale, counting, now).code)
        assertEquals("REPOST_FAILED", store.restoreCopy(edge, failing, now).code)
        assertEquals("OK", store.restoreCopy(edge, counting, now).code)
        assertEquals("ALREADY_RESTORED", store.restoreCopy(edge, counting, now).code)
        assertEquals(1, reposts)
        store.close()
    }

    private fun raw(key: String, pkg: String = "com.example.chat") =
        RawNotification(key = key, packageName = pkg, title = "Hi", text = "see you", postTimeMs = System.currentTimeMillis())

    private fun record(key: String, postTime: Long, evalMs: Long, state: RestoreState = RestoreState.NONE) = NotificationRecord(
        appUID = EngineAppUnit("com.example.chat", 0), key = key, title = "Title $key", postTime = postTime,
        updateTimestamp = postTime, evalMs = evalMs, restoreState = state,
    )

    private fun captureFile(name: String) = File(File(app.filesDir, "capture"), name)

    private fun commandIntent(cmd: String, args: String) =
        Intent("com.allelor.capture.COMMAND").setPackage(app.packageName).putExtra("cmd", cmd).putExtra("args", args)

    private fun importIntent(path: String) =
        Intent("com.allelor.capture.IMPORT_RULES").setPackage(app.packageName).putExtra("path", path)

    /** Sends [intent] to the manifest receiver and waits for its worker thread to write [result]. */
    private fun broadcast(intent: Intent, result: String): JSONObject {
        val file = captureFile(result).apply { delete() }
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
        waitFor { file.exists() && file.length() > 0 }
        return JSONObject(file.readText())
    }

    private fun sendReplay(intent: Intent) {
        app.sendBroadcast(intent.setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitFor(condition: () -> Boolean) {
        val until = System.nanoTime() + 10_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < until) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** A process restart: the runtime singletons are dropped and installed again on the same files. */
    private fun restartRuntime() {
        resetCapture()
        CaptureJournal.ensureInstalled(app)
        DecisionRuntime.ensureInstalled(app)
    }

    companion object {
        const val DAY = 24L * 3_600_000L
        const val REPLAY = "com.allelor.capture.REPLAY"
        private const val NOTIFY = """{"type":4,"notifyAction":{"action":-1,"notifyScreenOn":false},"hideTemplate":{"title":"Chat: {title}","message":"{text}"}"""
        const val NOTIFY_RULE = """[{"id":7,"description":"chat","appCondition":{"matchMode":"MATCH_MODE_CONTAINS","appUIDs":[{"packageName":"com.example.chat"}]},"action":$NOTIFY}}]"""

        /** Drops the process-wide capture singletons, so each test starts as a fresh process. */
        fun resetCapture() {
            CaptureGateway.clearSinks()
            CaptureGateway.reset()
            CaptureJournal.currentDiagnostics()?.let(CaptureGateway::removeSuppressedListener)
            runCatching { DecisionRuntime.close() }
            for (name in listOf("sink", "journal", "port", "dispatcher", "store", "recordSink", "lastRecovery", "retention")) {
                setStatic(DecisionRuntime::class.java, name, null)
            }
            setStatic(DecisionRuntime::class.java, "engine", PassthroughEngine())
            setStatic(CaptureJournal::class.java, "sink", null)
            setStatic(CaptureJournal::class.java, "diagnostics", null)
            CommandRuntime.reset()
            AiRuntimeHost.reset()
        }

        private fun setStatic(type: Class<*>, name: String, value: Any?) =
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }
}
