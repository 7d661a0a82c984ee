/*
 * Turns an engine decision for one notification event into side effects and a single audit row.
 * dispatch runs each planned action through ActionThrottle. It then calls the ActionPort at once,
 * or, for snoozes and delayed actions, stores an entry in the DelayedActionQueue and arms a timer
 * through port.schedule whose callback later runs executeQueued. The queue entry's state decides
 * whether a delayed action still runs, so a timer that fires after its entry was expired or
 * executed does nothing. scheduledIds keeps one armed timer per queue id in the process, and
 * restoreQueue rebuilds timers from pending entries after a restart.
 */
package com.allelor.capture.exec

import com.allelor.capture.NotifyEvent
import java.util.concurrent.ConcurrentHashMap

/**
 * 调度一个 [EngineDecision]：把各 [PlannedAction] 经节流后映射到 [ActionPort] 副作用，
 * 延时动作写入 [DelayedActionQueue] 并登记定时器，最后生成 1 行 `decision`（[DecisionRow]），
 * 写入 [journal] 并交给 [recordSink]。**不设任何默认动作**：decision 携带什么就执行什么。
 */
class DecisionDispatcher(
    private val port: ActionPort,
    private val journal: DecisionJournal?,
    private val throttle: ActionThrottle = ActionThrottle(),
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val elapsedClock: () -> Long = { System.nanoTime() / 1_000_000L },
    private val actionQueue: DelayedActionQueue = InMemoryDelayedActionQueue(),
    private val restore: RestoreRegistry = RestoreRegistry(),
    /** 可选：`decision` 行就绪后调用；其异常被吞掉。 */
    private val recordSink: DecisionRecordSink? = null,
    private val eventLookup: DelayedEventLookup? = null,
) {
    /**
     * 执行 [decision]：逐 action 节流、延时入队、异常降级并记结果；随后写 `decision` 行到
     * [journal]（若有），再交给 [recordSink]（若有）。返回 [DispatchResult]。
     */
    fun dispatch(event: NotifyEvent, decision: EngineDecision): DispatchResult {
        // Wall-clock now stamps throttle records, queue times and appliedAtMs; the monotonic
        // reading is only a fallback start point for latency.
        val now = clock()
        val handledAtElapsedMs = elapsedClock()
        val executions = ArrayList<ActionExecution>(decision.actions.size)
        // Becomes true after the first action that passes the throttle, whatever its outcome, so
        // only that action records into the key window.
        var executedRealAction = false
        // 事件重复 → 跳过该事件的全部动作（key5s 窗口）。
        val keyRepeat = throttle.isKeyRepeat(event, now)
        for ((index, action) in decision.actions.withIndex()) {
            // Only the first action is checked against the key window; every later action in the
            // same decision ignores it.
            val ignoreKeyWindow = index > 0
            val verdict = if (keyRepeat) {
                ActionThrottle.Verdict.SKIP_REPEAT
            } else {
                throttle.check(event, action, now, ignoreKeyWindow)
            }
            // Skipped actions carry appliedAtMs = now and name the window that blocked them; the
            // EXECUTE branch below is unreachable but keeps the when exhaustive.
            if (verdict != ActionThrottle.Verdict.EXECUTE) {
                executions += ActionExecution(
                    type = action.type,
                    domain = action.domain ?: ActionCode.domainOf(action.type),
                    ruleId = action.ruleId,
                    outcome = ExecutionOutcome.SKIPPED,
                    degradeReason = null,
                    appliedAtMs = now,
                    throttleWindow = when (verdict) {
                        ActionThrottle.Verdict.SKIP_AUDIBLE -> WINDOW_AUDIBLE
                        ActionThrottle.Verdict.SKIP_REPEAT -> WINDOW_KEY5S
                        ActionThrottle.Verdict.EXECUTE -> null
                    },
                    source = action.source,
                )
                continue
            }

            // e.g. actionDelayTime 5000 with executeAtMs now+8000 yields 8000.
            val delayMs = delayOf(action, now)
            val recordKeyWindow = !executedRealAction
            val actualAppliedAtMs = now + delayMs
            // Recorded before the action runs, so an action that later throws or degrades still
            // counts against the throttle.
            throttle.record(event, action, now, recordKeyWindow)
            // A snooze always goes through snooze(), even with a delay; other delayed actions are
            // reported APPLIED once queued, and their real port outcome is written only to the
            // queue entry when the timer fires.
            val result = when {
                // 类型 -1：稍后隐藏（snooze）
                action.type == ActionCode.LATER -> snooze(event, action, delayMs, now)
                delayMs > 0L -> {
                    enqueueDelayed(event, action, delayMs, actualAppliedAtMs)
                    ActionResult(ExecutionOutcome.APPLIED)
                }
                else -> runCatching {
                    port.perform(event, action, now)
                }.getOrElse { e ->
                    ActionResult(ExecutionOutcome.SKIPPED, "exception:${e.javaClass.simpleName}")
                }
            }
            // appliedAtMs is the planned time, now plus delay; for a snooze with zero delay it
            // stays now even though the repost is queued DEFAULT_SNOOZE_MS later.
            executions += ActionExecution(
                type = action.type,
                domain = action.domain ?: ActionCode.domainOf(action.type),
                ruleId = action.ruleId,
                outcome = result.outcome,
                degradeReason = result.degradeReason,
                throttleWindow = null,
                source = action.source,
                appliedAtMs = actualAppliedAtMs,
            )
            executedRealAction = true
        }

        // 引擎未给出 qa_decision 时按动作码推导。
        val qaDecision = decision.qaDecision
            ?: QaDecision.of(decision.actions.map(PlannedAction::type))
        val actionCodes = decision.actions.map(PlannedAction::type)
        // 有动作且全部被跳过 → reason 记为 ALL_SUPPRESSED。
        val allSuppressed = decision.actions.isNotEmpty() && executions.isNotEmpty() &&
            executions.all { it.outcome == ExecutionOutcome.SKIPPED }

        val doneAtElapsedMs = elapsedClock()
        // Measured from the event's own arrival time when set, else from the start of this call,
        // and clamped at zero: arrival 1000 and done 1250 give 250.
        val latencyMs = if (event.arrivalElapsedMs > 0L) {
            (doneAtElapsedMs - event.arrivalElapsedMs).coerceAtLeast(0L)
        } else {
            (doneAtElapsedMs - handledAtElapsedMs).coerceAtLeast(0L)
        }
        // outcome and appliedAtMs come from the first execution and are null when the decision had
        // no actions.
        val row = DecisionRow(
            key = event.key,
            eventId = event.seq,
            decision = qaDecision,
            action = QaDecision.actionField(actionCodes),
            ruleId = decision.actions.firstNotNullOfOrNull { it.ruleId },
            latencyMs = latencyMs,
            matches = decision.matches.ifEmpty {
                // Used only when the engine gave no match details; each hit rule id becomes a
                // MatchedRule holding just that id.
                decision.hitRuleIds.map { MatchedRule(ruleId = it.toLong()) }
            },
            executed = executions.map { it.toDetail() },
            suppressed = decision.suppressed,
            outcome = executions.firstOrNull()?.outcome?.name,
            appliedAtMs = executions.firstOrNull()?.appliedAtMs,
            dismissReason = executions.dismissReasonOf(),
            restoreState = executions.restoreStateOf(event.key),
            throttled = executions.throttledWindows(),
            machineLearning = decision.machineLearning,
            timeBase = decision.timeBase ?: TimeBasis.of(event.postTimeMs),
            postTimeMs = event.postTimeMs,
            reason = if (allSuppressed) "ALL_SUPPRESSED" else decision.reason,
            evalMs = decision.evalMs ?: now,
        )
        // A throw from journal.write leaves dispatch, so recordSink is not called for that row.
        journal?.write(row)
        // Sink failures are discarded and do not change the returned result.
        recordSink?.let { sink ->
            runCatching { sink.record(event, decision, row) }
        }
        return DispatchResult(qaDecision, executions, latencyMs, row)
    }

    // The snooze is marked and its repost queued only when the hide returns APPLIED; a DEGRADED or
    // SKIPPED hide is returned as is, with no repost.
    private fun snooze(
        event: NotifyEvent,
        action: PlannedAction,
        delayMs: Long,
        nowMs: Long,
    ): ActionResult {
        val result = runCatching {
            port.hideForLater(event, action, nowMs)
        }.getOrElse { e ->
            ActionResult(ExecutionOutcome.SKIPPED, "exception:${e.javaClass.simpleName}")
        }
        if (result.outcome != ExecutionOutcome.APPLIED) return result
        restore.markSnoozed(event.key, action.ruleId, nowMs)
        // A snooze without its own delay reposts at nowMs + 60000.
        val finalDelayMs = if (delayMs > 0L) delayMs else DEFAULT_SNOOZE_MS
        enqueueDelayed(event, action, finalDelayMs, nowMs + finalDelayMs)
        return result
    }

    /** 写入执行队列并立即登记到当前进程可执行定时器；重启恢复复用同一执行方法。 */
    private fun enqueueDelayed(
        event: NotifyEvent,
        action: PlannedAction,
        delayMs: Long,
        executeAtMs: Long,
    ) {
        // The queue's returned id, not the 0 passed in, is the key for the timer and every later
        // state change.
        val queueId = actionQueue.enqueue(
            QueuedActionEntry(
                id = 0L,
                notificationKey = event.key,
                actionType = action.type,
                ruleId = action.ruleId,
                executeAtMs = executeAtMs,
                createdAtMs = clock(),
            ),
        )
        // The entry is written before the timer is armed, so restoreQueue can find it if the timer
        // never fires in this process.
        scheduleQueued(queueId, delayMs, event, action)
    }

    private fun scheduleQueued(
        queueId: Long,
        delayMs: Long,
        event: NotifyEvent?,
        action: PlannedAction,
    ): Boolean {
        // Returns false without arming anything when this id already has a timer here, so repeated
        // restoreQueue calls do not double-schedule; negative delays run at once.
        if (!scheduledIds.add(queueId)) return false
        port.schedule(delayMs.coerceAtLeast(0L)) {
            // The id is released before execution; executeQueued's PENDING check still stops a
            // second run.
            scheduledIds.remove(queueId)
            executeQueued(queueId, event, action, clock())
        }
        return true
    }

    private fun executeQueued(
        queueId: Long,
        event: NotifyEvent?,
        action: PlannedAction,
        nowMs: Long,
    ): Boolean {
        // Returns false only when the entry is gone or no longer PENDING; every other path marks
        // the entry and returns true.
        val queued = actionQueue.get(queueId) ?: return false
        if (queued.state != "PENDING") return false
        // A null event comes from restoreQueue when no DelayedEventLookup is set or it has nothing
        // for the key.
        if (event == null) {
            actionQueue.markExecuted(queueId, "FAILED", OUTCOME_NO_EVENT, nowMs)
            return true
        }
        // If the sink reports the notification is no longer snoozed, the repost is dropped and the
        // entry closes as DONE.
        if (action.type == ActionCode.LATER && !stillSnoozed(event.key)) {
            actionQueue.markExecuted(queueId, "DONE", OUTCOME_RESTORED_EARLY, nowMs)
            return true
        }
        val result = runCatching {
            if (action.type == ActionCode.LATER) {
                port.repostForLater(event, action, nowMs)
            } else {
                port.perform(event, action, nowMs)
            }
        }.getOrElse { e ->
            ActionResult(ExecutionOutcome.SKIPPED, "exception:${e.javaClass.simpleName}")
        }
        // EXPIRED stays EXPIRED, APPLIED and DEGRADED become DONE, and anything else, including
        // exception-derived SKIPPED, becomes FAILED.
        val state = when (result.outcome) {
            ExecutionOutcome.EXPIRED -> "EXPIRED"
            ExecutionOutcome.APPLIED,
            ExecutionOutcome.DEGRADED,
            -> "DONE"
            else -> "FAILED"
        }
        actionQueue.markExecuted(queueId, state, result.outcome.name, nowMs)
        // Only a successful repost clears the snooze, so a failed repost leaves the key marked
        // snoozed in the registry.
        if (
            action.type == ActionCode.LATER &&
            (result.outcome == ExecutionOutcome.APPLIED || result.outcome == ExecutionOutcome.DEGRADED)
        ) {
            restore.restore(event.key, nowMs)
            (recordSink as? SnoozeStateSink)?.markRestored(event.key, nowMs)
        }
        return true
    }

    /** 将 pending 且逾期超过 1h 的项标记为 EXPIRED，返回标记数。 */
    fun expireOverdueQueue(nowMs: Long = clock()): Int {
        var expired = 0
        // Armed timers are not cancelled; when they fire they find a non-PENDING entry and stop.
        // The overdue test is strict, so an entry exactly at the limit survives.
        for (entry in actionQueue.snapshot()) {
            if (entry.state != "PENDING") continue
            if (!isOverdue(entry, nowMs)) continue
            actionQueue.markExecuted(entry.id, "EXPIRED", OUTCOME_EXPIRED, nowMs)
            expired++
        }
        return expired
    }

    /** 恢复队列：过期继续 expired，到期立即执行，未到期重建未来执行计划。 */
    fun restoreQueue(nowMs: Long = clock()): QueueRecoveryResult {
        var executedImmediately = 0
        var rescheduled = 0
        var expired = 0
        // Sorted by executeAtMs then id so due entries run oldest first in the same order on each
        // restart.
        for (entry in actionQueue.pending().sortedWith(compareBy({ it.executeAtMs }, { it.id }))) {
            if (isOverdue(entry, nowMs)) {
                actionQueue.markExecuted(entry.id, "EXPIRED", OUTCOME_EXPIRED, nowMs)
                expired++
                continue
            }
            val event = eventLookup?.eventFor(entry.notificationKey)
            // Only type and rule id are rebuilt; the remaining delay comes from the stored
            // executeAtMs.
            val action = PlannedAction(entry.actionType, entry.ruleId)
            // e.g. executeAtMs 10000 at nowMs 9000 reschedules in 1000 ms; at nowMs 12000 it runs
            // now, unless past the overdue limit.
            val delay = entry.executeAtMs - nowMs
            if (delay <= 0L) {
                if (executeQueued(entry.id, event, action, nowMs)) executedImmediately++
            } else if (scheduleQueued(entry.id, delay, event, action)) {
                rescheduled++
            }
        }
        return QueueRecoveryResult(executedImmediately, rescheduled, expired)
    }

    /** 逾期超过 1h 视为过期。 */
    private fun isOverdue(entry: QueuedActionEntry, nowMs: Long): Boolean =
        nowMs - entry.executeAtMs > QueuedActionQueue.OVERDUE_LIMIT_MS

    fun queueSnapshot(): List<QueuedActionEntry> = actionQueue.snapshot()

    // Does not touch scheduledIds; armed timers then find no entry and do nothing.
    fun clearQueue() = actionQueue.clear()

    // Returns the same registry instance the dispatcher updates.
    fun restoreRegistry(): RestoreRegistry = restore

    // Without a SnoozeStateSink the snooze is assumed still active, so the repost goes ahead.
    private fun stillSnoozed(key: String): Boolean =
        (recordSink as? SnoozeStateSink)?.isSnoozed(key) ?: true

    private fun List<ActionExecution>.restoreStateOf(key: String): String {
        // The registry state is reported only if this dispatch applied a LATER action; otherwise,
        // or when the registry has nothing for the key, NONE.
        val snoozed = any { it.type == ActionCode.LATER && it.outcome == ExecutionOutcome.APPLIED }
        if (!snoozed) return "NONE"
        return restore.stateOf(key) ?: "NONE"
    }

    private fun ActionExecution.toDetail(): ExecutedActionDetail = ExecutedActionDetail(
        type = type,
        domain = domain,
        ruleId = ruleId,
        outcome = outcome.name,
        degradeReason = degradeReason,
        appliedAtMs = appliedAtMs,
        source = source,
    )

    private fun List<ActionExecution>.throttledWindows(): List<String> =
        mapNotNull { it.throttleWindow }.distinct()

    /** 按已生效动作的类型推导关闭原因：0 → 关闭，-1 → 稍后，2 → 隐藏内容。 */
    private fun List<ActionExecution>.dismissReasonOf(): Int {
        // Only APPLIED counts, not DEGRADED, with DISMISS over LATER over HIDE_CONTENT: applying
        // both LATER and DISMISS gives 1. Delayed actions count, being reported APPLIED when
        // queued.
        val applied = filter { it.outcome == ExecutionOutcome.APPLIED }.map { it.type }
        return when {
            applied.contains(ActionCode.DISMISS) -> DISMISS_REASON_RULE_DISMISS
            applied.contains(ActionCode.LATER) -> DISMISS_REASON_RULE_LATER
            applied.contains(ActionCode.HIDE_CONTENT) -> DISMISS_REASON_RULE_HIDE_CONTENT
            else -> DISMISS_REASON_NONE
        }
    }

    // Takes the later of the relative offset and the remaining absolute time; a past absolute time
    // and a missing or negative offset both give 0, meaning run now.
    private fun delayOf(action: PlannedAction, nowMs: Long): Long {
        val offsetMs = action.actionDelayTime ?: 0L
        val absoluteExecuteAtMs = action.executeAtMs
        val absoluteMs = when {
            absoluteExecuteAtMs == null -> 0L
            absoluteExecuteAtMs <= nowMs -> 0L
            else -> absoluteExecuteAtMs - nowMs
        }
        val effective = maxOf(offsetMs, absoluteMs)
        return if (effective > 0L) effective else 0L
    }

    /** [dispatch] 结果：[qaDecision] 为 OS 动作，[actions] 为各动作执行结果。 */
    data class DispatchResult(
        val qaDecision: String,
        val actions: List<ActionExecution>,
        val latencyMs: Long,
        val row: DecisionRow,
    )

    companion object {
        const val WINDOW_AUDIBLE = "audible"
        const val WINDOW_KEY5S = "key5s"
        const val THROTTLE_PREFIX = "throttled:"
        const val DEFAULT_SNOOZE_MS = 60_000L
        const val DISMISS_REASON_NONE: Int = 0
        const val DISMISS_REASON_RULE_DISMISS: Int = 1
        const val DISMISS_REASON_RULE_LATER: Int = 2
        const val DISMISS_REASON_RULE_HIDE_CONTENT: Int = 3
        /**
         * Outcome texts set by the dispatcher itself on queue entries, alongside the port outcome
         * names written by executeQueued.
         */
        const val OUTCOME_EXPIRED = "EXPIRED"
        const val OUTCOME_NO_EVENT = "NO_EVENT"
        const val OUTCOME_RESTORED_EARLY = "RESTORED_EARLY"
    }

    // Ids with a timer armed in this process; it is in memory only, which is why restoreQueue
    // re-arms timers after a restart, and it is concurrent because timer callbacks remove from it.
    private val scheduledIds = ConcurrentHashMap.newKeySet<Long>()

}
