package org.allelor.app.export

import com.allelor.capture.android.DecisionRuntime
import com.allelor.engine.samples.SampleScope
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import kotlinx.coroutines.runBlocking
import org.allelor.app.NotifyZenApp
import org.allelor.app.data.RepositoryJobsTest.Companion.capture
import org.allelor.app.data.RepositoryJobsTest.Companion.startApp
import org.allelor.app.data.RepositoryJobsTest.Companion.stopApp
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SampleExportFlowTest {
    private val app = RuntimeEnvironment.getApplication() as NotifyZenApp

    @After fun tearDown() = stopApp()

    @Test fun filteredSamplesThenTheirManifestGoToTheGivenStreams() = runBlocking {
        startApp(app, fresh = true)
        capture("com.taobao.taobao", "秒杀")
        capture("com.example.chat", "hi")
        val exporter = SampleExportFlow.exporter(DecisionRuntime.engineStore()!!)
        val selector = SampleExportChoice(SampleScope.FILTERED, includeText = false, consentAtMs = 1L).toSelector()
        val samples = ByteArrayOutputStream()
        val manifest = ByteArrayOutputStream()

        val summary = SampleExportFlow.run(exporter, selector, "1.0.0 (1)", { samples }, { manifest })

        val line = JSONObject(samples.toString("UTF-8").trim())
        assertEquals("com.taobao.taobao" to true, line.getString("app_package") to line.isNull("text"))
        val written = JSONObject(manifest.toString("UTF-8"))
        assertEquals(listOf<Any>(1, "text_removed", "1.0.0 (1)"), listOf(written.getInt("count"), written.getString("redaction"), written.getString("app_version")))
        assertEquals(1, summary.count)

        var manifestOpened = false
        val failing = object : OutputStream() { override fun write(b: Int) = throw IOException("disk full") }
        val error = runCatching { SampleExportFlow.run(exporter, selector, "1.0.0 (1)", { failing }, { manifestOpened = true; manifest }) }
        assertTrue(error.exceptionOrNull() is IOException && !manifestOpened)
    }
}
