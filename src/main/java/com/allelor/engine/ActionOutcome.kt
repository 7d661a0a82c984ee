/*
 * Lists the four results that one applied action can end in.
 */
package com.allelor.engine

/** 单条动作应用的结局。 */
enum class ActionOutcome {
    APPLIED,
    DEGRADED,
    SKIPPED,
    EXPIRED,
}
