package com.allelor.engine

import com.allelor.engine.preview.PreviewCli
import com.allelor.engine.record.RecordMaintenanceCli
import com.allelor.engine.samples.SampleExportCli
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/** One run of each command-line job, in-process, on temp files. */
class CliJobsTest {
    @get:Rule val tmp = TemporaryFolder()

    private val quiet = PrintStream(ByteArrayOutputStream())

    private fun runCli(cli: (Array<String>, PrintStream) -> Int, vararg args: String): JSONObject {
        val out = ByteArrayOutputStream()
        assertEquals(0, cli(arrayOf(*args), PrintStream(out, true, "UTF-8")))
        return JSONObject(out.toString("UTF-8").trim())
    }

    @Test fun previewPrintsTheDecisionLine() {
        val rules = tmp.newFile("rules.json").apply {
            writeText("""{"rules":[{"id":7,"description":"mute chat","appCondition":{"matchMode":"MATCH_MODE_CONTAINS",
                "appUIDs":[{"packageName":"com.example.chat"}]},"action":{"type":1}}]}""")
        }
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true, "UTF-8"))
        try {
            PreviewCli.main(arrayOf("--rules", rules.path, "--package", "com.example.chat",
                "--post-time", "1760000000000", "--receipt=1760000000500", "--text", "hi", "--screen-off"))
        } finally {
            System.setOut(stdout)
        }
        val line = JSONObject(out.toString("UTF-8").trim())
        assertEquals("silent", line.getString("decision"))
        assertEquals("MUTE", line.getString("action"))
        assertEquals(7, line.getInt("rule_id"))
        assertEquals(1760000000500, line.getJSONArray("executed").getJSONObject(0).getLong("execute_at_ms"))
        // main maps these to exit codes 2 (missing file) and 3 (broken JSON)
        assertThrows(IllegalArgumentException::class.java) { PreviewCli.loadRules(File(tmp.root, "none.json")) }
        assertThrows(JSONException::class.java) { PreviewCli.loadRules(tmp.newFile("bad.json").apply { writeText("{\"rules\": [") }) }
    }

    @Test fun recordMaintenanceSeedsExportsCleansUpAndCounts() {
        val cli = { a: Array<String>, o: PrintStream -> RecordMaintenanceCli.run(a, o, quiet) }
        val db = File(tmp.root, "nf.db").path
        val now = 1_760_000_000_000L
        assertEquals(5, runCli(cli, "seed", "--db", db, "--count", "3", "--now-ms", "$now", "--old-count", "2").getInt("inserted"))
        runCli(cli, "queue-seed", "--db", db, "--finished", "2", "--pending", "1", "--now-ms", "$now")
        val file = File(tmp.root, "out/records.jsonl")
        assertTrue(runCli(cli, "export", "--db", db, "--out", file.path, "--limit", "2", "--page-size", "1").getBoolean("truncated"))
        val lines = file.readLines().map(::JSONObject)
        assertEquals(listOf(now, now - 1000), lines.map { it.getLong("evalMs") })
        assertEquals("block", lines[0].getString("qa_decision"))
        assertEquals(now, lines[0].getJSONArray("executed").getJSONObject(0).getLong("execute_at_ms"))
        val cleanup = runCli(cli, "cleanup", "--db", db, "--now-ms", "$now")
        assertEquals(listOf(2, 2, 3), listOf(cleanup.getInt("deleted"), cleanup.getInt("deleted_queue"), cleanup.getInt("remaining")))
        val stats = runCli(cli, "stats", "--db", db)
        assertEquals(listOf(3, 1, 1), listOf(stats.getInt("records"), stats.getInt("action_queue"), stats.getInt("action_queue_pending")))
        assertEquals(2, RecordMaintenanceCli.run(arrayOf("seed", "--db", db), quiet, quiet))
    }

    @Test fun sampleExportWritesSamplesAndManifest() {
        val cli = { a: Array<String>, o: PrintStream -> SampleExportCli.run(a, o, quiet) }
        val db = File(tmp.root, "s/samples.db").path
        runCli(cli, "seed", "--db", db, "--count", "20", "--now-ms", "${System.currentTimeMillis()}", "--old-40d", "2")
        val out = File(tmp.root, "x/samples.jsonl")
        val manifest = File(tmp.root, "x/manifest.json")
        val export = arrayOf("export", "--db", db, "--out", out.path, "--manifest", manifest.path)
        runCli(cli, *export, "--scope", "filtered", "--days", "30", "--redacted", "--contributor", "user_01")
        // indexes 0..4 of each ten are BLOCK or SILENT; the two 40-day-old ones fall outside 30 days
        val lines = out.readLines().map(::JSONObject)
        assertEquals(10, lines.size)
        assertTrue(lines.all { it.isNull("text") && it.getString("decision") in setOf("block", "silent") })
        val m = JSONObject(manifest.readText())
        assertEquals(listOf<Any>(10, "text_removed", "user_01"), listOf(m.getInt("count"), m.getString("redaction"), m.getString("contributor_id")))
        assertEquals(2, runCli(cli, *export, "--scope", "ai_flagged", "--text").getInt("count"))
        assertEquals(2, SampleExportCli.run(arrayOf(*export, "--days", "14"), quiet, quiet))
    }
}
