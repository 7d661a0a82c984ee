/*
 * Command-line tool with two commands. seed fills a JDBC-backed record store file with synthetic
 * notification records, and export streams the selected records from that store into a data file
 * plus a manifest. run dispatches on the first argument and hands the remaining tokens to Options.
 * Each command prints exactly one JSON summary line to the given stream. Export also times itself
 * and samples peak heap on a background thread while the store is open.
 */
package com.allelor.engine.samples

import com.allelor.engine.ActionCodes
import com.allelor.engine.ActionOutcome
import com.allelor.engine.ExecutedAction
import com.allelor.engine.QaDecision
import com.allelor.engine.model.AppUnit
import com.allelor.engine.record.DismissReasons
import com.allelor.engine.record.MachineLearningInfo
import com.allelor.engine.record.NotificationRecord
import com.allelor.engine.record.RankingInfo
import com.allelor.engine.store.JdbcStore
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.lang.management.ManagementFactory
import java.nio.file.Paths
import java.time.ZoneId
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess

/**
 * 样本导出 CLI，结果以单行 JSON 写到 stdout。
 *
 * 命令：
 * - `seed   --db P [--count 40] [--spacing-ms 1000] [--now-ms T] [--old-10d 0] [--old-40d 0] [--text-chars 60]`
 * - `export --db P --out F --manifest F [--scope ai_flagged|all|filtered] [--days N]
 *           [--redacted | --text] [--labels] [--contributor NAME] [--consent-at MS] [--exported-at MS]
 *           [--version-name S] [--version-code N]
 *           [--max-count N] [--max-bytes N] [--page-size N]`
 */
object SampleExportCli {

    @JvmStatic
    fun main(args: Array<String>) {
        val code = run(args, System.out, System.err)
        // Exits only on failure, so a zero result returns normally from main.
        if (code != 0) exitProcess(code)
    }

    /**
     * Returns an exit code instead of exiting, so callers can pass captured streams: 0 on success,
     * 2 for usage errors. Failed require checks and Options parse errors both raise
     * IllegalArgumentException and become 2; any other exception propagates.
     */
    fun run(args: Array<String>, out: PrintStream, err: PrintStream = System.err): Int {
        if (args.isEmpty()) { err.println("usage: seed|export ..."); return 2 }
        return try {
            when (args[0]) {
                "seed" -> seed(Options(args.drop(1)), out)
                "export" -> export(Options(args.drop(1)), out)
                else -> { err.println("unknown command: ${args[0]}"); 2 }
            }
        } catch (e: IllegalArgumentException) {
            err.println("error: ${e.message}")
            2
        }
    }

    /**
     * Records are laid out backwards from nowMs. With count=3 and spacing-ms 1000, post times are
     * T, T-1000 and T-2000, and the old-* groups repeat that pattern from 10 or 40 days earlier.
     */
    private fun seed(o: Options, out: PrintStream): Int {
        val dbPath = File(o.required("db"))
        val count = o.int("count") ?: 40
        val spacingMs = o.long("spacing-ms") ?: 1_000L
        val nowMs = o.long("now-ms") ?: System.currentTimeMillis()
        val old10d = o.int("old-10d") ?: 0
        val old40d = o.int("old-40d") ?: 0
        val textChars = o.int("text-chars") ?: 60
        require(count >= 0 && old10d >= 0 && old40d >= 0) { "count / old-* 必须 >= 0" }
        require(textChars >= 0) { "text-chars 必须 >= 0" }

        dbPath.parentFile?.mkdirs()
        var n = 0
        val seedStart = System.currentTimeMillis()
        JdbcStore.file(Paths.get(dbPath.absolutePath)).use { store ->
            store.atomically {
                for (i in 0 until count) {
                    // i is Int but spacingMs is Long, so the product is computed in Long.
                    val postTime = nowMs - i * spacingMs
                    store.records.insert(syntheticRecord(i.toLong(), postTime, textChars))
                    n++
                }
                for (i in 0 until old10d) {
                    val postTime = nowMs - 10L * 24 * 60 * 60 * 1000 - i * spacingMs
                    // The old groups use index bases 1,000,000 and 2,000,000, which keeps keys
                    // apart from the recent group while count stays below one million.
                    store.records.insert(syntheticRecord(1_000_000L + i, postTime, textChars))
                    n++
                }
                for (i in 0 until old40d) {
                    val postTime = nowMs - 40L * 24 * 60 * 60 * 1000 - i * spacingMs
                    store.records.insert(syntheticRecord(2_000_000L + i, postTime, textChars))
                    n++
                }
            }
        }
        // inserted always equals count + old-10d + old-40d, because n is incremented once per
        // insert.
        out.println(
            JSONObject()
                .put("command", "seed")
                .put("db", dbPath.absolutePath)
                .put("inserted", n)
                .put("elapsed_ms", System.currentTimeMillis() - seedStart)
                .toString()
        )
        return 0
    }

