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
import com.allelor.engine.ai.AiModelIntegrity
import com.allelor.engine.ai.AiRuntime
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

    private fun install(ai: (() -> AiRuntime?)? = null) {
        DecisionRuntime.ensureInstalled(app)
        val engine = DefaultRuleEngine({ emptyList() })
        DecisionRuntime.installEngine(if (ai == null) EngineRuleEnginePort(engine) else EngineRuleEnginePort(engine, aiRuntimeProvider = ai))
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
