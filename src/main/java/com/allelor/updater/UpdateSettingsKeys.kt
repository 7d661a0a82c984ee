package com.allelor.updater

/**
 * 更新设置键常量（键前缀 `update_`）。
 */
object UpdateSettingsKeys {
    /** 更新检查开关。默认开启。 */
    const val UPDATE_CHECK_ENABLED = "update_check_enabled"

    /** 最后一次检查结果摘要。 */
    const val UPDATE_LAST_RESULT = "update_last_result"

    /** 最后一次检查时间戳（ms）。 */
    const val UPDATE_LAST_CHECK_MS = "update_last_check_ms"

    /** Manifest URL read only by a debuggable build, e.g. the local update server; absent → [UpdateEndpoints.MANIFEST_URL]. */
    const val UPDATE_MANIFEST_URL = "update_manifest_url"

    /**
     * 解析开关：仅值为 "false"（忽略大小写与首尾空白）时关闭，缺失或其他值一律按开启处理。
     */
    fun isCheckEnabled(settings: UpdateSettings): Boolean =
        settings.get(UPDATE_CHECK_ENABLED)?.trim()?.equals("false", ignoreCase = true) != true
}
