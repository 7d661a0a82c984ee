package org.allelor.app.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.allelor.capture.CaptureGateway
import com.allelor.capture.CaptureJobsTest
import com.allelor.capture.RawNotification
import kotlinx.coroutines.runBlocking
import org.allelor.app.R
import org.allelor.app.contract.AdvancedTextNode
import org.allelor.app.contract.Decision
import org.allelor.app.contract.ErrorCodes
import org.allelor.app.contract.HitFilter
import org.allelor.app.contract.HitRecord
import org.allelor.app.contract.MatchRule
import org.allelor.app.contract.NotificationEvent
import org.allelor.app.contract.Rule
import org.allelor.app.contract.TimeWindow
import org.allelor.app.data.RepositoryProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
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

/** The rule editor's jobs, launched in the host as MainActivity and HitDetailActivity launch it. */
@RunWith(RobolectricTestRunner::class)
class RuleEditActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repo get() = RepositoryProvider.current
    private lateinit var a: RuleEditActivity

    @After fun tearDown() = CaptureJobsTest.resetCapture()

    @Test fun newRuleIsSavedReturnedAndDecidedByTheLiveEngine() {
        launch()
        with(a.binding) {
            ruleeditName.setText("Shop sales")
            ruleeditAppPicked.isChecked = true
            ruleeditAppList.setText("com.shop"); ruleeditAppAdd.performClick()
            ruleeditAppList.setText("com.mall"); ruleeditAppAdd.performClick()
            ruleeditTextKeywords.setText("sale\npromo")
            ruleeditTextIgnoreCase.isChecked = true
            ruleeditPriority.value = 700f
            assertEquals("700", ruleeditPriorityValue.text.toString())
            ruleeditSave.performClick()
        }
        val rule = saved("Shop sales")
        assertEquals(listOf("com.shop", "com.mall"), rule.match.packages)
        assertEquals(listOf("sale", "promo"), rule.match.keywords)
        assertEquals(1, rule.match.textType)
        assertTrue(rule.match.textIgnoreCase)
        assertEquals(700, rule.priority)
        assertEquals("BLOCK", rule.action)
        assertEquals(Decision.BLOCK, repo.engine.evaluate(event("com.shop", "Big SALE today")).decision)
        assertEquals(Decision.PASS, repo.engine.evaluate(event("com.other", "Big SALE today")).decision)
    }

    @Test fun everyConditionAndActionParameterReachesTheStoredRule() {
        launch()
        with(a.binding) {
            ruleeditName.setText("Night")
            ruleeditAppPicked.isChecked = true
            ruleeditAppList.setText("com.chat"); ruleeditAppAdd.performClick()
            ruleeditAppExclude.isChecked = true
            ruleeditTextMode.setSelection(5); idle()
            assertEquals(listOf(View.GONE, View.VISIBLE), listOf(ruleeditTextKeywords, ruleeditTextNot).map { it.visibility })
            ruleeditTextAnd.setText("a\nb"); ruleeditTextNot.setText("c")
            ruleeditTimeAllDay.isChecked = false
            ruleeditTimeStart.setText("22:00"); ruleeditTimeEnd.setText("07:00")
            ruleeditWeekWeekend.performClick()
            assertFalse(ruleeditChargeUsb.isEnabled)
            ruleeditScreen.setSelection(2); ruleeditCharge.setSelection(1); idle()
            ruleeditChargeUsb.isChecked = true; ruleeditChargeWireless.isChecked = true
            ruleeditActDefer.isChecked = true
            assertEquals(View.VISIBLE, ruleeditDeferParams.visibility)
            ruleeditDeferUntilEnd.isChecked = true
            ruleeditSave.performClick()
        }
        val r = saved("Night")
        val m = r.match
        assertEquals(listOf("com.chat"), m.packages)
        assertTrue(m.appExclude)
        assertEquals(5, m.textType)
        assertEquals(listOf("a", "b"), m.keywords)
        assertEquals(listOf("c"), m.notKeywords)
        assertEquals(TimeWindow(listOf(6, 7), "22:00", "07:00"), m.timeWindow)
        assertEquals("SCREEN_STATE_OFF", m.screenState)
        assertEquals("CHARGE_STATE_ON", m.chargeType)
        assertEquals(2 or 4, m.chargeMask)
        assertEquals("DEFER", r.action)
        assertTrue(r.params.deferUntilEnd && r.params.deferMinutes == null)
    }

    @Test fun invalidFieldsShowTheirErrorAtTheirFieldAndNothingIsSaved() {
        launch()
        val before = rules().size
        with(a.binding) {
            save(ruleeditErrorName, ErrorCodes.message("E_NAME_EMPTY"))
            ruleeditName.setText("r")
            save(ruleeditErrorText, null)
            ruleeditTextKeywords.setText("x")
            listOf(ruleeditFieldTitle, ruleeditFieldText, ruleeditFieldBig).forEach { it.isChecked = false }
            save(ruleeditErrorText, ErrorCodes.message("E_KEYWORD_FIELD"))
            ruleeditFieldSub.isChecked = true
            ruleeditTextMode.setSelection(3); idle()
            ruleeditTextRegex.setText("a(")
            save(ruleeditErrorRegex, null)
            ruleeditTextMode.setSelection(4); idle()
            ruleeditTextAdvanced.setText("title ^ad")
            save(ruleeditErrorRegex, null)
            ruleeditTextAdvanced.setText("title: ^ad\nbig_text: x")
            ruleeditTimeAllDay.isChecked = false
            ruleeditTimeStart.setText("25:00"); ruleeditTimeEnd.setText("07:00")
            save(ruleeditErrorTime, ErrorCodes.message("E_TIME_FORMAT"))
            ruleeditTimeStart.setText("08:00"); ruleeditTimeEnd.setText("08:00")
            save(ruleeditErrorTime, ErrorCodes.message("E_TIME_RANGE_EMPTY"))
            ruleeditTimeAllDay.isChecked = true
            ruleeditCharge.setSelection(1); idle()
            save(ruleeditErrorCharge, ErrorCodes.message("E_CHARGE_MASK"))
            ruleeditCharge.setSelection(0); idle()
            ruleeditActDefer.isChecked = true; ruleeditDeferMinutes.setText("0")
            save(ruleeditErrorText, ErrorCodes.message("E_DEFER_PARAM"))
            ruleeditActGroup.isChecked = true; ruleeditGroupWindow.setText("5")
            save(ruleeditErrorText, ErrorCodes.message("E_GROUP_WINDOW"))
        }
        assertEquals(before, rules().size)

        with(a.binding) {
            ruleeditActBlock.isChecked = true
            ruleeditTextMode.setSelection(0); idle()
            ruleeditSave.performClick(); idle()
        }
        assertFalse(a.isFinishing)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(saved("r").match.let { it.packages.isEmpty() && it.textType == 0 })
    }

    @Test fun editPrefillsAsksBeforeLeavingWithChangesAndCopyMakesANewRule() {
        val stored = store(Rule(id = "", name = "Promo", action = "MUTE", priority = 300,
            match = MatchRule(packages = listOf("com.shop"), textType = 4, advancedMatchType = "ALL",
                advancedNodes = listOf(AdvancedTextNode("title", "^ad"))),
            createdAtMs = 1, updatedAtMs = 1))
        launch(RuleEditActivity.intent(app, stored.id))
        with(a.binding) {
            settle { ruleeditName.text.toString() == "Promo" }
            assertEquals(300f, ruleeditPriority.value)
            assertTrue(ruleeditActMute.isChecked && ruleeditAppPicked.isChecked)
            assertEquals("title:^ad", ruleeditTextAdvanced.text.toString())
            assertEquals(1, ruleeditTextAdvMode.selectedItemPosition)
            assertEquals(View.VISIBLE, ruleeditDelete.visibility)

            ruleeditName.setText("Promo 2")
            ruleeditBack.performClick()
            answer(DialogInterface.BUTTON_NEGATIVE)
            assertFalse(a.isFinishing)
            ruleeditSave.performClick()
        }
        assertEquals(stored.id, saved("Promo 2").id)

        launch(RuleEditActivity.intent(app, stored.id))
        settle { a.binding.ruleeditName.text.toString() == "Promo 2" }
        a.binding.ruleeditMore.performClick()
        assertEquals(a.getString(R.string.title_rule_new), a.binding.ruleeditTitle.text.toString())
        a.binding.ruleeditSave.performClick()
        val copy = saved("Promo 2（副本）")
        assertNotEquals(stored.id, copy.id)
        assertEquals(2, rules().count { it.match.packages == listOf("com.shop") })

        capture("k1", "com.chat", "Hello there")
        val hit = settleHits(1).single()
        launch(RuleEditActivity.intentForHit(app, hit))
        assertTrue(a.binding.ruleeditAppPicked.isChecked)
        assertEquals("com.chat", ((a.binding.ruleeditAppChips.getChildAt(0) as LinearLayout).getChildAt(0) as TextView).text.toString())
        assertEquals("Hello there", a.binding.ruleeditTextKeywords.text.toString())
        assertEquals(View.GONE, a.binding.ruleeditDelete.visibility)
        a.binding.ruleeditBack.performClick()
        assertTrue(a.isFinishing)
    }

    @Test fun testPreviewsTheDraftOverRecentHitsAndARowOpensTheHit() {
        launch()
        a.binding.ruleeditTestBtn.performClick(); idle()
        assertEquals(View.VISIBLE, a.binding.ruleeditTestEmpty.visibility)
        capture("k1", "com.shop", "Big sale")
        capture("k2", "com.chat", "Hi")
        val hits = settleHits(2)
        a.binding.ruleeditTextKeywords.setText("sale")
        a.binding.ruleeditTestBtn.performClick()
        settle { ShadowDialog.getLatestDialog() != null }
        assertTrue(a.binding.ruleeditTestResult.text.contains("本条规则命中 1 条"))
        val sheet = (ShadowDialog.getLatestDialog() as AlertDialog)
            .findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ScrollView
        val rows = (sheet.getChildAt(0) as LinearLayout).let { l -> (1 until l.childCount).map { l.getChildAt(it) as TextView } }
        assertEquals(hits.map { it.title!! }, rows.map { it.text.lines()[0].substringAfterLast(" · ") })
        assertEquals(hits.map { it.title == "Big sale" }, rows.map { "本条规则：命中" in it.text })
        rows[0].performClick()
        val opened = shadowOf(a).nextStartedActivity
        assertEquals(HitDetailActivity::class.java.name, opened.component!!.className)
        assertEquals(hits[0].eventId, opened.getStringExtra("event_id"))
    }

    @Test fun deleteAsksDeletesReloadsAndReturns() {
        val stored = store(Rule(id = "", name = "Gone", action = "BLOCK",
            match = MatchRule(packages = listOf("com.shop")), createdAtMs = 1, updatedAtMs = 1))
        assertEquals(Decision.BLOCK, repo.engine.evaluate(event("com.shop", "x")).decision)
        launch(RuleEditActivity.intent(app, stored.id))
        settle { a.binding.ruleeditName.text.toString() == "Gone" }
        a.binding.ruleeditDelete.performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        settle { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(stored.id, shadowOf(a).resultIntent.getStringExtra("saved_rule_id"))
        assertEquals(a.getString(R.string.nf_ruleedit_deleted), ShadowToast.getTextOfLatestToast())
        assertNull(runBlocking { repo.rules.getRule(stored.id) })
        assertEquals(Decision.PASS, repo.engine.evaluate(event("com.shop", "x")).decision)
    }

    @Test fun discardIsEnabledOnlyWhileTheFormDiffersFromItsLoadedBaseline() {
        assertFalse(RuleFormSnapshot.isDirty(null, RuleFormSnapshot(name = "x")))
        launch()
        with(a.binding) {
            val day = ruleeditWeek.getChildAt(2) as CheckBox
            assertEquals(7, ruleeditWeek.childCount)
            fun dirty(change: () -> Unit, undo: () -> Unit) {
                assertFalse(ruleeditDiscard.isEnabled)
                change(); assertTrue(ruleeditDiscard.isEnabled)
                undo(); assertFalse(ruleeditDiscard.isEnabled)
            }
            dirty({ ruleeditName.setText("x") }, { ruleeditName.setText("") })
            dirty({ day.isChecked = true }, { day.isChecked = false })
            dirty({ ruleeditPriority.value = 600f }, { ruleeditPriority.value = 500f })
            dirty({ ruleeditTextMode.setSelection(3); idle() }, { ruleeditTextMode.setSelection(1); idle() })
            ruleeditAppPicked.isChecked = true
            ruleeditAppList.setText("com.x"); ruleeditAppAdd.performClick()
            assertTrue(ruleeditDiscard.isEnabled)
            ruleeditDiscard.performClick()
            answer(DialogInterface.BUTTON_POSITIVE)
        }
        assertTrue(a.isFinishing)
    }

    private fun launch(intent: Intent = RuleEditActivity.intent(app, null)) {
        a = Robolectric.buildActivity(RuleEditActivity::class.java, intent).setup().get()
        idle()
    }

    private fun save(error: TextView, message: String?) {
        a.binding.ruleeditSave.performClick(); idle()
        assertEquals(View.VISIBLE, error.visibility)
        message?.let { assertEquals(it, error.text.toString()) }
        assertFalse(a.isFinishing)
    }

    /** The stored rule named [name], once the editor finished and handed its caller the rule's id. */
    private fun saved(name: String): Rule {
        settle { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        return rules().single { it.name == name }.also { assertEquals(it.id, shadowOf(a).resultIntent.getStringExtra("saved_rule_id")) }
    }

    private fun store(rule: Rule): Rule = runBlocking { repo.rules.upsertRule(rule) }.let { rules().single { it.name == rule.name } }

    private fun rules() = runBlocking { repo.rules.listRules() }

    private fun settleHits(n: Int): List<HitRecord> {
        settle { runBlocking { repo.hits.list(HitFilter(), 20, 0) }.size == n }
        return runBlocking { repo.hits.list(HitFilter(), 20, 0) }
    }

    private fun answer(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick(); idle()
    }

    private fun capture(key: String, pkg: String, title: String) =
        CaptureGateway.acceptPosted(RawNotification(key = key, packageName = pkg, title = title, text = "body",
            postTimeMs = System.currentTimeMillis() - 60_000L))

    private fun event(pkg: String, title: String) = NotificationEvent(
        "e-$pkg", "k-$pkg", pkg, null, 1, null, System.currentTimeMillis(), title, "body", null, null, null, null,
        null, false, true, false, false, null, null, null, System.currentTimeMillis(),
    )

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun settle(cond: () -> Boolean) {
        repeat(400) {
            idle()
            if (cond()) return
            Thread.sleep(25)
        }
        fail("condition not reached")
    }
}
