package com.allelor.capture.android

import android.Manifest
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import android.os.PowerManager
import android.os.UserHandle
import android.provider.Settings
import android.service.notification.Condition
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.speech.tts.TextToSpeech
import com.allelor.capture.AccessState
import com.allelor.capture.CaptureGateway
import com.allelor.capture.CaptureJobsTest
import com.allelor.capture.ConnectionState
import com.allelor.capture.EventKind
import com.allelor.capture.NotifyEvent
import com.allelor.capture.RawNotification
import com.allelor.capture.command.CommandRuntime
import com.allelor.engine.json.RuleJson
import com.allelor.engine.record.RestoreState
import com.allelor.engine.store.SettingsKeys
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNotificationListenerService
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

/** The listener service's jobs, each from a notification posted to the service with a stored rule. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ServiceJobsTest.SnoozingListener::class])
class ServiceJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    private lateinit var service: NotificationCaptureService

    @Before fun setUp() {
        CaptureJobsTest.resetCapture()
        OriginalNotificationCache.clear()
        SnoozingListener.snoozed.clear()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun tearDown() {
        AndroidActionPort.installPriorityPage(null)
        CaptureJobsTest.resetCapture()
    }

    @Test fun dismissCancelsTheOriginal() {
        connect()
        rule("""{"type":0}""")
        val key = post(1)
        assertFalse(key in active())
        assertEquals(listOf("APPLIED/null"), outcomes(key))
    }

    @Test fun aReplayStartKeepsTheBoundListenerForLaterActions() {
        connect()
        rule("""{"type":0}""")
        DecisionRuntime.beginReplay(app)
        assertFalse(post(1) in active())
    }

    @Test fun laterHidesMarksSnoozedAndRepostsOnTheLaterChannel() {
        connect()
        rule("""{"type":-1,"actionDelayTime":5000}""")
        val key = post(1)
        assertFalse(key in active())
        assertEquals(RestoreState.SNOOZED, record(key).restoreState)
        assertTrue(posted().isEmpty())
        idle(Duration.ofSeconds(6))
        val copy = posted().single()
        assertEquals(AndroidActionPort.CHANNEL_LATER, copy.channelId)
        assertEquals("Hi", copy.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun muteTurnsAZenRuleOnThenOffAndSaysWhenPolicyAccessIsMissing() {
        connect()
        rule("""{"type":1}""")
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        val key = post(1)
        val zenRule = nm.automaticZenRules.keys.single()
        assertEquals(Condition.STATE_TRUE, nm.getAutomaticZenRuleState(zenRule))
        assertEquals(120L, SnoozingListener.snoozed[key])
        idle(Duration.ofMillis(300))
        assertEquals(Condition.STATE_FALSE, nm.getAutomaticZenRuleState(zenRule))

        shadowOf(nm).setNotificationPolicyAccessGranted(false)
        assertEquals(listOf("DEGRADED/no_dnd_permission"), outcomes(post(2)))
    }

    @Test fun hideContentPostsTheTemplatedCopyAndCancelsTheOriginal() {
        connect()
        rule("""{"type":2,"hideTemplate":{"title":"From {package}","message":"hidden"}}""")
        val key = post(1)
        assertFalse(key in active())
        val copy = posted().single()
        assertEquals("From $PKG", copy.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("hidden", copy.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("APPLIED/null"), outcomes(key))
    }

    @Test fun changeSoundPlaysTheRulesSound() {
        connect()
        val sound = Uri.parse("content://media/internal/audio/media/7")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), ShadowMediaPlayer.MediaInfo())
        app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        val players = ArrayList<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        rule("""{"type":3,"soundUri":"$sound"}""")
        post(1)
        assertTrue(players.single().isPlaying)
    }

    @Test @Config(shadows = [FullScreenAllowed::class])
    fun notifyPostsAnAlertWithThePriorityPageAsFullScreenIntent() {
        connect()
        val page = PendingIntent.getActivity(app, 3, Intent("priority"), PendingIntent.FLAG_IMMUTABLE)
        AndroidActionPort.installPriorityPage { key, title, _, _, _ -> page.takeIf { key.endsWith("|1|null|$UID") && title == "Chat: Hi" } }
        rule("""{"type":4,"notifyAction":{"notifyScreenOn":true},"hideTemplate":{"title":"Chat: {title}","message":"{text}"}}""")
        post(1)
        val alert = posted().single()
        assertEquals("notifyfilter_alerts", alert.channelId)
        assertEquals("Chat: Hi", alert.extras.getString(Notification.EXTRA_TITLE))
        assertSame(page, alert.fullScreenIntent)
    }

    @Test fun ttsSpeaksTitleAndTextOnceSwitchedOnAndTheEngineIsReady() {
        connect()
        rule("""{"type":5}""")
        assertEquals(listOf("SKIPPED/tts_disabled"), outcomes(post(1)))
        setting(SettingsKeys.TTS_ENABLED, "true")
        assertEquals(listOf("SKIPPED/tts_unavailable"), outcomes(post(2)))
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        post(3)
        assertEquals("Hi see you", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        assertEquals(TtsSpeech.STREAM_NOTIFICATION, ShadowTextToSpeech.getLastParams()!!.getInt(TextToSpeech.Engine.KEY_PARAM_STREAM))
    }

    @Test fun webhookSendsTheRenderedRequest() = withServer { port, requests ->
        connect()
        val hook = """{"url":"http://127.0.0.1:$port/hook?t={title}","method":0,"headers":"X-App: {packageName}","body":"{\"text\":\"{text}\"}","distinct":true}"""
        rule("""{"type":-1001,"webhook":$hook}""")
        post(1)
        assertEquals("POST /hook?t=Hi $PKG application/json; charset=utf-8 {\"text\":\"see you\"}", requests.poll(10, TimeUnit.SECONDS))
    }

    @Test fun triggerButtonPressesTheMatchingActionAndOpenSendsTheContentIntent() {
        connect()
        rule("""{"type":257,"triggerButtonAction":{"actionNames":["Reply"]}}""")
        post(1)
        assertEquals(listOf("reply"), shadowOf(app).broadcastIntents.map { it.action })
        rule("""{"type":258}""")
        post(2)
        assertEquals("open", shadowOf(app).nextStartedActivity.action)
    }

    @Test fun screenLockAndChargingReachTheScreenAndChargeConditions() {
        connect()
        rule("""{"type":0}""", """"screenCondition":{"state":"SCREEN_STATE_OFF"},"chargeCondition":{"type":"CHARGE_STATE_ON","typeMask":31},""")
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(true)
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        fun plugged(mask: Int) = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, mask))
        keyguard.setKeyguardLocked(true)
        plugged(BatteryManager.BATTERY_PLUGGED_AC)
        val lockedCharging = post(1)
        keyguard.setKeyguardLocked(false)
        val unlocked = post(2)
        keyguard.setKeyguardLocked(true)
        plugged(0)
        val unplugged = post(3)
        assertEquals(listOf(unlocked, unplugged), active())
        assertEquals(listOf(1), record(lockedCharging).filterRuleIds)
    }

    @Test fun commandBusSnoozeUnsnoozeAndDismissReachTheBoundListener() {
        connect()
        val bus = CommandRuntime.bus(app)
        val key = post(1)
        val other = post(2)
        assertTrue(bus.snoozeNotification(key, 10).ok)
        assertEquals(600_000L, SnoozingListener.snoozed[key])
        val unsnoozed = bus.unsnoozeNotification(key)
        assertTrue(unsnoozed.ok && unsnoozed.reposted)
        assertFalse(key in active())
        assertEquals("Hi", posted().single().extras.getString(Notification.EXTRA_TITLE))
        assertTrue(bus.dismissNotification(other).ok)
        assertFalse(other in active())
    }

    @Test fun withoutABoundListenerActionsAndCommandsSaySoUntilTheServiceConnects() {
        DecisionRuntime.ensureInstalled(app) // as the app does before the system binds the listener
        rule("""{"type":0}""")
        val raw = RawNotification(key = "0|$PKG|9|null|$UID", packageName = PKG, title = "Hi", postTimeMs = System.currentTimeMillis())
        CaptureGateway.acceptPosted(raw)
        assertEquals(listOf("SKIPPED/not_clearable"), outcomes(raw.key))
        val bus = CommandRuntime.bus(app)
        assertEquals("NOT_CONNECTED", bus.snoozeNotification(raw.key, 5).error)
        assertEquals("NOT_CONNECTED", bus.dismissNotification(raw.key).error)
        assertEquals(AccessState.DENIED, NotificationAccessHelper.accessState(app))
        Settings.Secure.putString(app.contentResolver, NotificationAccessHelper.ENABLED_LISTENERS_KEY, NotificationAccessHelper.componentString(app))
        assertEquals(AccessState.GRANTED, NotificationAccessHelper.accessState(app))
        connect()
        assertTrue(bus.snoozeNotification(raw.key, 5).ok)
        assertEquals(300_000L, SnoozingListener.snoozed[raw.key])
        service.onListenerDisconnected()
        assertEquals(1, ShadowNotificationListenerService.getRebindRequestCount())
        assertEquals(ConnectionState.REBINDING, CaptureGateway.status().connection)
    }

    @Test fun withoutPostPermissionNoLaterCopyAndWithoutFullScreenAccessAPlainAlert() {
        connect()
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule("""{"type":-1,"actionDelayTime":5000}""")
        post(1)
        idle(Duration.ofSeconds(6))
        assertTrue(posted().isEmpty())
        assertEquals("DONE", DecisionRuntime.queueSnapshot().single().state)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AndroidActionPort.installPriorityPage { _, _, _, _, _ -> PendingIntent.getActivity(app, 3, Intent("priority"), PendingIntent.FLAG_IMMUTABLE) }
        rule("""{"type":4,"notifyAction":{"notifyScreenOn":true}}""")
        assertEquals(listOf("DEGRADED/no_priority_channel"), outcomes(post(2)))
        assertNull(posted().single().fullScreenIntent)
    }

    @Test fun pausedFilteringRecordsButActsOnNothingUntilResumed() {
        connect()
        rule("""{"type":0}""")
        setting(SettingsKeys.FILTER_ENABLED, "false")
        val kept = post(1)
        assertTrue(kept in active())
        assertEquals(listOf(1), record(kept).filterRuleIds)
        assertTrue(record(kept).executed.isEmpty())
        setting(SettingsKeys.FILTER_ENABLED, "true")
        assertFalse(post(2) in active())
    }

    @Test fun throttleSkipsARepeatOfTheSameKey() {
        connect()
        rule("""{"type":0}""")
        post(2)
        val repeat = post(2, text = "see you soon")
        assertTrue(repeat in active())
        assertEquals(listOf("key5s"), record(repeat).throttled)
    }

    @Test fun webhookRefusesANonHttpUrlAndSkipsADistinctRepeat() = withServer { port, requests ->
        val sender = WebhookSender(app)
        val event = NotifyEvent(seq = 1, kind = EventKind.POSTED, receivedAtMs = 0, postTimeMs = 0, key = "k", packageName = PKG, title = "Hi")
        val results = LinkedBlockingQueue<String>()
        fun send(url: String) = sender.send(event, url, null, 1, null, true) { outcome, error -> results += "$outcome/$error" }
        send("ftp://127.0.0.1:$port/x")
        assertEquals("SKIPPED/webhook_url_invalid", results.poll(10, TimeUnit.SECONDS))
        send("http://127.0.0.1:$port/x?t={title}")
        assertEquals("APPLIED/null", results.poll(10, TimeUnit.SECONDS))
        send("http://127.0.0.1:$port/x?t={title}")
        assertEquals("APPLIED/null", results.poll(10, TimeUnit.SECONDS))
        assertEquals("GET /x?t=Hi null null ", requests.poll(1, TimeUnit.SECONDS))
        assertNull(requests.poll(1, TimeUnit.SECONDS))
    }

    private fun connect() {
        service = Robolectric.buildService(NotificationCaptureService::class.java).create().get()
        service.onListenerConnected()
    }

    /** Stores [action] as rule 1 in the app's SQLite store and reloads the engine through the command bus. */
    private fun rule(action: String, conditions: String = "") {
        val json = """{"id":1,"description":"job",$conditions"appCondition":{"matchMode":"MATCH_MODE_CONTAINS","appUIDs":[{"packageName":"$PKG"}]},"action":$action}"""
        DecisionRuntime.ensureStore(app).rules.upsert(RuleJson.decode(JSONObject(json)))
        assertTrue(CommandRuntime.bus(app).clearRuleCache().ok)
    }

    /** Posts notification [id] (title "Hi", text "see you", posted now) to the service; returns its key. */
    private fun post(id: Int, text: String = "see you"): String {
        val reply = PendingIntent.getBroadcast(app, 1, Intent("reply"), PendingIntent.FLAG_IMMUTABLE)
        val archive = PendingIntent.getBroadcast(app, 2, Intent("archive"), PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Hi").setContentText(text)
            .setContentIntent(PendingIntent.getActivity(app, 0, Intent("open"), PendingIntent.FLAG_IMMUTABLE))
            .addAction(Notification.Action.Builder(null, "Archive", archive).build())
            .addAction(Notification.Action.Builder(null, "Quick Reply", reply).build())
            .build()
        val sbn = StatusBarNotification(PKG, PKG, id, null, UID, 0, n, UserHandle.getUserHandleForUid(UID), null, System.currentTimeMillis())
        shadowOf(service).addActiveNotification(sbn)
        service.onNotificationPosted(sbn, service.currentRanking)
        return sbn.key
    }

    /** Stores a setting as the settings tab does, in the app's store. */
    private fun setting(key: String, value: String) = DecisionRuntime.ensureStore(app).settings.put(key, value)

    private fun posted() = shadowOf(nm).allNotifications

    private fun active() = service.activeNotifications.map { it.key }

    private fun record(key: String) = DecisionRuntime.engineStore()!!.history.latest(key)!!

    private fun outcomes(key: String) = record(key).executed.map { "${it.outcome}/${it.degradeReason}" }

    private fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /** Runs [block] against a local HTTP server whose requests arrive as "METHOD uri X-App content-type body". */
    private fun withServer(block: (Int, LinkedBlockingQueue<String>) -> Unit) {
        val requests = LinkedBlockingQueue<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            requests += "${ex.requestMethod} ${ex.requestURI} ${ex.requestHeaders.getFirst("X-App")} ${ex.requestHeaders.getFirst("Content-Type")} $body"
            ex.sendResponseHeaders(204, -1)
            ex.close()
        }
        server.start()
        try { block(server.address.port, requests) } finally { server.stop(0) }
    }

    /** Robolectric's listener shadow, plus the snoozes the service asks for. */
    @Implements(NotificationListenerService::class)
    class SnoozingListener : ShadowNotificationListenerService() {
        @Implementation fun snoozeNotification(key: String, durationMs: Long) { snoozed[key] = durationMs }

        companion object { val snoozed = HashMap<String, Long>() }
    }

    /** A device where the app may use full-screen intents (Robolectric's manager answers false). */
    @Implements(NotificationManager::class)
    class FullScreenAllowed : ShadowNotificationManager() {
        @Implementation fun canUseFullScreenIntent() = true
    }

    companion object {
        const val PKG = "com.example.chat"
        const val UID = 10_001
    }
}
