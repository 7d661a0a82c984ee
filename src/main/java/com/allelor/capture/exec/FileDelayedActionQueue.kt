/*
 * Keeps delayed actions in an insertion-ordered map and mirrors every change to a journal file
 * with one record per line, so the map can be rebuilt after a restart. The constructor replays the
 * file through load before any call can run. enqueue, markState and markExecuted update the map
 * first and then append one record each, while due, get and snapshot read only the map. A single
 * lock guards the map, the id counter and the lazily opened writer, and clear empties both the map
 * and the file.
 */
package com.allelor.capture.exec

import com.allelor.capture.NotifyEventJson
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter

/**
 * Append-only JSONL delayed-action journal.
 * Records enqueue/state/execute transitions; replay on load rebuilds
 * in-memory state.
 */
class FileDelayedActionQueue(private val file: File) : DelayedActionQueue {
    private val lock = Any()
    /**
     * Insertion order is kept, so snapshot lists entries in the order they were first enqueued or
     * replayed.
     */
    private val entries = LinkedHashMap<Long, QueuedActionEntry>()
    /**
     * Next id handed out when an entry arrives without a positive id; it is kept above every id
     * seen so far.
     */
    private var nextId: Long = 1L
    /**
     * Opened on the first append and reused; clear closes it and sets it to null so the next
     * append reopens the truncated file.
     */
    private var writer: BufferedWriter? = null

    init { load() }

    override fun enqueue(entry: QueuedActionEntry): Long = synchronized(lock) {
        // A caller-supplied positive id is kept: enqueueing id 7 when nextId is 3 moves nextId to
        // 8, while id 0 takes 3 and moves nextId to 4.
        val id = if (entry.id > 0L) entry.id else nextId
        nextId = maxOf(nextId, id + 1L)
        // Attempts restart at 0 even if the incoming entry carried a count, which matches replay,
        // where an enqueue record also starts from zero.
        val stored = entry.copy(id = id, state = entry.state, attempts = 0)
        entries[id] = stored
        append(
            buildString {
                append("{\"op\":\"enqueue\",\"id\":").append(id)
                append(",\"key\":").append(NotifyEventJson.quote(entry.notificationKey))
                append(",\"type\":").append(entry.actionType)
                // A null rule id is written as bare null, which numberField reads back as null
                // because it finds no digits.
                append(",\"rule_id\":").append(entry.ruleId ?: "null")
                append(",\"execute_at_ms\":").append(entry.executeAtMs)
                append(",\"created_at_ms\":").append(entry.createdAtMs)
                append(",\"state\":").append(NotifyEventJson.quote(entry.state)).append("}")
            },
        )
        id
    }

    /**
     * Unknown ids are ignored and nothing is journaled; each known hit counts as one more attempt.
     */
    override fun markState(id: Long, state: String) = synchronized(lock) {
        entries[id]?.let {
            entries[id] = it.copy(state = state, attempts = it.attempts + 1)
            append("{\"op\":\"state\",\"id\":$id,\"state\":\"$state\"}")
        }
        Unit
    }

    /**
     * Works like markState but also records the outcome and applied time; replay counts this
     * record as one attempt too.
     */
    override fun markExecuted(id: Long, state: String, outcome: String, appliedAtMs: Long) = synchronized(lock) {
        entries[id]?.let {
            entries[id] = it.copy(
                state = state, attempts = it.attempts + 1,
                outcome = outcome, appliedAtMs = appliedAtMs,
            )
            append(
                "{\"op\":\"executed\",\"id\":$id,\"state\":\"$state\",\"outcome\":\"$outcome\",\"applied_at_ms\":$appliedAtMs}",
            )
        }
        Unit
    }

    /**
     * Returns only PENDING entries whose time has come, earliest first: times 5, 3 and 9 with
     * nowMs 6 and limit 1 yield the entry at 3. Ties keep map order because sortedBy is stable.
     */
    override fun due(nowMs: Long, limit: Int): List<QueuedActionEntry> = synchronized(lock) {
        entries.values
            .filter { it.state == "PENDING" && it.executeAtMs <= nowMs }
            .sortedBy { it.executeAtMs }
            .take(limit)
    }

