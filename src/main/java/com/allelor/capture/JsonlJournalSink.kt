package com.allelor.capture

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets

/**
 * 把事件以 JSONL（每行一个 JSON）追加写入本地文件。
 *
 * 文件达到 [maxBytes] 后滚动为 `<name>.1`（覆盖已有的旧份），再写入新文件。
 *
 * @param id  sink 的 ID。
 */
class JsonlJournalSink(
    private val file: File,
    private val maxBytes: Long = DEFAULT_MAX_BYTES,
    override val id: String = DEFAULT_ID
) : NotifyEventSink {

    /** 所有文件 I/O 串行化。 */
    private val lock = Any()

    /** 当前 writer，首次写入时打开。 */
    private var writer: BufferedWriter? = null

    /** 已写入的行数。 */
    var writtenLines: Long = 0
        private set

    override fun onEvent(event: NotifyEvent) {
        // Serialization runs outside the lock, so only the file I/O is serialized.
        val line = NotifyEventJson.toJson(event)
        synchronized(lock) {
            // Rotation is checked by on-disk length before each write, so a file can exceed
            // maxBytes by up to one line.
            rotateIfNeeded()
            val w = writer ?: openWriter().also { writer = it }
            w.write(line)
            w.newLine()
            // Flushing every line keeps file.length() current for the next rotation check.
            w.flush()
            writtenLines++
        }
    }

    /** 刷新并关闭 writer，忽略其中的异常。 */
    fun close() {
        // After close, the next onEvent reopens the file in append mode.
        synchronized(lock) {
            runCatching { writer?.flush() }
            runCatching { writer?.close() }
            writer = null
        }
    }

    /** 以追加模式打开 UTF-8 writer，必要时先创建父目录。 */
    private fun openWriter(): BufferedWriter {
        file.parentFile?.mkdirs()
        return BufferedWriter(
            OutputStreamWriter(FileOutputStream(file, /* append = */ true), StandardCharsets.UTF_8),
            8 * 1024
        )
    }

    /** 文件达到上限时，关闭 writer 并将其改名为 <name>.1（已存在则先删除）。 */
    private fun rotateIfNeeded() {
        if (!file.exists() || file.length() < maxBytes) return
        runCatching { writer?.close() }
        writer = null
        val rolled = File(file.parentFile, file.name + ROLLED_SUFFIX)
        // Only one rolled copy is kept; any older one is discarded.
        if (rolled.exists()) rolled.delete()
        file.renameTo(rolled)
    }

    companion object {
        /** 默认单文件上限：4 MiB。 */
        const val DEFAULT_MAX_BYTES: Long = 4L * 1024 * 1024

        /** 默认 id。 */
        const val DEFAULT_ID: String = "jsonl-journal"

        /** 滚动后旧文件的后缀。 */
        const val ROLLED_SUFFIX: String = ".1"
    }
}
