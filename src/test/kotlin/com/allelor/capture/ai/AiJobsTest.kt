package com.allelor.capture.ai

import android.app.Application
import android.content.Context
import com.allelor.capture.CaptureGateway
import com.allelor.capture.CaptureJobsTest.Companion.resetCapture
import com.allelor.capture.RawNotification
import com.allelor.capture.android.DecisionRuntime
import com.allelor.capture.bridge.EngineRuleEnginePort
import com.allelor.engine.DefaultRuleEngine
import com.allelor.engine.QaDecision
import com.allelor.engine.ai.AiActionException
import com.allelor.engine.ai.AiModelIntegrity
import com.allelor.engine.ai.AiThresholdException
import com.allelor.engine.ai.AiThresholdTier
import com.allelor.engine.record.NotificationRecord
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AiJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("notifyfilter_settings", Context.MODE_PRIVATE)
    private var seq = 0

    @Before fun setUp() = resetCapture()

    @After fun tearDown() = resetCapture()

    @Test fun shippedModelLoadsAndGradesEachCapturedNotificationButChat() {
        install()
        val spam = post("优惠券", "秒杀特价 包邮")
        assertEquals(QaDecision.BLOCK, spam.qaDecision)
        assertEquals(listOf(1f, 1f), listOf(spam.machineLearning.score, spam.machineLearning.modelVersion.toFloat()))
        assertTrue(spam.machineLearning.filtered)
        val plain = post("Lunch", "see you at noon")
        assertEquals(listOf(QaDecision.DELIVER, 0f, "ml_below_threshold"), plain.ml())
        val chat = post("优惠券", "秒杀特价 包邮", category = "msg")
        assertEquals(listOf(QaDecision.DELIVER, -1f, "ml_type_chat"), chat.ml())
        val init = JSONObject(captureFile("ai_init.jsonl").readLines().single())
        assertEquals(listOf("ai_init", 1L), listOf(init.getString("type"), init.getLong("model_version")))
        assertTrue(init.isNull("error_code"))
    }

    @Test fun missingCorruptOrUnloadableModelTurnsAiOffAndCaptureGoesOnUngraded() {
        prefs.edit().putBoolean(AiDebugKeys.ASSETS_MISSING, true).commit()
        install()
        assertEquals(listOf(QaDecision.DELIVER, -1f, "ml_model_missing"), post("优惠券", "秒杀特价 包邮").ml())
        assertFalse(prefs.getBoolean("ai_enabled", true))
        assertEquals("E_ML_MODEL_MISSING", JSONObject(captureFile("ai_init.jsonl").readLines().single()).getString("error_code"))

        val shipped = listOf("manifest.json", "model.tflite", "vocab.txt").associateWith { AssetManagerAssetSource(app).read(it)!! }
        val vocab = shipped.getValue("vocab.txt")
        for ((file, code) in listOf(
            ("vocab.txt" to vocab.copyOf(vocab.size - 1)) to "E_ML_MODEL_CORRUPT",
            ("vocab.txt" to vocab.clone().also { it[4]++ }) to "E_ML_MODEL_CORRUPT",
            ("model.tflite" to ByteArray(8)) to "E_ML_INIT_FAILED",
        )) {
            val (name, bytes) = file
            var manifest = String(shipped.getValue("manifest.json"))
            if (code == "E_ML_INIT_FAILED") manifest = manifest.replace(AiModelIntegrity.sha256Hex(shipped.getValue(name)), AiModelIntegrity.sha256Hex(bytes))
            prefs.edit().putBoolean("ai_enabled", true).commit()
            val controller = AiController(AiSettingsStore(app), AiBootstrap(AiModelLoader(MapAssetSource(shipped + file + ("manifest.json" to manifest.toByteArray())))))
            assertFalse(controller.runtime().enabled)
            assertEquals(code, controller.availability().errorCode)
            assertFalse(prefs.getBoolean("ai_enabled", true))
        }
    }

    @Test fun controllerSettingsPersistAndChangeTheNextGrade() {
        install()
        val ai = AiRuntimeHost.ensureInstalled(app)
        val deal = { post("Sale", "free coupon deal for you").qaDecision } // 4 of 6 words known: 0.667
        assertEquals(QaDecision.DELIVER, deal())
        ai.setTier(AiThresholdTier.STANDARD)
        assertEquals(QaDecision.BLOCK, deal())
        ai.setUncertainAction(0)
        assertEquals(QaDecision.SILENT, deal())
        ai.setThreshold(700)
        assertEquals(QaDecision.DELIVER, deal())
        assertThrows(AiThresholdException::class.java) { ai.setThreshold(1001) }
        ai.setBlockThreshold(900)
        ai.setHighAction(0)
        ai.setExcludeChat(false)
        ai.setExcludeMedia(false)
        assertEquals(listOf(QaDecision.SILENT, 1f, "ml_spam"), post("优惠券", "秒杀特价 包邮", category = "msg").ml())
        ai.setEnabled(false)
        assertEquals(listOf(QaDecision.DELIVER, -1f, "ml_disabled"), post("优惠券", "秒杀特价 包邮").ml())
        assertEquals(
            mapOf("ai_enabled" to false, "ai_threshold_tier" to 1, "ai_threshold" to 700, "ai_threshold_standard" to 700,
                "ai_uncertain_action" to 0, "ai_high_action" to 0, "ai_block_threshold" to 900, "ai_exclude_chat" to false,
                "ai_exclude_media" to false),
            prefs.all.filterKeys { it in listOf("ai_enabled", "ai_threshold_tier", "ai_threshold", "ai_threshold_standard",
                "ai_uncertain_action", "ai_high_action", "ai_block_threshold", "ai_exclude_chat", "ai_exclude_media") },
        )
    }

    @Test fun threeSlowScoresInARowTripTimeoutAndTurnAiOff() {
        prefs.edit().putInt(AiDebugKeys.DELAY_MS, 60).commit()
        install()
        repeat(3) { assertEquals(listOf(QaDecision.DELIVER, -1f, "ml_timeout"), post("优惠券", "秒杀特价 $it").ml()) }
        assertEquals(listOf(QaDecision.DELIVER, -1f, "ml_timeout"), post("优惠券", "秒杀特价").ml())
        assertFalse(prefs.getBoolean("ai_enabled", true))
        assertEquals("E_ML_TIMEOUT", AiRuntimeHost.current()!!.availability().errorCode)
        val trip = JSONObject(captureFile("ai_init.jsonl").readLines().last())
        assertEquals(listOf("ai_runtime", "E_ML_TIMEOUT"), listOf(trip.getString("type"), trip.getString("error_code")))
    }

    @Test fun storeMigratesTheLegacyThresholdRemembersEachTierAndRefusesBadValues() {
        val store = AiSettingsStore(app)
        prefs.edit().putInt("ai_threshold", 500).commit()
        assertEquals(AiSettingsStore.TierState(AiThresholdTier.STRICT, 500, migrated = true), store.resolveTier())
        prefs.edit().clear().putInt("ai_threshold", 60).commit()
        assertEquals(AiSettingsStore.TierState(AiThresholdTier.LENIENT, 600, migrated = true), store.resolveTier())
        assertEquals(600, prefs.getInt("ai_threshold", 0))
        store.setTier(AiThresholdTier.STRICT)
        assertEquals(500, store.load().threshold)
        store.setThreshold(450)
        store.setTier(AiThresholdTier.LENIENT)
        assertEquals(600, store.load().threshold)
        store.setTier(AiThresholdTier.STRICT)
        assertEquals(450, store.load().threshold)
        assertThrows(AiThresholdException::class.java) { store.setBlockThreshold(449) }
        assertThrows(AiActionException::class.java) { store.setHighAction(2) }
        prefs.edit().putInt("ai_uncertain_action", 7).putInt("ai_block_threshold", 5000).commit()
        assertEquals(listOf(1, 1000), store.load().let { listOf(it.uncertainAction, it.blockThreshold) })
    }

    private fun install() {
        DecisionRuntime.ensureInstalled(app)
        DecisionRuntime.installEngine(EngineRuleEnginePort(DefaultRuleEngine({ emptyList() })))
    }

    private fun post(title: String, text: String, category: String? = null): NotificationRecord {
        val key = "0|com.example.shop|${++seq}|null|0"
        CaptureGateway.acceptPosted(
            RawNotification(key = key, packageName = "com.example.shop", title = title, text = text, category = category,
                postTimeMs = System.currentTimeMillis() - 1_000L),
        )
        return DecisionRuntime.engineStore()!!.history.latest(key)!!
    }

    private fun NotificationRecord.ml() = listOf(qaDecision, machineLearning.score, machineLearning.reason)

    private fun captureFile(name: String) = File(File(app.filesDir, "capture"), name)
}
