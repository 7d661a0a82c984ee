/*
 * Interface for writing selected samples to any OutputStream and returning an ExportSummary. The
 * default writeManifest passes that summary to SampleManifest.write, so export must complete
 * first.
 */
package com.allelor.engine.samples

import org.json.JSONException
import java.io.IOException
import java.io.OutputStream
import java.time.ZoneId

/**
 * 样本导出能力抽象。
 *
 * 出口统一走 `OutputStream`，测试与导出链路共用。
 */
interface SampleExporter {

    /**
     * 依据 [selector] 挑出样本并写入 [out]；返回本次导出的元数据汇总。
     */
    @Throws(IOException::class, JSONException::class)
    fun export(selector: SampleSelector, out: OutputStream): ExportSummary

    /**
     * 与 [export] 对应的单文件 manifest 写出；调用方在确认 [summary] 后再调用。
     * appVersion 以字符串传入。
     */
    @Throws(IOException::class, JSONException::class)
    fun writeManifest(
        summary: ExportSummary,
        selector: SampleSelector,
        appVersion: String,
        out: OutputStream,
        exportedAtMs: Long = System.currentTimeMillis(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ) {
        // Time and zone defaults exist only here; CLI callers pass both explicitly.
        SampleManifest.write(summary, selector, appVersion, out, exportedAtMs, zoneId)
    }
}
