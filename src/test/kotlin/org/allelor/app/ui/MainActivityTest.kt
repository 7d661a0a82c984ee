package org.allelor.app.ui

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.allelor.capture.CaptureGateway
import com.allelor.capture.CaptureJobsTest
import com.allelor.capture.RawNotification
import com.allelor.capture.android.DecisionRuntime
import com.allelor.stubs.UpdateServer
import com.allelor.updater.UpdateEndpoints
import com.allelor.updater.UpdateSettingsKeys
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.allelor.app.R
import org.allelor.app.contract.Decision
import org.allelor.app.data.RepositoryProvider
import org.allelor.app.data.TimelineRow
import org.allelor.app.host.HostSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The main screen's jobs, from NotifyZenApp's start in the host and notifications captured through the gateway. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repo get() = RepositoryProvider.current
    private lateinit var a: MainActivity

    /** Drops the capture singletons and FileProvider's roots, which it caches from this test's files folder. */
    @After fun tearDown() {
        CaptureJobsTest.resetCapture()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Test fun timelineShowsCardsNewestFirstOpensThemAndTheBannerLeadsToAccessSettings() {
        launch()
        capture("k1", "com.example.chat", "Hello", minutesAgo = 30)
        capture("k2", "com.example.mail", "Mail", minutesAgo = 5)
        settle { a.timelineRows.size == 2 }
        assertEquals(listOf("Mail", "Hello"), cardTitles())

        holder(a.binding.timelineList, 0).itemView.performClick()
        val detail = shadowOf(a).nextStartedActivity
        assertEquals(HitDetailActivity::class.java.name, detail.component!!.className)

        assertEquals(View.VISIBLE, a.binding.mainOfflineBanner.visibility)
        a.binding.mainOfflineAction.performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(a).nextStartedActivity.action)

        // Long-press: the AI verdict sheet; the chosen verdict is stored and the card shows it.
        holder(a.binding.timelineList, 0).itemView.performLongClick()
        settle { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.ai_feedback_normal)?.isShown == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ai_feedback_normal).performClick()
        settle { ShadowToast.getTextOfLatestToast() == a.getString(R.string.nf_ai_feedback_saved, AiFeedbackChoice.NORMAL.text, 1) }
        settle { a.getString(R.string.nf_ai_card_feedback_normal) ==
            holder(a.binding.timelineList, 0).itemView.findViewById<TextView>(R.id.timeline_card_feedback).text.toString() }
    }

    @Test fun restoreRepostsABlockedCardAndTheSnoozedPinRestoresItsRecord() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch()
        capture("b1", "com.taobao.taobao", "秒杀", minutesAgo = 2)
        capture("s1", "com.example.chat", "Later", minutesAgo = 1)
        settle { a.timelineRows.size == 2 }
        DecisionRuntime.engineStore()!!.markSnoozed("s1", System.currentTimeMillis())
        settle { a.binding.timelinePinSnoozed.visibility == View.VISIBLE }
        assertEquals(a.getString(R.string.nf_snoozed_pin, 1), a.binding.timelinePinSnoozed.text.toString())

        holder(a.binding.timelineList, cardTitles().indexOf("秒杀")).itemView.findViewById<View>(R.id.timeline_card_restore).performClick()
        settle { snackbar() == a.getString(R.string.nf_restored_copy_done) }
        assertEquals("秒杀", shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
            .extras.getString(Notification.EXTRA_TITLE))

        a.binding.timelinePinSnoozed.performClick()
        settle { dialog(a.getString(R.string.nf_snoozed_title)) != null }
        dialog(a.getString(R.string.nf_snoozed_title))!!.window!!.decorView.withText(a.getString(R.string.nf_snoozed_restore))!!.performClick()
        settle { snackbar() == a.getString(R.string.nf_snoozed_restored) && a.binding.timelinePinSnoozed.visibility == View.GONE }
    }

    @Test fun rulesTabFiltersTogglesARuleForTheLiveEngineAndOpensTheEditor() {
        launch()
        a.binding.mainTabRules.performClick()
        settle { a.rules.isNotEmpty() && a.rulesPage.rulesList.adapter!!.itemCount == a.rules.size }
        val mute = a.rules.first { it.intId == 2 }

        a.rulesPage.rulesFilterDisabled.performClick()
        assertEquals(0, a.rulesPage.rulesList.adapter!!.itemCount)
        a.rulesPage.rulesFilterAll.performClick()
        holder(a.rulesPage.rulesList, a.rules.indexOf(mute)).itemView.findViewById<View>(R.id.rules_card_switch).performClick()
        settle { a.rules.first { it.id == mute.id }.enabled.not() }
        a.rulesPage.rulesFilterDisabled.performClick()
        assertEquals(1, a.rulesPage.rulesList.adapter!!.itemCount)
        // The engine no longer mutes group chats.
        capture("m1", "com.tencent.mm", "群聊", minutesAgo = 1)
        settle { a.hits.singleOrNull()?.decision == Decision.PASS }

        shadowOf(a).clearNextStartedActivities()
        holder(a.rulesPage.rulesList, 0).itemView.performClick()
        val edit = shadowOf(a).nextStartedActivityForResult
        assertEquals(mute.id, edit.intent.getStringExtra(RuleEditActivity.EXTRA_RULE_ID))
        shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK, Intent().putExtra(MainActivity.EXTRA_SAVED_RULE_ID, mute.id))
        assertEquals(a.getString(R.string.nf_settings_saved), snackbar())
    }

    @Test fun fabStartsANewRulePastesARuleAndRefusesABadPaste() {
        launch()
        settle { a.rules.isNotEmpty() }
        val before = a.rules.size
        a.binding.mainFab.performClick()
        assertEquals(View.VISIBLE, a.binding.mainFabGroup.visibility)
        a.binding.mainFabNewRule.performClick()
        val edit = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(RuleEditActivity::class.java.name, edit.component!!.className)
        assertEquals(null, edit.getStringExtra(RuleEditActivity.EXTRA_RULE_ID))

        clip("not a rule")
        a.binding.mainFab.performClick(); a.binding.mainFabPaste.performClick()
        assertEquals(a.getString(R.string.nf_paste_empty), snackbar())

        clip("""{"id":90,"description":"pasted","appCondition":{"matchMode":"MATCH_MODE_CONTAINS","appUIDs":[{"packageName":"com.example.chat"}]},"action":{"type":1}}""")
        a.binding.mainFab.performClick(); a.binding.mainFabPaste.performClick()
        dialog(a.getString(R.string.nf_paste_title))!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { a.rules.size == before + 1 && a.rules.any { it.name == "pasted" } }

        a.binding.mainFab.performClick(); a.binding.mainFabExclude.performClick()
        assertEquals(ExcludeAppsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun settingsStoreSwitchesAndRetentionAndExportThenImportRoundTrips() {
        launch()
        a.binding.mainTabSettings.performClick()
        settle { a.rules.isNotEmpty() }
        view<View>(R.id.settings_filter_enabled_switch).performClick()
        assertEquals(View.VISIBLE, view<View>(R.id.settings_banner_paused).visibility)
        val priority = view<CompoundButton>(R.id.settings_priority_notify_switch)
        val tts = view<CompoundButton>(R.id.settings_tts_switch)
        priority.performClick()
        tts.performClick()
        assertEquals(priority.isChecked, HostSettings.priorityNotifyEnabled)
        settle {
            setting("filter_enabled") == "false" && setting("priority_notify_enabled") == "${priority.isChecked}" &&
                setting("tts_enabled") == "${tts.isChecked}"
        }

        view<View>(R.id.settings_row_retention).performClick()
        dialog(a.getString(R.string.nf_settings_retention))!!.listView.performItemClick(null, 1, 1)
        assertEquals("30 天", view<TextView>(R.id.settings_retention_value).text.toString())
        settle { setting("history_retention_days") == "30" }

        // The document the picker hands back: what export writes is what import reads.
        val doc = Uri.parse("content://documents/rules.json")
        var saved = ByteArray(0)
        shadowOf(a.contentResolver).registerOutputStreamSupplier(doc) {
            object : ByteArrayOutputStream() { override fun close() { saved = toByteArray() } }
        }
        shadowOf(a.contentResolver).registerInputStreamSupplier(doc) { saved.inputStream() }
        chooseImportExport(0, doc)
        settle { snackbar() == a.getString(R.string.nf_io_export_done, a.rules.size) }
        val exported = a.rules.size
        chooseImportExport(1, doc)
        dialog(a.getString(R.string.nf_io_conflict))!!.listView.performItemClick(null, 0, 0)
        settle { snackbar() == a.getString(R.string.nf_io_import_done, 0, 0, exported) }

        saved = "{ broken".toByteArray()
        chooseImportExport(1, doc)
        dialog(a.getString(R.string.nf_io_conflict))!!.listView.performItemClick(null, 2, 2)
        settle { snackbar().startsWith(a.getString(R.string.nf_io_import_failed)) }
    }

    @Test fun checkForUpdateFindsTheLocalServersVersionDownloadsItAndStartsTheInstaller() {
        val apk = File(app.cacheDir, "new.apk").apply { writeBytes(ByteArray(50_000) { (it % 251).toByte() }) }
        UpdateServer(apk, 11, "9.9", null, "", 0).use { server ->
            runBlocking { RepositoryProvider.current.settings.put(UpdateSettingsKeys.UPDATE_MANIFEST_URL, server.manifestUrl()) }
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            // As AboutActivity asks for it: the sheet opens on settings and the check starts.
            launch(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_UPDATE, true))
            settle { dialog("v9.9") != null }
            assertEquals(1, a.binding.mainPager.currentItem)
            dialog("v9.9")!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            settle { snackbar() == a.getString(R.string.nf_update_verified) }
            val installer = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, installer.action)
            assertEquals(UpdateEndpoints.APK_MIME, installer.type)
        }
    }

    @Test fun tabsOpenTheSheetAndBackClosesPanelFabGroupThenSheet() {
        launch()
        a.binding.mainTabRules.performClick()
        settle { a.binding.root.isExpanded }
        assertEquals(0, a.binding.mainPager.currentItem)
        a.binding.mainTabSettings.performClick()
        assertEquals(1, a.binding.mainPager.currentItem)
        a.onBackPressed()
        settle { !a.binding.root.isExpanded }

        a.binding.timelineSearchBtn.performClick()
        a.binding.mainFab.performClick()
        a.onBackPressed()
        assertEquals(View.GONE, a.binding.mainFilterPanel.visibility)
        assertEquals(View.VISIBLE, a.binding.mainFabGroup.visibility)
        a.onBackPressed()
        assertEquals(View.GONE, a.binding.mainFabGroup.visibility)
    }

    @Test fun timelineLoadsThirtyRowsThenThirtyMoreAtTheEnd() {
        launch()
        for (i in 1..35) capture("p$i", "com.example.app$i", "N$i", minutesAgo = i.toLong())
        settle { a.timelineRows.size == 30 }
        assertTrue(a.timelineHasMore)
        assertEquals("N1", cardTitles().first())
        holder(a.binding.timelineList, 0)
        a.binding.timelineList.scrollBy(0, 1_000_000)
        settle { a.timelineRows.size == 35 }
        assertFalse(a.timelineHasMore)
    }

    @Test fun oneAppsNotificationsInTenMinutesGroupAndExpandAndCollapse() {
        launch()
        val bucket = (System.currentTimeMillis() - 40 * 60_000L) / 600_000L * 600_000L
        for (i in 1..3) capture("g$i", "com.example.chat", "G$i", postTimeMs = bucket + i * 60_000L)
        capture("c1", "com.example.mail", "Mail", minutesAgo = 1)
        settle { a.timelineRows.size == 2 }
        val group = (a.timelineRows[1] as TimelineRow.Group).group
        assertEquals(3, group.count)
        holder(a.binding.timelineList, 1).itemView.findViewById<View>(R.id.timeline_group_header).performClick()
        settle { a.binding.timelineList.adapter!!.itemCount == 5 }
        assertEquals(listOf("G3", "G2", "G1"), a.groupChildren[group.groupKey]!!.map { it.title })
        holder(a.binding.timelineList, 1).itemView.findViewById<View>(R.id.timeline_group_header).performClick()
        settle { a.binding.timelineList.adapter!!.itemCount == 2 }
    }

    @Test fun scopeChipsAppAndRulePanelAndShowOngoingNarrowTheTimeline() {
        launch()
        capture("b1", "com.taobao.taobao", "秒杀", minutesAgo = 4)
        capture("m1", "com.tencent.mm", "群聊", minutesAgo = 3)
        capture("d1", "com.example.mail", "Mail", minutesAgo = 2)
        capture("o1", "com.example.music", "Playing", minutesAgo = 1, ongoing = true)
        settle { a.timelineRows.size == 3 }
        assertEquals(listOf("Mail", "群聊", "秒杀"), cardTitles())

        a.binding.timelineScopeFiltered.performClick()
        settle { cardTitles() == listOf("群聊", "秒杀") }
        a.binding.timelineScopeUnfiltered.performClick()
        settle { cardTitles() == listOf("Mail") }
        a.binding.timelineScopeAll.performClick()

        a.binding.timelineSearchBtn.performClick()
        holder(a.binding.mainFilterAppList, a.hits.map { it.packageName }.distinct().indexOf("com.tencent.mm")).itemView.performClick()
        a.binding.mainFilterDone.performClick()
        settle { cardTitles() == listOf("群聊") }
        assertEquals(View.VISIBLE, a.binding.timelineChipApps.visibility)
        a.binding.timelineClearFilter.performClick()
        settle { a.timelineRows.size == 3 }

        a.binding.timelineSearchBtn.performClick()
        a.binding.mainFilterTabRules.performClick()
        val mute = a.rules.indexOfFirst { it.intId == 2 }
        holder(a.binding.mainFilterRuleList, mute).itemView.performClick()
        a.binding.mainFilterDone.performClick()
        settle { cardTitles() == listOf("群聊") }
        a.binding.timelineClearFilter.performClick()

        a.binding.mainTabSettings.performClick()
        view<View>(R.id.settings_show_ongoing_switch).performClick()
        settle { a.timelineRows.size == 4 }
        assertEquals("Playing", cardTitles().first())
    }

    /** Starts the screen and waits for the capture state: the host grants no access, so the notice comes once. */
    private fun launch(intent: Intent? = null) {
        a = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle { dialog(a.getString(R.string.nf_permission_title)) != null }
        assertEquals(a.getString(R.string.nf_banner_not_granted), a.binding.mainOfflineText.text.toString())
        dialog(a.getString(R.string.nf_permission_title))!!.dismiss()
    }

    private fun capture(
        key: String, pkg: String, title: String, minutesAgo: Long = 0, ongoing: Boolean = false,
        postTimeMs: Long = System.currentTimeMillis() - minutesAgo * 60_000L,
    ) = CaptureGateway.acceptPosted(
        RawNotification(key = key, packageName = pkg, title = title, text = title, postTimeMs = postTimeMs, ongoing = ongoing),
    )

    private fun cardTitles() = a.timelineRows.map { (it as TimelineRow.Card).record.title }

    /** Lays the list out at phone size, so its rows exist even where the host gave it no room. */
    private fun holder(list: RecyclerView, position: Int): RecyclerView.ViewHolder {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!
    }

    private fun <T : View> view(id: Int): T = a.findViewById(id)

    private fun View.withText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    private fun dialog(title: String) = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull {
        it.isShowing && it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.contains(title) == true
    }

    private fun snackbar() = a.binding.mainSnackbarText.text.toString()

    private fun setting(key: String) = runBlocking { repo.settings.get(key) }

    private fun clip(text: String) =
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("rule", text))

    private fun chooseImportExport(item: Int, uri: Uri) {
        view<View>(R.id.settings_row_import_export).performClick()
        dialog(a.getString(R.string.nf_sheet_import_export))!!.listView.performItemClick(null, item, item.toLong())
        val request = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun settle(cond: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            if (cond()) return
            Thread.sleep(25)
        }
        fail("condition not reached")
    }
}
