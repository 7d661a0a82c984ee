package org.allelor.app.ui

import com.allelor.engine.ai.AiThresholdTier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the screens rest on: AI row states and texts, tier summary, whitelist checks, countdown. */
class ScreenRulesTest {
    private fun snap(enabled: Boolean, state: AiAvailability, code: String? = null, stored: Long = 0, loaded: Long = 0) =
        AiUi.rowSnapshot(enabled, 800, AiAvailabilityView(state, code, loaded), stored, true, true, AiThresholdTier.LENIENT)

    @Test fun aiRowStateFollowsSwitchAndModel() {
        val missing = snap(false, AiAvailability.MISSING, "E_ML_MODEL_MISSING")
        assertEquals(AiState.UNAVAILABLE, missing.state)
        assertEquals(AiError.MODEL_MISSING, missing.error)
        assertEquals(AiRowState.UNAVAILABLE, AiUi.rowState(missing))
        assertTrue(AiUi.forcesOff(missing) && !AiUi.switchEnabled(missing))

        val off = snap(false, AiAvailability.UNKNOWN)
        assertEquals(AiRowState.OFF, AiUi.rowState(off))
        assertFalse(AiUi.needsRuntimeRefresh(off))

        val loading = snap(true, AiAvailability.UNKNOWN)
        assertEquals(AiRowState.ENABLED, AiUi.rowState(loading))
        assertTrue(AiUi.needsRuntimeRefresh(loading))
        assertEquals("—", AiUi.modelVersionShort(loading))

        val ready = snap(true, AiAvailability.AVAILABLE, loaded = 3)
        assertEquals(AiState.READY, ready.state)
        assertEquals("v3", AiUi.modelVersionShort(ready))
        assertEquals("v7", AiUi.modelVersionShort(snap(true, AiAvailability.AVAILABLE, stored = 7, loaded = 3)))
    }

    @Test fun aiThresholdAndScoreTexts() {
        assertEquals("65.6", AiUi.percentText(656))
        assertEquals("80%", AiUi.thresholdLabel(800))
        assertNull(AiUi.validateThreshold(1000))
        assertEquals(AiError.THRESHOLD_INVALID, AiUi.validateThreshold(1001))
        // Above 800 the effective threshold stays 800, so 0.85 is over it.
        assertNull(AiUi.belowThresholdNote(0.85f, 1000))
        assertTrue(AiUi.belowThresholdNote(0.5f, 656) != null)
        assertEquals("未评分", AiUi.scoreText(-1f, 800))
        assertFalse(AiUi.hasAiDetail(-1f, "ml_disabled", false))
        assertTrue(AiUi.hasAiDetail(-1f, "ml_type_chat", false))
        assertEquals("当前：严格（阈值已调整） · ≥ 60% 时静音 · 更狠，可能多拦促销转发", AiStrengthUi.summary(AiThresholdTier.STRICT, 600))
    }

    @Test fun whitelistRefusesBadPackagesAndEmptyMeansBuiltIn() {
        val state = ConversationWhitelistUi.stateOf(true, true, "com.example.chat\napp, com.1app")
        assertEquals(listOf("app", "com.1app"), state.invalid)
        assertTrue(ConversationWhitelistUi.errorText(state.invalid)!!.startsWith("有 2 个包名不合法"))
        assertFalse(ConversationWhitelistUi.stateOf(null, null, " ").custom)
    }

    @Test fun countdownRoundsUpToWholeSeconds() {
        assertEquals("00" to "01", PriorityCountdown.split(1))
        assertEquals("01" to "02", PriorityCountdown.split(61_500))
        assertEquals("00" to "00", PriorityCountdown.split(-5))
        assertFalse(PriorityCountdown.shouldContinue(0))
    }
}
