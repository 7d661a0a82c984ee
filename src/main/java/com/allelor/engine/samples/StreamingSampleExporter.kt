/*
 * Streams matching notification records as newline-terminated sample lines, paging the source by a
 * (postTime, id) cursor so only one page is held at a time. Each match is encoded with the
 * selector's redaction and optional label and counted against the row and byte caps, either of
 * which ends the export early. The summary reports the totals and the stop reason.
 */
package com.allelor.engine.samples

import com.allelor.engine.QaDecision
import com.allelor.engine.record.NotificationRecord
import com.allelor.engine.store.HistoryFilter
import java.io.BufferedWriter
import java.io.OutputStream
import java.io.OutputStreamWriter

/**
 * 通用 [SamplePageSource] 上的流式导出实现。
 *
 * - **内存为常数**：一次只攥一页（[SampleLimits.pageSize] 条）。
 * - **封顶**：条数达到 [SampleLimits.maxCount] 或体积超过 [SampleLimits.maxBytes] 时提前停止。
 * - **日期过滤**：`days` 换算成「时间下限」随分页请求下推给 `source.page`。
 */
class StreamingSampleExporter(
    private val source: SamplePageSource,
    private val labels: SampleLabelSource = NoSampleLabels,
    private val limits: SampleLimits = SampleLimits.DEFAULT,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) : SampleExporter {

    override fun export(selector: SampleSelector, out: OutputStream): ExportSummary {
        // Lower time bound in ms: days = 7 subtracts 7 × 86,400,000 = 604,800,000 ms from now.
        // Null days leaves it null, so no time bound is applied.
        val sinceMs = selector.days?.let { nowMs() - it * DAY_MS }
        // Only FILTERED scope narrows by decision (BLOCK, SILENT) at the source; AI_FLAGGED is
        // narrowed locally in matches.
        val filter = HistoryFilter(
            if (selector.scope == SampleScope.FILTERED) listOf(QaDecision.BLOCK, QaDecision.SILENT) else null
        )
        val writer = BufferedWriter(OutputStreamWriter(out, Charsets.UTF_8), 16384)
        var rows = 0
        var bytes = 0L
        var anyLabel = false
        var stopReason: StopReason? = null
        var stoppedEarly = false

        var cursorTime: Long? = null
        var cursorId: Long? = null
        loop@ while (true) {
            val page = source.page(
                SamplePageRequest(
                    filter,
                    sinceMs,
                    null,
                    cursorTime,
                    cursorId,
                    limits.pageSize,
                )
            )
            if (page.isEmpty()) break

            for (record in page) {
                if (!matches(record, selector, sinceMs)) continue

                // 写入前先判条数上限：已满则这条不再写出
                if (rows >= limits.maxCount) {
                    // This is reached only when another matching record exists, so exactly
                    // maxCount rows with nothing after is not marked truncated.
                    stoppedEarly = true
                    stopReason = StopReason.COUNT_LIMIT
                    break@loop
                }

                val label = if (selector.includeLabels) labels.labelOf(record) else null
                val line = SampleLine.encode(record, selector.redaction, label)
                writeLine(writer, line)
                // The byte count adds the encoded line length plus one for the newline.
                rows++
                bytes += line.toByteArray().size.toLong() + 1L
                // labelsIncluded records whether a written line actually carried a label, not just
                // the includeLabels flag.
                if (SampleLine.hasLabel(label)) anyLabel = true

                // Checked after writing, so the line that crosses maxBytes is already output and
                // the total can exceed the cap by one line.
                if (bytes > limits.maxBytes) {
                    stoppedEarly = true
                    stopReason = StopReason.SIZE_LIMIT
                    break@loop
                }
            }

            // The cursor advances from the page's last record even if it did not match, so skipped
            // records still move paging forward.
            val last = page.last()
            cursorTime = last.postTime
            cursorId = last.id
            // 不足一页说明已到尽头；省掉一次注定为空的查询
            if (page.size < limits.pageSize) break
        }

        // Flushed but not closed, so the caller's stream stays open.
        writer.flush()
        return ExportSummary(
            count = rows,
            bytes = bytes,
            truncated = stoppedEarly,
            stopReason = stopReason,
            redaction = selector.redaction,
            labelsIncluded = anyLabel,
        )
    }

    /** 范围过滤：AI_FLAGGED 只要被模型过滤的记录；再按时间下限筛。 */
    private fun matches(record: NotificationRecord, selector: SampleSelector, sinceMs: Long?): Boolean {
        if (selector.scope == SampleScope.AI_FLAGGED && !record.machineLearning.filtered) return false
        if (sinceMs != null && record.postTime < sinceMs) return false
        return true
    }

    private fun writeLine(writer: BufferedWriter, line: String) {
        writer.write(line)
        writer.write("\n")
    }

    private companion object {
        const val DAY_MS = 86_400_000L
    }
}
