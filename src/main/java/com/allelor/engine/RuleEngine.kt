package com.allelor.engine

import com.allelor.engine.ai.AiRuntime
import com.allelor.engine.model.Rule
import com.allelor.engine.record.NotificationRecord

/**
 * Rule evaluation engine contract.
 */
interface RuleEngine {

    /**
     * Default arguments are evaluated on each call, so ctx takes the current wall-clock time; pass
     * an explicit EvalContext for repeatable results. ai defaults to null.
     */
    fun evaluate(event: NotifyEvent, ctx: EvalContext = EvalContext(System.currentTimeMillis()), ai: AiRuntime? = null): FilterDecision

    /** The stored per-match reason detail for the given notification and evaluation time. */
    fun explain(notificationKey: String, evalMs: Long): NotificationRecord?

    /**
     * Dry run of a single [event] posted at [postTimeMs].
     */
    fun preview(event: NotifyEvent, postTimeMs: Long, ctx: EvalContext = EvalContext(System.currentTimeMillis()), ai: AiRuntime? = null): FilterDecision

    /**
     * Evaluates the unsaved [draft] rule over the supplied [samples], returning
     * one [FilterDecision] per sample.
     */
    fun preview(draft: Rule, samples: List<NotifyEvent>, ctx: EvalContext = EvalContext(System.currentTimeMillis())): List<FilterDecision>

    fun reload()
}
