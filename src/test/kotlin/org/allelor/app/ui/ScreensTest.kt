package org.allelor.app.ui

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.allelor.capture.CaptureGateway
import com.allelor.capture.CaptureJobsTest
import com.allelor.capture.ConversationGate
import com.allelor.capture.android.AndroidConversationGateSettings
import com.allelor.capture.android.DecisionRuntime
import com.allelor.capture.android.NotificationCaptureService
import com.allelor.engine.ai.AiThresholdTier
import com.google.android.material.slider.Slider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.allelor.app.R
import org.allelor.app.contract.Decision
import org.allelor.app.contract.HitFilter
import org.allelor.app.contract.HitRecord
import org.allelor.app.data.RepositoryProvider
import org.allelor.app.host.HostRules
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNotificationManager

/** The screens that the app opens besides MainActivity and RuleEditActivity, each started as the app starts it. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repo get() = RepositoryProvider.current
    private val nm get() = app.getSystemService(NotificationManager::class.java)

    @After fun tearDown() {
        CaptureJobsTest.resetCapture()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test fun hitDetailShowsTheHitAndRestoresCopiesMakesRuleAndTakesFeedback() {
        val sbn = post("com.taobao.taobao", "限时秒杀", "全场五折")
        val hit = waitForHit(sbn.key)
        val detail = launch<HitDetailActivity>(HitDetailActivity.intent(app, hit.eventId))
        waitFor { detail.findViewById<View>(R.id.detail_card).isVisible }
        assertEquals("限时秒杀", text(detail, R.id.detail_title))
        assertEquals(Texts.decision(Decision.BLOCK), text(detail, R.id.detail_decision))
        assertTrue(text(detail, R.id.detail_reason).isNotBlank())
        assertTrue(detail.findViewById<View>(R.id.detail_ai).isVisible)
        assertEquals(AiUi.reasonText(hit.mlReason), text(detail, R.id.detail_ai_reason).substringBefore("（"))

        // Restore asks for POST_NOTIFICATIONS first, then posts a copy.
        click(detail, R.id.detail_action_restore)
        val ask = shadowOf(detail).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), ask.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        detail.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor { nm.activeNotifications.any { it.notification.extras.getString(Notification.EXTRA_TITLE) == "限时秒杀" } }

        pickItem(detail, R.id.detail_action_more, 0)
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.contains("限时秒杀") && clip.contains("全场五折"))
        pickItem(detail, R.id.detail_action_more, 1)
        val chooser = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)

        click(detail, R.id.detail_action_rule)
        val rule = shadowOf(detail).nextStartedActivity
        assertEquals(RuleEditActivity::class.java.name, rule.component!!.className)
        assertEquals("com.taobao.taobao", rule.getStringExtra(RuleEditActivity.EXTRA_PREFILL_PACKAGE))

        // Marking the hit as spam stores AI feedback for its record (buttons work once the model is available).
        waitFor { detail.findViewById<View>(R.id.detail_ai_feedback_spam).isEnabled }
        click(detail, R.id.detail_ai_feedback_spam)
        waitFor { runBlocking { AiStatus.feedback(app).get(hit.id) } == 1 }
        waitFor { text(detail, R.id.detail_ai_feedback_state) == app.getString(R.string.nf_ai_feedback_state_spam) }

        // A hit that no rule took gets the model's score.
        val scored = waitForHit(post("com.example.shop", "Sale", "50% off today").key)
        assertTrue(scored.mlScore >= 0f)
        val scoredDetail = launch<HitDetailActivity>(HitDetailActivity.intent(app, scored.eventId))
        waitFor { scoredDetail.findViewById<View>(R.id.detail_ai).isVisible }
        assertTrue(text(scoredDetail, R.id.detail_ai_score).startsWith(AiUi.scoreText(scored.mlScore, AiStatus.threshold(app))))

        val missing = launch<HitDetailActivity>(HitDetailActivity.intent(app, "no-such-event"))
        waitFor { missing.findViewById<View>(R.id.detail_missing).isVisible }
        assertFalse(missing.findViewById<View>(R.id.detail_card).isVisible)
    }

    @Test fun excludedAppIsStoredAndNoLongerCaptured() {
        launcherApp("com.example.chat", "Chat")
        launcherApp("com.example.news", "News")
        val screen = launch<ExcludeAppsActivity>(Intent(app, ExcludeAppsActivity::class.java))
        rowOf(screen, "Chat").performClick()
        waitFor { runBlocking { repo.excludedApps.list() } == listOf("com.example.chat") }
        waitFor { CaptureGateway.excludedApps().any { it.packageName == "com.example.chat" } }
        val chat = post("com.example.chat", "Hi", "see you")
        assertNull(DecisionRuntime.engineStore()!!.history.latest(chat.key))

        // "+" offers the apps not yet excluded.
        click(screen, R.id.exclude_add_btn)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val offered = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        assertFalse("Chat" in offered)
        dialog.listView.performItemClick(null, offered.indexOf("News"), 0)
        waitFor { runBlocking { repo.excludedApps.list() }.toSet() == setOf("com.example.chat", "com.example.news") }
    }

    @Test fun aiSettingsChangeTheControllerAndShowTheModelState() {
        val hit = waitForHit(post("com.example.shop", "Sale", "50% off today").key)
        AiStatus.feedback(app).set(hit.id, AiFeedbackChoice.SPAM.label)
        val screen = launch<AiSettingsActivity>(Intent(app, AiSettingsActivity::class.java))
        val ai = AiStatus.controller(app)
        waitFor { text(screen, R.id.ai_status) == AiUi.statusText(app, AiStatus.snapshot(app)) && AiStatus.snapshot(app).state != AiState.LOADING }
        assertEquals(app.getString(R.string.nf_ai_state_ready), text(screen, R.id.ai_status))

        click(screen, R.id.ai_strength_strict)
        assertEquals(AiThresholdTier.STRICT, ai.settings().tier)
        assertEquals(AiThresholdTier.STRICT.permille, ai.settings().threshold)

        drag(screen.findViewById(R.id.ai_threshold), 0.3f)
        val dragged = ai.settings().threshold
        assertTrue(dragged in 250..350)
        assertEquals(AiUi.thresholdLabel(dragged), text(screen, R.id.ai_threshold_value))

        click(screen, R.id.ai_exclude_chat)
        click(screen, R.id.ai_exclude_media)
        assertFalse(ai.settings().excludeChat)
        assertFalse(ai.settings().excludeMedia)

        assertEquals(app.getString(R.string.nf_ai_feedback_count, 1), text(screen, R.id.ai_feedback_count))
        click(screen, R.id.ai_clear_feedback)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { text(screen, R.id.ai_feedback_count) == app.getString(R.string.nf_ai_feedback_count, 0) }

        click(screen, R.id.ai_switch)
        assertFalse(ai.settings().enabled)
        assertEquals(app.getString(R.string.nf_ai_state_disabled), text(screen, R.id.ai_status))
    }

    @Test fun themeIsStoredAndAppliedOnTheNextScreen() {
        val theme = launch<ThemeActivity>(Intent(app, ThemeActivity::class.java))
        click(theme, R.id.theme_option_dark)
        assertEquals("dark", runBlocking { repo.settings.get(ThemeMode.SETTINGS_KEY) })
        val next = launch<PrivacyActivity>(Intent(app, PrivacyActivity::class.java))
        assertEquals(Configuration.UI_MODE_NIGHT_YES, next.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        theme.finish()
        click(launch<ThemeActivity>(Intent(app, ThemeActivity::class.java)), R.id.theme_option_light)
        assertEquals("light", runBlocking { repo.settings.get(ThemeMode.SETTINGS_KEY) })
    }

    @Test fun aboutShowsVersionLicenceAndPrivacyAndHandsTheUpdateCheckToMain() {
        val about = launch<AboutActivity>(Intent(app, AboutActivity::class.java))
        assertEquals(UpdateUi.versionLabel("1.2.1", 10), text(about, R.id.about_version))
        click(about, R.id.about_license)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        click(about, R.id.about_privacy)
        val privacy = launch<PrivacyActivity>(shadowOf(about).nextStartedActivity)
        assertTrue(text(privacy, R.id.privacy_text).isNotBlank())
        click(about, R.id.about_check_update)
        val main = shadowOf(about).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.getBooleanExtra("open_update", false) && main.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(about.isFinishing)
    }

    @Test fun conversationWhitelistIsReadByTheCaptureGate() {
        val screen = launch<ConversationWhitelistActivity>(Intent(app, ConversationWhitelistActivity::class.java))
        fun gate() = AndroidConversationGateSettings(app).load()
        click(screen, R.id.conversation_whitelist_switch)
        click(screen, R.id.conversation_fallback_switch)
        assertFalse(gate().whitelistEnabled)
        assertFalse(gate().fallbackIm)

        val input = screen.findViewById<EditText>(R.id.conversation_whitelist_input)
        input.setText("com.example.chat, not a package")
        click(screen, R.id.conversation_whitelist_save)
        assertTrue(screen.findViewById<View>(R.id.conversation_whitelist_error).isVisible)
        assertEquals(ConversationGate.BUILT_IN_WHITELIST, gate().whitelist)
        input.setText("com.example.chat")
        click(screen, R.id.conversation_whitelist_save)
        assertEquals(setOf("com.example.chat"), gate().whitelist)
        click(screen, R.id.conversation_whitelist_reset)
        assertEquals(ConversationGate.BUILT_IN_WHITELIST, gate().whitelist)
    }

    @Config(shadows = [FullScreenIntentAllowed::class])
    @Test fun priorityNotifyOpensThroughTheFullScreenIntentAndOpensOrCloses() {
        val content = PendingIntent.getActivity(app, 1, Intent(app, PrivacyActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        post("com.tencent.mm", "项目组", "下午三点开会议", content)
        val alert = nm.activeNotifications.map { it.notification }.single { it.fullScreenIntent != null }
        val page = shadowOf(alert.fullScreenIntent).savedIntent

        val shown = launch<ActivityPriorityNotify>(page)
        assertEquals(alert.extras.getString(Notification.EXTRA_TITLE), text(shown, R.id.priority_title))
        assertEquals(alert.extras.getString(Notification.EXTRA_TEXT), text(shown, R.id.priority_text))
        assertTrue(text(shown, R.id.priority_app_name).isNotBlank())
        assertEquals("30", (shown.findViewById<CountDownTextSwitcher>(R.id.priority_seconds).currentView as TextView).text)
        click(shown, R.id.priority_btn_open)
        assertEquals(PrivacyActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(shown.isFinishing)

        val closed = launch<ActivityPriorityNotify>(page)
        click(closed, R.id.priority_btn_close)
        assertTrue(closed.isFinishing)
    }

    /** A device where the user allowed this app's full-screen intents (Android 14+). */
    @Implements(NotificationManager::class)
    class FullScreenIntentAllowed : ShadowNotificationManager() {
        @Implementation(minSdk = 34) fun canUseFullScreenIntent() = true
    }

    // ---- helpers ----

    private inline fun <reified T : Activity> launch(intent: Intent): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Opens the item list behind [button] and picks item [index]. */
    private fun pickItem(activity: Activity, button: Int, index: Int) {
        click(activity, button)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, 0)
        idle()
    }

    /** Drags [slider]'s thumb from its start to [fraction] of its track and lets go. */
    private fun drag(slider: Slider, fraction: Float) {
        val y = slider.height / 2f
        val left = slider.trackSidePadding.toFloat()
        val x = left + (slider.width - 2 * left) * fraction
        val t = SystemClock.uptimeMillis()
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to left, MotionEvent.ACTION_MOVE to x, MotionEvent.ACTION_UP to x)) {
            slider.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at, y, 0))
        }
        idle()
    }

    private fun rowOf(activity: Activity, label: String): View {
        val list = activity.findViewById<RecyclerView>(R.id.exclude_list)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }.single { row -> texts(row).contains(label) }
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** A launcher app that PackageManager lists under MAIN/LAUNCHER. */
    private fun launcherApp(pkg: String, label: String) {
        val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        val activity = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = info; nonLocalizedLabel = label }
        shadowOf(app.packageManager).addOrUpdateActivity(activity)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            android.content.ComponentName(pkg, "$pkg.Main"),
            android.content.IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
    }

    /** Posts a notification to the app's listener service, as the system does, once the seed rules are live. */
    private fun post(pkg: String, title: String, text: String, content: PendingIntent? = null): StatusBarNotification {
        waitFor { HostRules.current().isNotEmpty() }
        val n = Notification.Builder(app, "c").setContentTitle(title).setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_info).setContentIntent(content).build()
        val sbn = StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, n, Process.myUserHandle(), null, System.currentTimeMillis())
        Robolectric.setupService(NotificationCaptureService::class.java).onNotificationPosted(sbn)
        idle()
        return sbn
    }

    private fun waitForHit(key: String): HitRecord {
        var hit: HitRecord? = null
        waitFor { hit = runBlocking { repo.hits.list(HitFilter(), 50, 0) }.firstOrNull { it.eventId == key }; hit != null }
        return hit!!
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        /** Runs the main looper until [condition] holds, failing after 10 s. */
        fun waitFor(condition: () -> Boolean) {
            val until = System.nanoTime() + 10_000_000_000L
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                if (condition()) return
                check(System.nanoTime() < until) { "timed out" }
                Thread.sleep(20)
            }
        }
    }
}
