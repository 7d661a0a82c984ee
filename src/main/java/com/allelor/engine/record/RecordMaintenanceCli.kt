/*
 * Parses a subcommand plus --key value pairs, opens a file-backed JdbcStore at the absolute --db
 * path, runs one export, cleanup, record seeding, queue seeding or count pass against it, and
 * prints a single JSON object describing the outcome. run only returns an exit code, so main alone
 * ends the process. Bad input surfaces as IllegalArgumentException and becomes code 2. Every
 * command closes its store through use and then returns 0.
 */
package com.allelor.engine.record

import com.allelor.engine.store.JdbcStore
import java.io.File
import java.io.PrintStream
import java.nio.file.Paths
import org.json.JSONObject

/** Command-line tool for record export, cleanup, seeding and stats. */
object RecordMaintenanceCli {
    @JvmStatic
    fun main(args: Array<String>) {
        val out = System.out
        val err = System.err
        val exitCode = run(args, out, err)
        // A zero code skips exitProcess and lets main return normally.
        if (exitCode != 0) {
            kotlin.system.exitProcess(exitCode)
        }
    }

    /** @return process exit code, without calling [System.exit]. */
    fun run(args: Array<String>, out: PrintStream, err: PrintStream = System.err): Int {
        // With no subcommand the usage text goes to err, and the code is 2, the same code used for
        // unknown commands and bad options.
        if (args.isEmpty()) {
            err.println(usage())
            return 2
        }
        // Each handler gets only the arguments after the subcommand, parsed into Options.
        return try {
            when (args[0]) {
                "export" -> export(Options(args.drop(1)), out)
                "cleanup" -> cleanup(Options(args.drop(1)), out)
                "seed" -> seed(Options(args.drop(1)), out)
                "queue-seed" -> queueSeed(Options(args.drop(1)), out)
                "stats" -> stats(Options(args.drop(1)), out)
                else -> {
                    err.println("unknown command: ${args[0]}")
                    2
                }
            }
        } catch (e: IllegalArgumentException) {
            // NumberFormatException from a non-numeric option value is a subclass of
            // IllegalArgumentException, so it ends here along with missing or malformed options;
            // any other exception propagates out of run.
            err.println("error: ${e.message}")
            2
        }
    }

    private fun export(options: Options, out: PrintStream): Int {
        val dbFile = File(options.required("db"))
        val outFile = File(options.required("out"))
        // The absolute form of the db path is used both to open the store and in the printed JSON.
        JdbcStore.file(Paths.get(dbFile.absolutePath)).use { store ->
            val exporter = StreamingRecordExporter(JdbcRecordPageSource(store.records))
            // An unset limit or max-bytes means no cap in the exporter, while page-size falls back
            // to 200 records per page.
            val result = exporter.export(
                ExportOptions(
                    limit = options.intOrNull("limit"),
                    fromMs = options.longOrNull("from-ms"),
                    toMs = options.longOrNull("to-ms"),
                    pageSize = options.intOrNull("page-size") ?: 200,
                    maxBytes = options.longOrNull("max-bytes"),
                ),
                outFile,
            )
            // JSONObject.put with a plain null would drop the key, so JSONObject.NULL keeps
            // first_eval_ms and last_eval_ms present when nothing was written.
            out.println(
                JSONObject()
                    .put("command", "export")
                    .put("db", dbFile.absolutePath)
                    .put("out", outFile.absolutePath)
                    .put("records", result.records)
                    .put("bytes", result.bytes)
                    .put("truncated", result.truncated)
                    .put("first_eval_ms", result.firstEvalMs ?: JSONObject.NULL)
                    .put("last_eval_ms", result.lastEvalMs ?: JSONObject.NULL)
                    .toString(),
            )
        }
        return 0
    }

    private fun cleanup(options: Options, out: PrintStream): Int {
        val dbFile = File(options.required("db"))
        // When both spellings are given, keep-days wins over retention-days and max-records wins
        // over max-rows; if neither spelling of a pair is given, null is passed on, and now-ms
        // defaults to the current clock.
        JdbcStore.file(Paths.get(dbFile.absolutePath)).use { store ->
            val result = RecordMaintenance.cleanup(
                store = store,
                nowMs = options.longOrNull("now-ms") ?: System.currentTimeMillis(),
                retentionDays = options.intOrNull("keep-days") ?: options.intOrNull("retention-days"),
                maxRows = options.intOrNull("max-records") ?: options.intOrNull("max-rows"),
            )
            out.println(
                JSONObject()
                    .put("command", "cleanup")
                    .put("db", dbFile.absolutePath)
                    .put("deleted", result.deleted)
                    .put("deleted_queue", result.deletedQueue)
                    .put("remaining", result.remaining)
                    .put("retention_days", result.retentionDays)
                    .put("max_rows", result.maxRows)
                    .toString(),
            )
        }
        return 0
    }

