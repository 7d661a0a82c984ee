/*
 * Keeps an in-memory copy of the provider's rules and passes it, with each event and context, to
 * one DecisionEngine built with the engine version. The constructor calls reload once, so the
 * provider runs during construction; later rule changes reach evaluation only after another
 * reload.
 */
package com.allelor.engine

import com.allelor.engine.ai.AiRuntime
import com.allelor.engine.json.RuleJson
import com.allelor.engine.model.Rule
import com.allelor.engine.record.NotificationRecord

class DefaultRuleEngine(
    private val rulesProvider: () -> List<Rule>,
    private val recordLookup: ((String, Long) -> NotificationRecord?)? = null,
    private val engineVersion: String = EngineInfo.VERSION
) : RuleEngine {

    /**
     * Volatile so that a swap made by reload on one thread is seen by evaluators on other threads,
     * and each call reads one whole list.
     */
    @Volatile
    private var snapshot: List<Rule> = emptyList()

    private val decisionEngine = DecisionEngine(engineVersion)

    init {
        reload()
    }

    override fun evaluate(event: NotifyEvent, ctx: EvalContext, ai: AiRuntime?): FilterDecision {
        return decisionEngine.evaluate(event, snapshot, ctx, ai)
    }

    override fun preview(
        draft: Rule,
        samples: List<NotifyEvent>,
        ctx: EvalContext
    ): List<FilterDecision> {
        // A draft whose id matches a live rule replaces it and goes last: live ids 1, 2, 3 with
        // draft 2 give 1, 3, 2.
        val rules = snapshot.filterNot { it.id == draft.id } + draft
        return samples.map { decisionEngine.evaluate(it, rules, ctx) }
    }

    override fun preview(event: NotifyEvent, postTimeMs: Long, ctx: EvalContext, ai: AiRuntime?): FilterDecision {
        return decisionEngine.evaluate(event.copy(postTimeMs = postTimeMs), snapshot, ctx, ai)
    }

    override fun explain(notificationKey: String, evalMs: Long): NotificationRecord? {
        // Null when no lookup was supplied.
        return recordLookup?.invoke(notificationKey, evalMs)
    }

    override fun reload() {
        snapshot = rulesProvider().toList()
    }

    fun currentRules(): List<Rule> = snapshot

    fun encode(rule: Rule): String = RuleJson.encode(rule).toString()
}
