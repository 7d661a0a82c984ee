package org.allelor.app.host

import com.allelor.capture.CaptureGateway
import kotlinx.coroutines.runBlocking
import org.allelor.app.NotifyZenApp
import org.allelor.app.contract.Decision
import org.allelor.app.contract.MatchRule
import org.allelor.app.data.RepositoryJobsTest.Companion.capture
import org.allelor.app.data.RepositoryJobsTest.Companion.rule
import org.allelor.app.data.RepositoryJobsTest.Companion.startApp
import org.allelor.app.data.RepositoryJobsTest.Companion.stopApp
import org.allelor.app.data.RepositoryJobsTest.Companion.waitFor
import org.allelor.app.data.RepositoryProvider
import org.allelor.app.data.Samples
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HostJobsTest {
    private val app = RuntimeEnvironment.getApplication() as NotifyZenApp

    @Before fun setUp() {
        startApp(app, fresh = true)
        waitFor { HostRules.current().size == 6 }
    }

    @After fun tearDown() = stopApp()

    @Test fun draftPreviewOverSamplesAndExplainOfAStoredHit() = runBlocking {
        val draft = rule("会议静音", "MUTE", "com.tencent.mm").let { it.copy(match = it.match.copy(keywords = listOf("会议"))) }
        val results = EnginePreviewBridge.preview(draft, Samples.all())
        assertEquals(listOf("项目群 · 会议改期"), results.filter { it.draftMatched }.map { it.title })
        val jd = results.single { it.appLabel == "京东" }
        assertEquals(Decision.BLOCK to "r_1", EnginePreviewBridge.decisionOf(jd) to jd.matchedRuleId)

        val hit = capture("com.taobao.taobao", "秒杀")
        val explained = RepositoryProvider.current.engine.explain(hit.eventId)!!
        assertEquals("r_1" to "BLOCK", explained.trace!!.candidates.first().let { it.id to it.action })
    }

    @Test fun captureStatusIsMirroredIntoTheCaptureStateSetting() = runBlocking {
        CaptureGateway.onListenerConnected()
        waitFor { runBlocking { RepositoryProvider.current.settings.get("capture_state") }!!.contains("\"CONNECTED\"") }
        val state = JSONObject(RepositoryProvider.current.settings.get("capture_state")!!)
        assertEquals(listOf(true, true), listOf(state.getBoolean("service_bound"), state.getBoolean("connected")))
        CaptureGateway.onListenerDisconnected("test")
        waitFor { runBlocking { RepositoryProvider.current.settings.get("capture_state") }!!.contains("监听已断开：test") }
    }
}
