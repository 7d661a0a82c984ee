/*
 * Encodes a check outcome as a persisted string, e.g. AVAILABLE:12.
 */
package com.allelor.updater

/**
 * 更新检查结果的持久化字符串编码。
 */
object UpdateStateResults {
    const val UP_TO_DATE = "UP_TO_DATE"
    fun available(versionCode: Int) = "AVAILABLE:$versionCode"
    fun failed(code: UpdateErrorCode) = "FAILED:${code.code}"
}
