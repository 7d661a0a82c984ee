package com.allelor.capture.exec

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter

/**
 * Append-only JSON-Lines journal of [DecisionRow]s.
 *
 * One row per line (newline-terminated JSON object). Writes are buffered into the open
 * [BufferedWriter]; flush is issued after every write.
 *
 * Rotation happens lazily at write time: once the on-disk file size reaches
 * [maxBytes], the current file is renamed to `decisions.jsonl.1` and a new file is
 * opened. The previous `.1` file is overwritten (only the most recent
 * predecessor is kept).
 *
 * Thread safety: all operations are synchronized on a private lock, so
 * concurrent writers receive serialized access.
 */
class DecisionJournal(
    private val file: File,
    private val maxBytes: Long = DEFAULT_MAX_BYTES,
) {

    private var writer: BufferedWriter? = null
    private val lock = Any()

    /** Number of rows written by this instance since construction or the last [truncate]. */
    var writtenLines: Long = 0
        private set

    /** Append a single [row] to the journal. Rotation kicks in lazily if size ≥ [maxBytes]. */
    fun write(row: DecisionRow) {
        // The row is serialized before taking the lock, so the lock is held only for file I/O.
        val payload = row.toJsonLine()
        synchronized(lock) {
            rotateIfNeeded()
            val w = writer ?: openWriter().also { writer = it }
            w.write(payload)
            w.newLine()
            // Flushing every row keeps file.length() current, which the size check in
            // rotateIfNeeded relies on.
            w.flush()
            writtenLines += 1
        }
    }

    /**
     * Truncate the live file to zero length, creating it if it does not exist,
     * and reset [writtenLines].
     */
    fun truncate() {
        synchronized(lock) {
            runCatching { writer?.close() }
            writer = null
            file.parentFile?.mkdirs()
            // Opening with append = false cuts the file to zero length, then it is closed at once.
            runCatching { FileOutputStream(file, /* append = */ false).close() }
            writtenLines = 0
        }
    }

    /** Flush + close the underlying writer. A later write reopens the file. */
    fun close() {
        synchronized(lock) {
            runCatching { writer?.flush() }
            runCatching { writer?.close() }
            writer = null
        }
    }

    fun file(): File = file

    private fun openWriter(): BufferedWriter {
        file.parentFile?.mkdirs()
        val stream = FileOutputStream(file, /* append = */ true)
        return BufferedWriter(OutputStreamWriter(stream, Charsets.UTF_8), 8 * 1024)
    }

    private fun rotateIfNeeded() {
        // The check runs before the row is appended, so the file can exceed maxBytes by up to one
        // row. Rotation does not reset writtenLines.
        if (!file.exists() || file.length() < maxBytes) return
        // The writer is dropped before the rename so the next write opens a fresh file under the
        // original name.
        runCatching { writer?.close() }
        writer = null
        val rolled = File(file.parentFile, file.name + ROLLED_SUFFIX)
        // Any old predecessor is removed first, so only one rolled file remains.
        if (rolled.exists()) rolled.delete()
        file.renameTo(rolled)
    }

    companion object {
        /** Canonical filename of the journal. */
        const val FILE_NAME = "decisions.jsonl"

        /** Rollover suffix. Exactly one predecessor is ever kept. */
        const val ROLLED_SUFFIX = ".1"

        /**
         * Default rotation threshold — `4 MiB`. Tunable per construction.
         */
        const val DEFAULT_MAX_BYTES = 4L * 1024 * 1024
    }
}