    override fun get(id: Long): QueuedActionEntry? = synchronized(lock) { entries[id] }

    override fun snapshot(): List<QueuedActionEntry> = synchronized(lock) { entries.values.toList() }

    /**
     * nextId is left unchanged, so ids issued after a clear do not restart at 1.
     */
    override fun clear() = synchronized(lock) {
        entries.clear()
        runCatching { writer?.flush() }
        runCatching { writer?.close() }
        writer = null
        file.parentFile?.mkdirs()
        // Opening without append mode truncates the journal to zero length.
        runCatching { FileOutputStream(file, false).close() }
        Unit
    }

    fun file(): File = file

    private fun load() {
        if (!file.isFile) return
        // Lines are applied in file order, so a state or executed record only takes effect after
        // its enqueue record; lines that fail to parse are skipped silently.
        file.forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            runCatching {
                val op = stringField(line, "op") ?: return@runCatching
                val id = numberField(line, "id") ?: return@runCatching
                when (op) {
                    "enqueue" -> {
                        val stored = QueuedActionEntry(
                            id = id,
                            notificationKey = stringField(line, "key") ?: "",
                            actionType = (numberField(line, "type") ?: 0).toInt(),
                            ruleId = numberField(line, "rule_id"),
                            executeAtMs = numberField(line, "execute_at_ms") ?: 0L,
                            createdAtMs = numberField(line, "created_at_ms") ?: 0L,
                            state = stringField(line, "state") ?: "PENDING",
                        )
                        // A repeated enqueue for the same id replaces the earlier entry and its
                        // attempt count.
                        entries[id] = stored
                        nextId = maxOf(nextId, id + 1L)
                    }
                    "state" -> stringField(line, "state")?.let { state ->
                        entries[id]?.let {
                            entries[id] = it.copy(state = state, attempts = it.attempts + 1)
                        }
                    }
                    "executed" -> {
                        // An executed record without a state replays as DONE.
                        val state = stringField(line, "state") ?: "DONE"
                        val outcome = stringField(line, "outcome")
                        val applied = numberField(line, "applied_at_ms")
                        entries[id]?.let {
                            entries[id] = it.copy(
                                state = state, attempts = it.attempts + 1,
                                outcome = outcome, appliedAtMs = applied,
                            )
                        }
                    }
                }
            }
        }
    }

    private fun append(line: String) {
        // Write errors are swallowed, so the in-memory change stands even when the journal line is
        // lost.
        runCatching {
            file.parentFile?.mkdirs()
            val w = writer ?: BufferedWriter(
                OutputStreamWriter(FileOutputStream(file, true), Charsets.UTF_8),
                4096,
            ).also { writer = it }
            w.write(line)
            w.newLine()
            // Flushing after every line hands each record to the file before the mutating call
            // returns, at the cost of one write per change.
            w.flush()
        }
    }

    /**
     * Reads the first quoted value after "name":" up to the next unescaped quote, or to the end of
     * the line if no closing quote exists. Escapes resolve to the character after the backslash,
     * so \" becomes ".
     */
    private fun stringField(line: String, name: String): String? {
        val marker = "\"$name\":\""
        val start = line.indexOf(marker)
        if (start < 0) return null
        var i = start + marker.length
        val sb = StringBuilder()
        while (i < line.length) {
            val c = line[i]
            if (c == '\\') {
                // Backslash escapes the next character; a trailing one is dropped.
                if (i + 1 < line.length) sb.append(line[i + 1])
                i += 2
                continue
            }
            if (c == '"') return sb.toString()
            sb.append(c)
            i++
        }
        return sb.toString()
    }

    /**
     * Takes the run of minus signs and digits after "name":, skipping spaces: "id":42, gives 42,
     * while "rule_id":null gives null.
     */
    private fun numberField(line: String, name: String): Long? {
        val marker = "\"$name\":"
        val start = line.indexOf(marker)
        if (start < 0) return null
        var begin = start + marker.length
        while (begin < line.length && line[begin] == ' ') begin++
        var end = begin
        while (end < line.length && (line[end] == '-' || line[end].isDigit())) end++
        if (end == begin) return null
        return line.substring(begin, end).toLongOrNull()
    }
}
