/*
 * Routes captured notifications through a CapturePipeline to the installed sinks and tracks access
 * and connection state alongside them. Accepted posts, removals and gap markers each get an
 * elapsed-clock stamp. publish then either hands each event to every installed sink or, when none
 * is installed, queues it in a bounded buffer that the next installSink replays. One lock guards
 * all mutable state. Event paths call sinks while holding that lock, but notifyStatus calls them
 * outside it.
 */
package com.allelor.capture

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.collections.ArrayDeque

object CaptureGateway {
    private val lock = Any()
    /**
     * Replaced with a fresh instance by reset, which also zeroes the suppression counters and
     * lastSeq that status reads from it.
     */
    private var pipeline = CapturePipeline()
    /**
     * Keyed by sink id, so installing a sink with an existing id replaces the old one but keeps
     * its original position in iteration order.
     */
    private val sinks = LinkedHashMap<String, NotifyEventSink>()
    private val buffer = ArrayDeque<NotifyEvent>()
    /**
     * Oldest events are evicted first. With the default 512, a 513th buffered event evicts one
     * event and raises dropped by 1.
     */
    var maxBufferSize: Int = 512

    // Monotonic clock in milliseconds, stamped onto every published event
    @Volatile
    var elapsedClock: () -> Long = { System.nanoTime() / 1_000_000L }
    private val suppressedListeners = CopyOnWriteArrayList<SuppressedEventListener>()

    private var access = AccessState.UNKNOWN
    private var connection = ConnectionState.DISCONNECTED
    private var lastEventAtMs: Long? = null
    private var lastConnectedAtMs: Long? = null
    private var lastDisconnectedAtMs: Long? = null
    /**
     * Tells the first connection apart from a reconnect; only a reconnect emits a gap event.
     */
    private var everConnected = false
    private var gaps = 0L
    private var detail: String? = null
    private var dropped = 0L
    private var delivered = 0L
    private var sinkErrors = 0L

    fun status() = synchronized(lock) {
        CaptureStatus(
            access, connection, lastEventAtMs, buffer.size, dropped,
            pipeline.suppressedCount, pipeline.suppressedExcluded, pipeline.suppressedGroupSummary,
            gaps, pipeline.lastSeq, detail, lastConnectedAtMs, lastDisconnectedAtMs,
        )
    }

    fun stats() = synchronized(lock) {
        CaptureStats(delivered, pipeline.suppressedCount, dropped, sinkErrors, pipeline.suppressedExcluded, pipeline.suppressedGroupSummary)
    }

    fun setExcludedApps(apps: Collection<AppUnit>) { synchronized(lock) { pipeline.setExcludedApps(apps) } }
    fun addExcludedApp(app: AppUnit) { synchronized(lock) { pipeline.addExcludedApp(app) } }
    fun removeExcludedApp(app: AppUnit) { synchronized(lock) { pipeline.removeExcludedApp(app) } }
    fun excludedApps(): Set<AppUnit> = synchronized(lock) { pipeline.excludedApps() }

    fun addSuppressedListener(listener: SuppressedEventListener) { suppressedListeners.addIfAbsent(listener) }
    fun removeSuppressedListener(listener: SuppressedEventListener) { suppressedListeners.remove(listener) }

    fun installSink(sink: NotifyEventSink) {
        synchronized(lock) {
            sinks[sink.id] = sink
            // Calling status() here re-enters the lock, which JVM monitors allow for the same
            // thread.
            sink.onStatus(status())
            // 安装时把缓冲事件按顺序补送给新 Sink
            if (buffer.isNotEmpty()) {
                // The backlog is copied and cleared, so only this sink receives it, each event
                // marked replayed. Sinks installed later start empty.
                val backlog = buffer.toList()
                buffer.clear()
                backlog.forEach { deliverTo(sink, it.copy(replayed = true)) }
            }
        }
    }

    fun uninstallSink(id: String) {
        synchronized(lock) {
            sinks.remove(id)
        }
    }

    fun installedSinkIds(): List<String> = synchronized(lock) { sinks.keys.toList() }

    fun clearSinks() = synchronized(lock) {
        sinks.clear()
    }

    fun acceptPosted(raw: RawNotification, receivedAtMs: Long = System.currentTimeMillis()): NotifyEvent? {
        val elapsedMs = elapsedClock()
        return synchronized(lock) {
            when (val result = pipeline.onPostedResult(raw, receivedAtMs)) {
                is CapturePipeline.Result.Suppressed -> {
                    reportSuppressed(result.reason, result.snapshot, receivedAtMs)
                    null
                }
                is CapturePipeline.Result.Delivered -> {
                    // A post counts as replayed when the system posted it before the latest
                    // connection. For example, postTimeMs 1000 with lastConnectedAtMs 1500 gives
                    // replayed = true.
                    result.event.copy(
                        replayed = result.event.replayed ||
                            (lastConnectedAtMs != null && raw.postTimeMs < lastConnectedAtMs!!),
                        arrivalElapsedMs = elapsedMs,
                    ).also { publish(it) }
                }
            }
        }
    }

    fun acceptRemoved(raw: RawNotification, removalReason: Int? = null, receivedAtMs: Long = System.currentTimeMillis()): NotifyEvent {
        val elapsedMs = elapsedClock()
        return synchronized(lock) {
            // Removals are never suppressed: the pipeline always returns an event, and it is
            // always published.
            pipeline.onRemoved(raw, receivedAtMs, removalReason)
                .copy(arrivalElapsedMs = elapsedMs)
                .also { publish(it) }
        }
    }

