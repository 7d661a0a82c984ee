/*
 * Builds each decision straight from the event, copying its seq and key and stamping this engine's
 * version, so a decision can be matched back to its event without any rule evaluation.
 */
package com.allelor.capture.bridge

import com.allelor.capture.NotifyEvent
import com.allelor.capture.exec.EngineDecision

/**
 * 預設引擎：不套用任何規則，自身通知標記為 SELF，其餘一律 NO_MATCH。
 */
class PassthroughEngine : RuleEnginePort {

    override val id: String = "passthrough"

    /**
     * Copied into every decision as engineVersion.
     */
    override val version: String = "passthrough-1"

    override fun evaluate(event: NotifyEvent): EngineDecision = EngineDecision(
        eventSeq = event.seq,
        notificationKey = event.key,
        reason = if (event.isSelf) "SELF" else "NO_MATCH",
        hitRuleIds = emptyList(),
        engineVersion = version,
    )
}
