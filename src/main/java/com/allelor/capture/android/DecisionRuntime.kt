/*
 * A process-wide singleton that builds one decision chain on one shared EngineStore and hands out
 * its parts. ensureStore opens the store and runs one retention cleanup. ensureInstalled then
 * builds the journal, the action port, the record sink, a delayed queue backed by the store's
 * action-queue table, and the dispatcher. It recovers the queue before it publishes a DecisionSink
 * to CaptureGateway. All construction happens under synchronized(this), while the accessors read
 * @Volatile fields without the lock. close clears the chain so that the next call builds it again,
 * and installEngine can run before or after install.
 */
package com.allelor.capture.android

import android.content.Context
import android.os.SystemClock
import android.service.notification.NotificationListenerService
import android.util.Log
import com.allelor.capture.CaptureGateway
import com.allelor.capture.ai.AiController
import com.allelor.capture.ai.AiRuntimeHost
import com.allelor.capture.bridge.DecisionSink
import com.allelor.capture.bridge.PassthroughEngine
import com.allelor.capture.bridge.RuleEnginePort
import com.allelor.capture.exec.DecisionDispatcher
import com.allelor.capture.exec.DecisionJournal
import com.allelor.capture.exec.QueueRecoveryResult
import com.allelor.capture.exec.QueuedActionEntry
import com.allelor.capture.exec.RestoreRegistry
import com.allelor.capture.store.AndroidRestoreCopyPort
import com.allelor.capture.store.EngineRecordSink
import com.allelor.capture.store.EngineStore
import com.allelor.capture.store.RestoreCopyResult
import com.allelor.capture.store.RetentionCleaner
import com.allelor.capture.store.SnoozedItem
import com.allelor.capture.store.SqliteDelayedActionQueue
import com.allelor.capture.store.open
import com.allelor.engine.store.SettingsKeys
import java.io.File

/**
 * 单一进程级的决策组件捆绑：共享同一份 `EngineStore`、执行端口、
 * 判定落盘、延迟队列与恢复注册表。
 *
 * 幂等：首次 [ensureInstalled] 完成构造与恢复，后续调用只把监听器实例同步给端口。
 * 引擎未注入前使用 [PassthroughEngine]。
 */
object DecisionRuntime {
    private const val TAG = "NotifyFilterDecision"

    /** 判定日志与队列文件所在目录 */
    const val DIR_NAME = "capture"
    const val ACTION_QUEUE_FILE_NAME = "action_queue.jsonl"

    @Volatile private var sink: DecisionSink? = null
    @Volatile private var journal: DecisionJournal? = null
    @Volatile private var port: AndroidActionPort? = null
    @Volatile private var dispatcher: DecisionDispatcher? = null
    @Volatile private var store: EngineStore? = null
    @Volatile private var recordSink: EngineRecordSink? = null
    /**
     * Holds the result of the restoreQueue run made during install, which lastQueueRecovery
     * returns; close does not clear it.
     */
    @Volatile private var lastRecovery: QueueRecoveryResult? = null
    // 默认占位引擎；真实引擎经 [installEngine] 注入。
    @Volatile private var engine: RuleEnginePort = PassthroughEngine()

    /**
     * Both files resolve under the app files directory, for example
     * <filesDir>/capture/decisions.jsonl.
     */
    fun decisionsFile(context: Context): File =
        File(File(context.applicationContext.filesDir, DIR_NAME), "decisions.jsonl")

    fun actionQueueFile(context: Context): File =
        File(File(context.applicationContext.filesDir, DIR_NAME), ACTION_QUEUE_FILE_NAME)

    /**
     * ensureInstalled calls this while it already holds the same monitor, which works because JVM
     * monitors are reentrant. The first caller opens the store and later callers get the same
     * instance.
     */
    fun ensureStore(context: Context): EngineStore =
        synchronized(this) {
            val existing = store
            if (existing != null) return existing
            val opened = EngineStore.open(context.applicationContext)
            store = opened
            val retentionCleaner = RetentionCleaner(opened)
            // The cleanup runs synchronously inside the lock, so the first caller waits for it.
            // The store field is already set at this point, so engineStore() can return the store
            // while retention is still null.
            retentionCleaner.cleanup()
            retention = retentionCleaner
            opened
        }

    /** 保留期清理器；存储尚未初始化时为空。 */
    fun retentionCleaner(): RetentionCleaner? = retention
    @Volatile @JvmStatic internal var retention: RetentionCleaner? = null

    /** 当前引擎存储；尚未打开时为空。 */
    fun engineStore(): EngineStore? = store

    /** 当前 AI 控制器。 */
    fun aiController(): AiController? = AiRuntimeHost.current()

    /** 记录落库 sink；尚未安装时为空。 */
    fun currentRecordSink(): EngineRecordSink? = recordSink

