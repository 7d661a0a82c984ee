/*
 * Decides when to run the store's retention maintenance and runs it synchronously on the calling
 * thread. cleanup always runs it. onRecordsWritten adds to an in-memory write counter and runs it
 * once that counter reaches the threshold, or once the time since the persisted last-run stamp
 * reaches the interval. Both entry points hold one lock, so counter updates and runs never
 * overlap. A successful run stores the clock time in settings and zeroes the counter; a failed run
 * zeroes the counter but leaves the stamp unchanged.
 */
package com.allelor.capture.store

import android.util.Log

/**
 * 后台保留期清理的调度壳。
 *
 * [EngineStore.maintenance] 与「什么时候触发」分离：本类只回答「是否该运行一次清理」——
 * 启动即跑一次；此后在两个随写入累积的信号下触发：写入条数达到 [recordThreshold]
 * （量大就清），或距上次清理超过 [intervalMs]（量小也按时清）。
 *
 * - [lastRunAtMs] 持久化到 settings 表条目 `retention_last_cleanup_ms`，进程重启后仍能判定是否到期。
 * - [EngineStore.maintenance] 抛异常时只记日志、[lastRunAtMs] 不前进，异常不上抛。
 * - 线程安全：[cleanup]（启动信号）可在任意线程调用，与 [onRecordsWritten]
 *   共用同一把锁串行执行。清理在调用线程上同步执行，建议由调用方排到后台线程。
 *
 * @param recordThreshold 累积写入条数达到该值时触发清理（量大就清）。默认 500。
 * @param intervalMs 距上次清理超过该间隔时触发清理（量小也按时清）。默认 6 小时。
 */
class RetentionCleaner(
    private val store: EngineStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val intervalMs: Long = DEFAULT_INTERVAL_MS,
    private val recordThreshold: Int = DEFAULT_RECORD_THRESHOLD,
) {
    /** 单次触发结果；[ran] 为 false 表示本次未执行清理（未到期或清理失败）。 */
    data class Run(
        val ran: Boolean,
        val reason: String,
        val result: MaintenanceResult? = null,
    )

    // Guards writtenSinceRun and every call of runLocked.
    private val lock = Any()

    /** 上次清理后累积的写入条数（进程内；仅用于决定是否到写入阈值）。 */
    private var writtenSinceRun: Int = 0

    /** 进程启动时调用：立即跑一次保留期清理。 */
    fun cleanup(): Run = synchronized(lock) { runLocked(REASON_STARTUP) }

    /**
     * 写入成功后调用：累加写入条数；写入累积达到 [recordThreshold] 或距上次清理超过
     * [intervalMs] 即触发清理（量大就清 / 量小也按时清），否则只累计不执行。
     */
    fun onRecordsWritten(count: Int = 1): Run = synchronized(lock) {
        writtenSinceRun += count
        // With no stored stamp, lastRunAtMs gives 0, so sinceLastRun is the full epoch time and
        // the interval branch fires.
        val sinceLastRun = clock() - lastRunAtMs()
        when {
            // The record check wins ties: a counter of 480 plus a count of 30 gives 510, which is
            // at least 500, so the reason is records even if the interval has also passed.
            writtenSinceRun >= recordThreshold -> runLocked(REASON_RECORDS)
            // Example: last run at 1,000,000 and now at 22,600,000 gives 21,600,000, which equals
            // the six-hour default, so the interval branch runs.
            sinceLastRun >= intervalMs -> runLocked(REASON_INTERVAL)
            else -> Run(ran = false, reason = REASON_NOT_DUE)
        }
    }

    /** 上次成功保留期清理时刻（毫秒时间戳）；进程重启后从持久化恢复，从未清理或读取失败为 0。 */
    fun lastRunAtMs(): Long = try {
        // A missing key and a non-numeric value both yield 0.
        store.settings.get(LAST_RUN_KEY)?.toLongOrNull() ?: 0L
    } catch (_: Throwable) {
        0L
    }

    private fun runLocked(reason: String): Run {
        return try {
            // The clock is read once, so the maintenance cutoff and the stored stamp are the same
            // instant.
            val now = clock()
            val result = store.maintenance(now)
            // 先持久化最近清理时间戳，再清零累积计数。
            store.settings.put(LAST_RUN_KEY, now.toString())
            // The put is inside the try, so if it throws, the run is reported as failed even
            // though maintenance finished.
            writtenSinceRun = 0
            Log.i(
                TAG,
                "retention cleanup($reason): records -${result.deletedRecords}, " +
                    "queue -${result.deletedQueueRows}, left ${result.remainingRecords}",
            )
            Run(ran = true, reason = reason, result = result)
        } catch (throwable: Throwable) {
            // 清理失败：只记日志并清零计数，不推进 lastRunAtMs；异常不上抛。
            writtenSinceRun = 0
            Log.w(TAG, "retention cleanup($reason) failed: ${throwable.javaClass.simpleName}", throwable)
            // The reason becomes, for example, "records:failed".
            Run(ran = false, reason = "$reason:failed")
        }
    }

    companion object {
        private const val TAG = "RetentionCleaner"

        /** 默认：每写入 500 条触发一次（量大就清）。 */
        const val DEFAULT_RECORD_THRESHOLD: Int = 500

        /** 默认：距上次清理超 6 小时触发一次（量小也按时清）。 */
        const val DEFAULT_INTERVAL_MS: Long = 6L * 60L * 60L * 1000L

        /** settings 表条目：上次成功保留期清理时刻（毫秒时间戳）。 */
        const val LAST_RUN_KEY: String = "retention_last_cleanup_ms"

        /** 本次未到期（[Run.reason]，未执行清理）。 */
        const val REASON_NOT_DUE: String = "not_due"

        /** 进程启动触发（[Run.reason]）。 */
        const val REASON_STARTUP: String = "startup"

        /** 写入条数累积达到阈值触发（[Run.reason]）。 */
        const val REASON_RECORDS: String = "records"

        /** 距上次清理超过间隔触发（[Run.reason]）。 */
        const val REASON_INTERVAL: String = "interval"

        /** maintenance 失败时在原 reason 后追加的后缀（[Run.reason]）。 */
        const val REASON_FAILED_SUFFIX: String = ":failed"
    }
}