    fun emitGap(gapDetail: String, nowMs: Long = System.currentTimeMillis()): NotifyEvent {
        val elapsedMs = elapsedClock()
        return synchronized(lock) {
            pipeline.gap(gapDetail, nowMs).copy(arrivalElapsedMs = elapsedMs).also {
                // Counted in the same gaps total as reconnect gaps.
                gaps += 1
                publish(it)
            }
        }
    }

    fun onAccessState(state: AccessState, nowMs: Long = System.currentTimeMillis()) {
        val changed: Boolean
        synchronized(lock) {
            // The result is computed under the lock but used after it, so sinks are notified
            // without the lock held.
            changed = access != state
            access = state
            when (state) {
                AccessState.DENIED -> {
                    connection = ConnectionState.DISCONNECTED
                    detail = "通知使用权未开启：系统不会绑定监听服务，采集已停止"
                }
                else -> if (changed) detail = null
            }
        }
        if (changed) notifyStatus()
    }

    fun onListenerConnected(nowMs: Long = System.currentTimeMillis()) {
        val elapsedMs = elapsedClock()
        synchronized(lock) {
            connection = ConnectionState.CONNECTED
            access = AccessState.GRANTED
            lastConnectedAtMs = nowMs
            detail = null
            if (everConnected) {
                // For example, a disconnect at 10000 and a reconnect at 12500 describe a span of
                // 2500 ms. Without a recorded disconnect the span is reported as unknown.
                val span = lastDisconnectedAtMs?.let { "断连 ${nowMs - it} ms" } ?: "断连时段未知"
                gaps += 1
                val gapEvent = pipeline.gap("监听重连：$span（原断开时刻 $lastDisconnectedAtMs）", nowMs)
                    .copy(arrivalElapsedMs = elapsedMs)
                publish(gapEvent)
            }
            everConnected = true
            // Cleared so the next reconnect does not measure from a stale disconnect time.
            lastDisconnectedAtMs = null
        }
        notifyStatus()
    }

    fun onListenerDisconnected(reason: String = "系统解绑监听服务", nowMs: Long = System.currentTimeMillis()) {
        synchronized(lock) {
            connection = ConnectionState.DISCONNECTED
            lastDisconnectedAtMs = nowMs
            detail = "监听已断开：$reason"
        }
        notifyStatus()
    }

    fun onRebindRequested(nowMs: Long = System.currentTimeMillis()) {
        synchronized(lock) {
            // Only a DISCONNECTED state moves to REBINDING, though sinks still receive a status
            // update in every case.
            if (connection == ConnectionState.DISCONNECTED) {
                connection = ConnectionState.REBINDING
                detail = "已请求系统重新绑定监听服务，等待 onListenerConnected"
            }
        }
        notifyStatus()
    }

    private fun reportSuppressed(reason: String, raw: RawNotification, atMs: Long) {
        suppressedListeners.forEach {
            // Listener failures are swallowed and counted in sinkErrors, so one failing listener
            // does not stop the others.
            try { it.onSuppressed(reason, raw, atMs) } catch (_: Throwable) { sinkErrors += 1 }
        }
    }

    private fun publish(event: NotifyEvent) {
        // Uses the wall-clock receivedAtMs, not the elapsed stamp.
        lastEventAtMs = event.receivedAtMs
        // Sinks are copied to a list so the loop below iterates a fixed snapshot.
        val currentSinks = synchronized(lock) { sinks.values.toList() }
        if (currentSinks.isEmpty()) {
            synchronized(lock) {
                buffer.addLast(event)
                while (buffer.size > maxBufferSize) {
                    buffer.removeFirst()
                    dropped += 1
                }
            }
            return
        }
        for (sink in currentSinks) {
            deliverTo(sink, event)
        }
    }

    /**
     * A sink exception is counted in sinkErrors instead of delivered and does not stop delivery to
     * the remaining sinks.
     */
    private fun deliverTo(sink: NotifyEventSink, event: NotifyEvent) {
        try {
            sink.onEvent(event)
            delivered += 1
        } catch (_: Throwable) {
            sinkErrors += 1
        }
    }

    private fun notifyStatus() {
        // The snapshot is taken once, so every sink sees the same status even if state changes
        // during the loop.
        val snapshot = status()
        val currentSinks = synchronized(lock) { sinks.values.toList() }
        for (sink in currentSinks) {
            try {
                sink.onStatus(snapshot)
            } catch (_: Throwable) {
                synchronized(lock) { sinkErrors += 1 }
            }
        }
    }

    /**
     * Sinks, suppressed listeners, elapsedClock and maxBufferSize survive a reset; only capture
     * state and counters start over.
     */
    fun reset() = synchronized(lock) {
        pipeline = CapturePipeline()
        buffer.clear()
        access = AccessState.UNKNOWN
        connection = ConnectionState.DISCONNECTED
        lastEventAtMs = null
        lastConnectedAtMs = null
        lastDisconnectedAtMs = null
        everConnected = false
        gaps = 0
        detail = null
        dropped = 0
        delivered = 0
        sinkErrors = 0
    }
}
