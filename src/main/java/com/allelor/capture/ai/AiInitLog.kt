/*
 * Keeps a bounded in-memory history of AiInitRecord entries, mirrored to an append-only JSONL
 * file. The constructor replays the file, record appends to both, and recent filters the in-memory
 * copy. Every public method holds the instance lock, and file errors are swallowed.
 */
package com.allelor.capture.ai

import java.io.File
import org.json.JSONObject

/**
 * ai_init 诊断日志（`capture/ai_init.jsonl`，纯 append + 读）。
 *
 * 内存保留最近 [capacity] 条；落盘的记录在构造时重新读入。
 *
 * 线程安全：record / recent 操作同一把锁。文件 IO 限定 append + 整文件读。
 */
class AiInitLog(
    private val file: File?,
    private val capacity: Int = DEFAULT_CAPACITY,
) : AiInitSink {

    /**
     * Declared before the init block so it already exists when loadFromFile runs.
     */
    private val memory = ArrayDeque<AiInitRecord>()

    init {
        loadFromFile()
    }

    /** 最近记录，旧→新；[limit] 取尾部条数；[type] 非空时只返回该类别的记录。 */
    fun recent(
        limit: Int = DEFAULT_QUERY_LIMIT,
        type: String? = null,
    ): List<AiInitRecord> = synchronized(this) {
        val source = if (type == null) memory.toList() else memory.filter { it.type == type }
        // A limit of 0 or below yields an empty list.
        if (limit <= 0) emptyList() else source.takeLast(limit)
    }

    fun count(): Int = synchronized(this) { memory.size }

    fun clear() {
        synchronized(this) {
            memory.clear()
            runCatching { file?.delete() }
        }
    }

    override fun record(record: AiInitRecord) {
        synchronized(this) {
            memory.addLast(record)
            // Only memory is trimmed. With capacity 50, the 51st record drops the oldest entry
            // here while the file keeps all 51 lines.
            while (memory.size > capacity) memory.removeFirst()
            val f = file ?: return
            runCatching {
                f.parentFile?.mkdirs()
                f.appendText(record.toJson().toString() + "\n", Charsets.UTF_8)
            }
        }
    }

    private fun loadFromFile() {
        val f = file ?: return
        if (!f.isFile) return
        runCatching {
            // Blank or unparsable lines are skipped one by one, and only the last capacity valid
            // lines stay after a reload.
            for (line in f.readLines(Charsets.UTF_8)) {
                if (line.isBlank()) continue
                val record = runCatching { AiInitRecord.fromJson(JSONObject(line)) }.getOrNull()
                    ?: continue
                memory.addLast(record)
                while (memory.size > capacity) memory.removeFirst()
            }
        }
    }

    companion object {
        const val DEFAULT_CAPACITY = 50
        const val DEFAULT_QUERY_LIMIT = 20
        const val DIR_NAME = "capture"
        const val FILE_NAME = "ai_init.jsonl"
        const val RECORD_TYPE = "ai_init"
        const val RUNTIME_RECORD_TYPE = "ai_runtime"

        fun none(): AiInitLog = AiInitLog(null)

        fun file(file: File): AiInitLog = AiInitLog(file)
    }
}
