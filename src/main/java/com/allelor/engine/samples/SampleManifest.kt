/*
 * Writes the export manifest as one UTF-8 JSON line to a caller-supplied stream. Every require
 * check runs before any byte is written, so bad arguments throw IllegalArgumentException and leave
 * the stream untouched. After the checks it builds the object, converts both timestamps with the
 * given zone, nests the scope and days under filters, appends a newline, writes and flushes. The
 * stream is not closed, so the caller still owns it.
 */
package com.allelor.engine.samples

import java.io.IOException
import java.io.OutputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONException
import org.json.JSONObject

/**
 * Manifest 写入器。把"导出元信息"写成一行 JSON。
 *
 * - schema（固定 `nf-samples/1`）。
 * - [exportedAtMs] / [SampleSelector.consentAtMs] 以 [zoneId] 时区的 ISO 8601 带偏移
 *   字符串写出。
 * - [appVersion] = `"<versionName> (<versionCode>)"`，由调用方拼。
 * - `stop_reason` 仅当 `truncated == true` 时输出。
 * - `contributor_id` 仅当非 null 时输出。
 */
object SampleManifest {
    const val SCHEMA: String = "nf-samples/1"

    /**
     * 写 manifest 到 [out]。
     *
     * @param appVersion `"<versionName> (<versionCode>)"`，需调用方拼好。
     * @param exportedAtMs 生成时刻（ms 时间戳），通常 `System.currentTimeMillis()`。
     * @param zoneId 时区；默认系统时区。
     */
    @Throws(IOException::class, JSONException::class)
    fun write(
        summary: ExportSummary,
        selector: SampleSelector,
        appVersion: String,
        out: OutputStream,
        exportedAtMs: Long,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ) {
        // The check needs three dot-separated numbers, a space and a number in parentheses: "1.4.2
        // (57)" passes, while "1.4 (57)" and "1.4.2-beta (57)" fail.
        require(APP_VERSION_PATTERN.matches(appVersion)) {
            "app_version 必须是 \"<versionName> (<versionCode>)\" 形式，收到 \"$appVersion\""
        }
        require(selector.consentAtMs > 0) { "consent_at 缺失，不许导出" }
        require(exportedAtMs > 0) { "exported_at 必须是有效时刻" }
        // A stop reason is required only when truncated is true; an untruncated summary passes
        // whatever its reason.
        require(!summary.truncated || summary.stopReason != null) {
            "truncated=true 时必须有 stop_reason"
        }

        val o = JSONObject()
        o.put("schema", SCHEMA)
        o.put("exported_at", iso(exportedAtMs, zoneId))
        o.put("app_version", appVersion)
        o.put("count", summary.count)
        o.put("redaction", summary.redaction.wire)
        o.put("consent_at", iso(selector.consentAtMs, zoneId))
        // contributor_id is left out when null, while days below is written as an explicit null.
        selector.contributorId?.let { o.put("contributor_id", it) }
        o.put("labels_included", summary.labelsIncluded)
        o.put("truncated", summary.truncated)
        if (summary.truncated) {
            o.put("stop_reason", summary.stopReason?.wire ?: JSONObject.NULL)
        }
        val f = JSONObject()
        f.put("scope", selector.scope.wire)
        f.put("days", selector.days ?: JSONObject.NULL)
        o.put("filters", f)

        // The trailing newline ends the manifest line, and flush pushes the bytes out without
        // closing the stream.
        val bytes = (o.toString() + "\n").toByteArray(Charsets.UTF_8)
        out.write(bytes)
        out.flush()
    }

    /**
     * The pattern drops milliseconds and prints the zone offset, with "Z" for a zero offset and a
     * form like "+08:00" otherwise.
     */
    private val ISO_OFFSET = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")

    private fun iso(epochMs: Long, zoneId: ZoneId): String =
        ISO_OFFSET.format(Instant.ofEpochMilli(epochMs).atZone(zoneId))

    /** `"<versionName> (<versionCode>)"` 形式校验规则；不暴露给外部。 */
    private val APP_VERSION_PATTERN = Regex("""^[0-9]+\.[0-9]+\.[0-9]+ \([0-9]+\)$""")
}
