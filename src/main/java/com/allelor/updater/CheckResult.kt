/*
 * Three outcomes of an update check: up to date, update available, or failed.
 */
package com.allelor.updater

/** 更新检查结果。 */
sealed class CheckResult {
    object UpToDate : CheckResult()
    data class Available(val info: UpdateInfo, val mandatory: Boolean) : CheckResult()
    /**
     * Retryable defaults to the error code's own flag unless given.
     */
    data class Failed(val code: UpdateErrorCode, val retryable: Boolean = code.retryable) : CheckResult()
}
