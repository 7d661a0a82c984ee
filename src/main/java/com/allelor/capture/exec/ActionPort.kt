package com.allelor.capture.exec

import com.allelor.capture.NotifyEvent

/** Platform port that carries out planned actions. */
interface ActionPort {
    /**
     * Returns the outcome of one planned action at time nowMs.
     */
    fun perform(event: NotifyEvent, action: PlannedAction, nowMs: Long): ActionResult

    /**
     * Prepare a PENDING late reminder. The default implementation simply performs the action.
     */
    fun hideForLater(event: NotifyEvent, action: PlannedAction, nowMs: Long): ActionResult =
        perform(event, action, nowMs)

    /** Actually present a due late reminder after hideForLater() has been applied. */
    fun repostForLater(event: NotifyEvent, action: PlannedAction, nowMs: Long): ActionResult =
        ActionResult(ExecutionOutcome.APPLIED)

    /**
     * Executes a short local side-effect task after a caller-owned delay. The default implementation runs
     * the task immediately.
     */
    fun schedule(delayMs: Long, task: () -> Unit) {
        // The default ignores delayMs and runs the task on the caller's thread before schedule
        // returns.
        task()
    }
}