    /**
     * 幂等安装完整决策链（journal + port + restore + dispatcher + sink）。
     * 已安装时把 [listener] 同步给 port（监听器重连换代）。
     */
    fun ensureInstalled(context: Context, listener: NotificationListenerService? = null): DecisionSink =
        synchronized(this) {
            val existing = sink
            if (existing != null) {
                // On a repeat call, only the listener changes. A null listener is forwarded as is.
                this.port?.updateListener(listener)
                return existing
            }

            // The gateway and the dispatcher both use the monotonic boot clock, which keeps
            // counting through deep sleep, instead of wall time.
            CaptureGateway.elapsedClock = { SystemClock.elapsedRealtime() }
            val openedStore = ensureStore(context)
            AiRuntimeHost.ensureInstalled(context)

            val newJournal = DecisionJournal(decisionsFile(context))
            journal = newJournal
            val newPort = AndroidActionPort(context.applicationContext, listener)
            port = newPort
            // The callback reads retention each time records are written, so it sees whatever
            // cleaner is current.
            val newRecordSink = EngineRecordSink(openedStore) { _, _ ->
                retention?.onRecordsWritten()
            }
            recordSink = newRecordSink
            // The queue lives in the store's table, so queued actions outlive the process and
            // restoreQueue below can find them.
            val queue = SqliteDelayedActionQueue(openedStore.actionQueue)
            val newDispatcher = DecisionDispatcher(
                port = newPort,
                journal = newJournal,
                elapsedClock = { SystemClock.elapsedRealtime() },
                actionQueue = queue,
                restore = RestoreRegistry(),
                recordSink = newRecordSink,
                eventLookup = newRecordSink,
            )
            dispatcher = newDispatcher
            // 队列恢复先于任何新事件放行
            lastRecovery = newDispatcher.restoreQueue().also {
                // Logs only when the recovery actually handled entries.
                if (it.handled > 0) Log.i(TAG, "queue recovered: $it")
            }

            // This uses the engine as it is now. A later installEngine reaches this sink through
            // updateEngine.
            // Filtering paused in the settings (filter_enabled "false") records without acting.
            val newSink = DecisionSink(engine, newDispatcher) {
                // A missing store or a missing setting makes the comparison null != false, which
                // is true. Filtering therefore stays on unless the setting reads false.
                store?.settings?.getBoolean(SettingsKeys.FILTER_ENABLED, true) != false
            }
            CaptureGateway.installSink(newSink)
            sink = newSink
            newSink
        }

    /**
     * 注入引擎。返回是否已作用于现有 sink——尚未 [ensureInstalled] 时返回 false，
     * 引擎在之后安装时生效。
     */
    fun installEngine(engine: RuleEnginePort): Boolean {
        // The engine is stored first so that an ensureInstalled that has not run yet builds its
        // sink with it.
        this.engine = engine
        val current = sink ?: return false
        current.updateEngine(engine)
        return true
    }

    /** 当前生效的引擎（诊断用；默认 [PassthroughEngine]）。 */
    fun currentEngine(): RuleEnginePort = engine

    /** 只读诊断：读取当前判定原始数据日志句柄。 */
    fun currentJournal(): DecisionJournal? = journal

    /** 只读诊断：延迟执行队列快照。 */
    fun queueSnapshot(): List<QueuedActionEntry> = dispatcher?.queueSnapshot().orEmpty()

    fun restoreRegistry(): RestoreRegistry? = dispatcher?.restoreRegistry()

    /**
     * Both restore paths always run because each result is computed before the OR. Store errors
     * count as 0, so for example a registry miss plus markRestored returning 1 yields true.
     */
    fun restoreNotification(key: String, nowMs: Long = System.currentTimeMillis()): Boolean {
        val restoredQueueOrAction = restoreRegistry()?.restore(key, nowMs) == true
        val restoredStoreCopy = runCatching { store?.markRestored(key, nowMs) ?: 0 }.getOrDefault(0) > 0
        return restoredQueueOrAction || restoredStoreCopy
    }

    /**
     * Yields an empty list when no store is open.
     */
    fun snoozed(nowMs: Long = System.currentTimeMillis(), limit: Int = 100): List<SnoozedItem> =
        store?.snoozed(nowMs, limit).orEmpty()

    /**
     * This needs only the store, not the installed chain, so it opens the store on demand.
     */
    fun restoreCopy(context: Context, recordId: Long): RestoreCopyResult {
        val openedStore = ensureStore(context)
        return openedStore.restoreCopy(recordId, AndroidRestoreCopyPort(context.applicationContext))
    }

    fun currentDispatcher(): DecisionDispatcher? = dispatcher

    fun actionPort(): AndroidActionPort? = port

    /**
     * Returns 0 when no dispatcher is installed.
     */
    fun expireOverdueQueue(nowMs: Long = System.currentTimeMillis()): Int =
        dispatcher?.expireOverdueQueue(nowMs) ?: 0

    fun restoreQueue(nowMs: Long = System.currentTimeMillis()): QueueRecoveryResult =
        dispatcher?.restoreQueue(nowMs) ?: QueueRecoveryResult()

    fun lastQueueRecovery(): QueueRecoveryResult? = lastRecovery

    /** 重放前确保已安装，并清空判定日志与延迟队列。 */
    fun beginReplay(context: Context) {
        // Install runs first so the journal and dispatcher exist to be cleared.
        // An installed runtime keeps its current listener.
        synchronized(this) { if (sink == null) ensureInstalled(context) }
        // Truncation and clearing run outside the lock, after install has finished.
        journal?.truncate()
        dispatcher?.clearQueue()
    }

    fun close() {
        // The journal is closed before the store, and any failure while closing the store is
        // swallowed. The engine field is kept, so a rebuilt chain uses the last injected engine.
        journal?.close()
        runCatching { store?.close() }
        // The store and the components built on it are cleared. A later ensureStore opens a new
        // store, and a later ensureInstalled builds a new decision chain.
        sink = null
        dispatcher = null
        recordSink = null
        port = null
        journal = null
        store = null
    }
}
