package com.allelor.capture.android

import android.content.Context

import com.allelor.capture.CaptureDiagnostics
import com.allelor.capture.CaptureGateway
import com.allelor.capture.JsonlJournalSink

import java.io.File

/**
 * Android 实现：获取捕获层 journal sink 与诊断接收器的入口点。
 *
 * 设计说明（Design notes）：
 *   - 进程范围的单例，在首次调用 [ensureInstalled] 时延迟创建。
 *
 * 线程安全性（Thread safety）：
 *   - 字段为 `@Volatile`；安装过程在本对象上加锁，保证只安装一次。
 */
object CaptureJournal {
    const val DIR_NAME = "capture"
    const val FILE_NAME = "events.jsonl"
    const val DIAGNOSTICS_FILE_NAME = "diagnostics.jsonl"

    @Volatile private var sink: JsonlJournalSink? = null
    @Volatile private var diagnostics: CaptureDiagnostics? = null

    /** 返回 [context] 下的 journal 文件，但不主动创建该文件。 */
    fun journalFile(context: Context): File =
        File(captureDir(context), FILE_NAME)

    /** 返回 [context] 下的诊断 jsonl 文件，但不主动创建该文件。 */
    fun diagnosticsFile(context: Context): File =
        File(captureDir(context), DIAGNOSTICS_FILE_NAME)

    /**
     * applicationContext ties both files to the app files directory, whatever context is passed.
     */
    private fun captureDir(context: Context): File =
        File(context.applicationContext.filesDir, DIR_NAME)

    /**
     * 在带有 app files 目录下 `capture/events.jsonl` 的 [JsonlJournalSink] 上
     * [CaptureGateway.installSink]，并将 `capture/diagnostics.jsonl` 上的 [CaptureDiagnostics]
     * 注册为抑制事件监听器。安装是幂等（idempotent）的；重复调用返回已缓存的 sink。
     */
    fun ensureInstalled(context: Context): JsonlJournalSink =
        sink ?: synchronized(this) {
            // The second check inside the lock makes concurrent first calls install exactly one
            // sink and one listener.
            sink ?: run {
                // If either constructor throws, no field is set and the next call retries.
                val newSink = JsonlJournalSink(journalFile(context.applicationContext))
                val newDiagnostics = CaptureDiagnostics(diagnosticsFile(context.applicationContext))
                CaptureGateway.addSuppressedListener(newDiagnostics)
                CaptureGateway.installSink(newSink)
                // diagnostics is written before sink. A caller that sees a non-null sink through
                // current() therefore also sees diagnostics.
                diagnostics = newDiagnostics
                sink = newSink
                newSink
            }
        }

    /** 返回 [ensureInstalled] 安装的 [JsonlJournalSink]，若无则返回 null。 */
    fun current(): JsonlJournalSink? = sink

    /** 返回已安装的诊断接收器，若无则返回 null。 */
    fun currentDiagnostics(): CaptureDiagnostics? = diagnostics
}