    private fun seed(options: Options, out: PrintStream): Int {
        val dbFile = File(options.required("db"))
        // count is required and must parse as Int, so a bad value fails before the store is
        // opened.
        val rows = options.required("count").toInt()
        // Defaults handed to RecordMaintenance.seed are spacing-ms 1000, old-count 0 and old-days
        // 8.
        JdbcStore.file(Paths.get(dbFile.absolutePath)).use { store ->
            val inserted = RecordMaintenance.seed(
                store = store,
                count = rows,
                nowMs = options.longOrNull("now-ms") ?: System.currentTimeMillis(),
                spacingMs = options.longOrNull("spacing-ms") ?: 1_000,
                oldCount = options.intOrNull("old-count") ?: 0,
                oldDays = options.intOrNull("old-days") ?: 8,
            )
            out.println(
                JSONObject()
                    .put("command", "seed")
                    .put("db", dbFile.absolutePath)
                    .put("inserted", inserted)
                    .toString(),
            )
        }
        return 0
    }

    /**
     * Writes synthetic action-queue rows directly: finished rows are backdated and marked DONE,
     * while pending rows are due one minute after nowMs. Both counts default to 0, so with no
     * options nothing is inserted.
     */
    private fun queueSeed(options: Options, out: PrintStream): Int {
        val dbFile = File(options.required("db"))
        val finished = options.intOrNull("finished") ?: 0
        val pending = options.intOrNull("pending") ?: 0
        val ageDays = options.intOrNull("age-days") ?: 8
        val nowMs = options.longOrNull("now-ms") ?: System.currentTimeMillis()
        JdbcStore.file(Paths.get(dbFile.absolutePath)).use { store ->
            var inserted = 0
            repeat(finished) { i ->
                val at = nowMs - ageDays * 86_400_000L - i * 1_000L
                val id = store.actionQueue.enqueue(
                    actionType = 0,
                    notificationKey = "synthetic|finished-$i",
                    recordId = 0,
                    actionJson = "{\"synthetic\":true}",
                    executeAtMs = at,
                    createdAtMs = at,
                )
                // The id from enqueue is needed to move the new row to DONE, whereas pending rows
                // keep whatever state enqueue gives them.
                store.actionQueue.markState(id, "DONE")
                inserted += 1
            }
            repeat(pending) { i ->
                store.actionQueue.enqueue(
                    actionType = 0,
                    notificationKey = "synthetic|pending-$i",
                    recordId = -1,
                    actionJson = "{\"synthetic\":true}",
                    executeAtMs = nowMs + 60_000,
                    createdAtMs = nowMs,
                )
                inserted += 1
            }
            out.println(
                JSONObject()
                    .put("command", "queue-seed")
                    .put("db", dbFile.absolutePath)
                    .put("inserted", inserted)
                    .put("finished", finished)
                    .put("pending", pending)
                    .put("age_days", ageDays)
                    .toString(),
            )
        }
        return 0
    }

    private fun stats(options: Options, out: PrintStream): Int {
        val dbFile = File(options.required("db"))
        JdbcStore.file(Paths.get(dbFile.absolutePath)).use { store ->
            val records = count(store, "SELECT COUNT(*) FROM notification_records")
            val queue = count(store, "SELECT COUNT(*) FROM action_queue")
            val pending = count(store, "SELECT COUNT(*) FROM action_queue WHERE state = 'PENDING'")
            // A missing schema_version meta entry is printed as JSON null.
            out.println(
                JSONObject()
                    .put("command", "stats")
                    .put("db", dbFile.absolutePath)
                    .put("records", records)
                    .put("action_queue", queue)
                    .put("action_queue_pending", pending)
                    .put("schema_version", store.meta("schema_version") ?: JSONObject.NULL)
                    .toString(),
            )
        }
        return 0
    }

    /**
     * Runs one scalar query on the store's connection and closes both the statement and the result
     * set; a query returning no row reads as 0.
     */
    private fun count(store: JdbcStore, sql: String): Long =
        store.database.connection.createStatement().use { stmt ->
            stmt.executeQuery(sql).use { rs -> if (rs.next()) rs.getLong(1) else 0L }
        }

    /**
     * Keys are stored without their leading dashes. An absent key yields null, except through
     * required, which throws.
     */
    private class Options(private val values: Map<String, String>) {
        constructor(args: List<String>) : this(parse(args))

        fun required(key: String): String =
            values[key] ?: throw IllegalArgumentException("missing --$key")

        /**
         * A present but non-numeric value throws NumberFormatException rather than returning null.
         */
        fun intOrNull(key: String): Int? = values[key]?.toInt()
        fun longOrNull(key: String): Long? = values[key]?.toLong()

        companion object {
            // Consumes arguments strictly in pairs, and each key must start with --. Example:
            // [--db, a.db, --limit, 5] gives {db=a.db, limit=5}. A repeated key keeps its last
            // value, and a value that itself starts with -- is taken as a value, not a key.
            private fun parse(args: List<String>): Map<String, String> {
                val out = LinkedHashMap<String, String>()
                var i = 0
                while (i < args.size) {
                    val key = args[i]
                    require(key.startsWith("--")) { "unexpected argument: $key" }
                    // A trailing key with no value, as in [--db], fails here.
                    val value = args.getOrNull(i + 1) ?: throw IllegalArgumentException("missing value for --${key.removePrefix("--")}")
                    out[key.removePrefix("--")] = value
                    i += 2
                }
                return out
            }
        }
    }

    /**
     * Printed only when no subcommand is given; an unknown command reports just its name.
     */
    private fun usage(): String =
        "usage: export|cleanup|seed|queue-seed|stats ..."
}