    private fun export(o: Options, out: PrintStream): Int {
        val db = File(o.required("db"))
        require(db.exists()) { "db 不存在：$db" }
        val outFile = File(o.required("out"))
        val manifestFile = File(o.required("manifest"))
        // scope defaults to all; any other unknown value is rejected as a usage error.
        val scope = when (val s = o.string("scope") ?: "all") {
            "ai_flagged" -> SampleScope.AI_FLAGGED
            "all" -> SampleScope.ALL
            "filtered" -> SampleScope.FILTERED
            else -> throw IllegalArgumentException("unknown --scope: $s")
        }
        val days = o.int("days")
        // Text is included unless --redacted is given. --text matches the default and only takes
        // part in the conflict check below.
        val includeText = !o.flag("redacted")
        require(!(o.flag("text") && o.flag("redacted"))) { "--text 与 --redacted 只能选一个" }
        val labels = o.flag("labels")
        val contributor = o.string("contributor")
        // The consent and export timestamps each read the clock separately when omitted, so they
        // may differ by a few milliseconds.
        val consentAtMs = o.long("consent-at") ?: System.currentTimeMillis()
        val exportedAtMs = o.long("exported-at") ?: System.currentTimeMillis()
        val appVersionName = o.string("version-name") ?: "1.0.0"
        val appVersionCode = o.int("version-code") ?: 1

        // Each limit falls back to SampleLimits.DEFAULT on its own, so a single option can be
        // overridden.
        val limits = SampleLimits(
            maxCount = o.int("max-count") ?: SampleLimits.DEFAULT.maxCount,
            maxBytes = o.long("max-bytes") ?: SampleLimits.DEFAULT.maxBytes,
            pageSize = o.int("page-size") ?: SampleLimits.DEFAULT.pageSize,
        )

        val selector = SampleSelector(
            scope = scope,
            days = days,
            includeText = includeText,
            includeLabels = labels,
            contributorId = contributor,
            consentAtMs = consentAtMs,
        )

        outFile.parentFile?.mkdirs()
        manifestFile.parentFile?.mkdirs()

        val peakHeap = PeakHeap()
        val exportStart = System.currentTimeMillis()
        // Sampling starts before the store is opened, so the store's own memory counts toward the
        // peak.
        peakHeap.start()
        val summary = JdbcStore.file(Paths.get(db.absolutePath)).use { store ->
            val exporter = StreamingSampleExporter(
                source = JdbcSamplePageSource(store.records),
                limits = limits,
            )
            // The data stream is closed before the manifest is written, because the manifest is
            // built from the summary that export returns.
            val s = FileOutputStream(outFile).use { stream -> exporter.export(selector, stream) }
            FileOutputStream(manifestFile).use { stream ->
                exporter.writeManifest(
                    s, selector, "$appVersionName ($appVersionCode)", stream, exportedAtMs, ZoneId.systemDefault()
                )
            }
            s
        }
        // Captured before peakHeap.stop, so the sampler join (up to 500 ms) is left out of
        // export_elapsed_ms. elapsed_ms, read later while the JSON is built, includes it.
        val exportEnd = System.currentTimeMillis()
        peakHeap.stop()

        // Absent days and a null stopReason are written as JSON null, not omitted. File lengths
        // are read after both streams are closed.
        out.println(
            JSONObject()
                .put("command", "export")
                .put("out", outFile.absolutePath)
                .put("manifest", manifestFile.absolutePath)
                .put("scope", scope.wire)
                .put("days", days ?: JSONObject.NULL)
                .put("redaction", summary.redaction.wire)
                .put("count", summary.count)
                .put("bytes", summary.bytes)
                .put("truncated", summary.truncated)
                .put("stop_reason", summary.stopReason?.wire ?: JSONObject.NULL)
                .put("labels_included", summary.labelsIncluded)
                .put("output_bytes", outFile.length())
                .put("manifest_bytes", manifestFile.length())
                .put("elapsed_ms", System.currentTimeMillis() - exportStart)
                .put("export_elapsed_ms", exportEnd - exportStart)
                .put("peak_heap_bytes", peakHeap.peakBytes)
                .put("max_heap_bytes", Runtime.getRuntime().maxMemory())
                .toString()
        )
        return 0
    }

