/*
 * A fixed set of four end states for one action's execution.
 */
package com.allelor.capture.exec

/**
 * 单个动作执行后的结果。
 */
enum class ExecutionOutcome {
    APPLIED,
    DEGRADED,
    SKIPPED,
    EXPIRED
}
