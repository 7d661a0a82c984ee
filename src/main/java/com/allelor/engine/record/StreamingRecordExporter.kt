/*
 * Turns pages from a RecordPageSource into newline-terminated JSON lines. The OutputStream and
 * File overloads both feed the sink overload. That overload applies the record limit and byte
 * budget, advances the cursor, and gathers the count, byte total and first and last evalMs into an
 * ExportResult. Its truncated flag says whether matching data was left unwritten.
 */
package com.allelor.engine.record

import com.allelor.engine.store.HistoryFilter
import java.io.File
import java.io.OutputStream
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * JSONL exporter. Pages through the source using the (evalMs, id) of the
 * last written record as the cursor, so memory stays bounded by
 * [ExportOptions.pageSize].
 */
class StreamingRecordExporter(private val source: RecordPageSource) {
    fun export(options: ExportOptions, output: OutputStream): ExportResult {
        val writer = output.bufferedWriter()
        // The stream is flushed but not closed, which leaves closing to the caller; the File
        // overload does so through use.
        return export(options) { line ->
            writer.write(line)
            writer.write("\n")
        }.also { writer.flush() }
    }

    fun export(options: ExportOptions, file: File): ExportResult {
        file.parentFile?.mkdirs()
        file.outputStream().buffered().use { return export(options, it) }
    }

    /** Sink form; each encoded line is passed to [sink]. */
    fun export(options: ExportOptions, sink: (String) -> Unit): ExportResult {
        val filter =
            HistoryFilter(
                fromMs = options.fromMs,
                toMs = options.toMs,
            )
        var writtenRecords = 0
        var writtenBytes = 0L
        var firstEvalMs: Long? = null
        var lastEvalMs: Long? = null
        var cursorMs: Long? = null
        var cursorId: Long? = null
        var truncated = false

        while (true) {
            val page = source.page(filter, cursorMs, cursorId, options.pageSize)
            if (page.isEmpty()) break
            var acceptedOnPage = 0
            for (record in page) {
                if ((options.limit != null && writtenRecords >= options.limit)) {
                    truncated = true
                    break
                }
                val line = encodeLine(record, options)
                // Each line costs its UTF-8 size plus one byte for the newline. Example: with
                // maxBytes 100 and 90 already written, a 10-byte line costs 11, and 101 > 100 ends
                // the export.
                val lineBytes = line.toByteArray(Charsets.UTF_8).size + 1L
                if (options.maxBytes != null && writtenBytes + lineBytes > options.maxBytes) {
                    truncated = true
                    break
                }
                sink(line)
                writtenRecords++
                writtenBytes += lineBytes
                acceptedOnPage++
                if (firstEvalMs == null) firstEvalMs = record.evalMs
                lastEvalMs = record.evalMs
            }
            // The cursor is the last accepted record, not the page's last one. If a page's first
            // record is rejected, no cursor exists and the export counts as truncated.
            val nextCursorRecord = page.getOrNull(acceptedOnPage - 1)
            if (nextCursorRecord == null) {
                truncated = true
                break
            }
            cursorMs = nextCursorRecord.evalMs
            cursorId = nextCursorRecord.id
            // A page shorter than pageSize is taken as the end of the data.
            if (truncated || page.size < options.pageSize) break
        }

        // The limit may have been reached exactly at the end of the data;
        // probe one more record to decide whether the export was truncated.
        if (!truncated && options.limit != null && writtenRecords >= options.limit &&
            (cursorMs != null || cursorId != null)
        ) {
            // A one-record page after the cursor decides truncation; the cursor check ensures at
            // least one record was written.
            truncated = source.page(filter, cursorMs, cursorId, 1).isNotEmpty()
        }
        return ExportResult(writtenRecords, writtenBytes, truncated, firstEvalMs, lastEvalMs)
    }

    private fun encodeLine(record: NotificationRecord, options: ExportOptions): String {
        val obj = RecordJson.encode(record)
        // qa_decision, set from the decision's wire value, is added to the RecordJson fields only
        // when qaDecisionAlias is on.
        if (options.qaDecisionAlias) obj.put("qa_decision", record.qaDecision.wire)
        return obj.toString()
    }
}