    private fun syntheticRecord(index: Long, postTime: Long, textChars: Int): NotificationRecord {
        // index % 10 gives 30% BLOCK (0–2), 20% SILENT (3–4) and 50% DELIVER.
        val qaDecision = when (index % 10) {
            0L, 1L, 2L -> QaDecision.BLOCK
            3L, 4L -> QaDecision.SILENT
            else -> QaDecision.DELIVER
        }
        // 每 17 条模拟一次 AI 命中
        val aiFlagged = index % 17 == 0L
        // Only unflagged DELIVER records get no rule id; all others get 100–106. Example: index 17
        // is DELIVER (17 % 10 = 7) but flagged (17 % 17 = 0), so tagId = 17 % 7 + 100 = 103.
        val tagId = if (qaDecision == QaDecision.DELIVER && !aiFlagged) null else (index % 7).toInt() + 100
        val text = buildString {
            append(
                when (index % 3) {
                    0L -> "限时秒杀 全场五折 点击领取 "
                    1L -> "Your order has shipped today "
                    else -> "Meeting 明天十点 开始 "
                },
            )
            // Pads the prefix with 'x'. The take after the block trims long prefixes, so text is
            // always exactly textChars long, and 0 yields empty text.
            while (length < textChars) append('x')
        }.take(textChars)
        val appIndex = index % 5
        // A prior applied action exists exactly when tagId does. BLOCK maps to a visibility
        // dismiss; SILENT or flagged DELIVER maps to an audio mute, applied 10 ms after posting.
        val priorAppliedAction = tagId?.let {
            ExecutedAction(
                type = if (qaDecision == QaDecision.BLOCK) ActionCodes.DISMISS else ActionCodes.MUTE,
                domain = if (qaDecision == QaDecision.BLOCK) "D_VISIBILITY" else "D_AUDIO",
                ruleId = it,
                executeAtMs = postTime,
                outcome = ActionOutcome.APPLIED,
                appliedAtMs = postTime + 10,
            )
        }
        // The key embeds the index twice, and appIndex spreads records over five packages. subText
        // appears on every fourth index, and even indexes get category promo.
        return NotificationRecord(
            appUID = AppUnit("com.example.sample$appIndex", 0),
            key = "0|com.example.sample$appIndex|$index|null|$index",
            channel = "sample",
            title = "通知标题 $index",
            text = text,
            subText = if (index % 4 == 0L) "副标题" else null,
            postTime = postTime,
            evalMs = postTime,
            type = 0,
            dismissReason = if (qaDecision == QaDecision.BLOCK) DismissReasons.RULE_DISMISS else DismissReasons.NONE,
            filterRuleIds = listOfNotNull(tagId),
            extra = mapOf(
                "app_label" to "应用$appIndex",
                "category" to if (index % 2 == 0L) "promo" else "msg",
            ),
            ranking = RankingInfo(importance = 3, rank = 4),
            machineLearning = if (aiFlagged) MachineLearningInfo(
                score = 0.93f,
                filtered = true,
                modelVersion = 1L,
                reason = "ml_spam",
            ) else MachineLearningInfo(),
            executed = listOfNotNull(priorAppliedAction),
            updateTimestamp = postTime + 5,
            evalLatencyUs = 640L,
            engineVersion = "1.0.0",
            qaDecision = qaDecision,
        )
    }

    /** 手写的 `--name value` 参数解析。 */
    private class Options(private val args: List<String>) {
        fun required(name: String): String = string(name)
            ?: throw IllegalArgumentException("缺少 --$name")

        /**
         * Uses the first occurrence of the option. The value is null when the option is last or
         * when the next token starts with "--", so "--db --out x" leaves db unset.
         */
        fun string(name: String): String? {
            val idx = args.indexOf("--$name")
            if (idx < 0) return null
            return args.getOrNull(idx + 1)?.takeIf { !it.startsWith("--") }
        }

        /**
         * Absent gives null. Present but with a missing or non-numeric value throws instead of
         * falling back to a default.
         */
        fun int(name: String): Int? =
            string(name)?.toIntOrNull() ?: if (args.contains("--$name")) {
                throw IllegalArgumentException("--$name 需要整数")
            } else null

        fun long(name: String): Long? =
            string(name)?.toLongOrNull() ?: if (args.contains("--$name")) {
                throw IllegalArgumentException("--$name 需要整数")
            } else null

        /**
         * Presence anywhere counts, including a token that follows another option, since string
         * rejects "--" values.
         */
        fun flag(name: String): Boolean = args.contains("--$name")
    }

    /**
     * 后台线程每 10ms 采样一次堆用量，记录峰值。
     */
    private class PeakHeap {
        /**
         * Written only by the sampler thread and read by the caller after stop.
         */
        var peakBytes: Long = 0
            private set
        private var thread: Thread? = null
        private val running = AtomicBoolean(false)

        fun start() {
            running.set(true)
            // Daemon, so an unstopped sampler does not keep the JVM alive. An interrupt during
            // sleep also ends the loop.
            thread = Thread {
                val memory = ManagementFactory.getMemoryMXBean()
                while (running.get()) {
                    val used = memory.heapMemoryUsage.used
                    if (used > peakBytes) peakBytes = used
                    try { Thread.sleep(10) } catch (e: InterruptedException) { break }
                }
            }.apply { isDaemon = true; start() }
        }

        /**
         * Clears the flag and waits at most 500 ms. The sampler normally notices within one 10 ms
         * sleep.
         */
        fun stop() {
            running.set(false)
            thread?.join(500)
        }
    }
}
