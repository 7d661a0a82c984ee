package com.allelor.updater

/**
 * 更新 URL 安全守卫（便于单测注入 fake）。
 */
fun interface UpdateUrlGuard {
    /** 检查 [url] 是否为合法更新地址：返回 `null` 即通过，否则返回对应错误码。 */
    fun check(url: String?): UpdateErrorCode?
}
