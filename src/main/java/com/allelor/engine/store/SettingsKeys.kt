/*
 * Names the keys of the settings table and gives string defaults for most of them. Booleans and
 * numbers are stored as text, such as "true" or "5000".
 */
package com.allelor.engine.store

internal object SettingsKeys {
    const val FILTER_ENABLED = "filter_enabled"
    const val CAPTURE_STATE = "capture_state"
    const val MUTE_MODE = "mute_mode"
    const val MUTE_DELAY_MS = "mute_delay_ms"
    const val HISTORY_RETENTION_DAYS = "history_retention_days"
    const val HISTORY_RETENTION_MAX = "history_retention_max"
    const val HIT_RECORD_MODE = "hit_record_mode"
    const val DEBUG_CACHE_SIZE = "debug_cache_size"
    const val PRIORITY_NOTIFY_ENABLED = "priority_notify_enabled"
    const val TTS_ENABLED = "tts_enabled"
    const val WEBHOOK_ENABLED = "webhook_enabled"
    const val RESTORE_RETENTION_DAYS = "restore_retention_days"

    /**
     * Returns null for unknown keys and for CAPTURE_STATE, which has no default.
     */
    fun defaultOf(key: String): String? = DEFAULTS[key]

    /**
     * The retention defaults of 7 days and 2000 rows match the cleanup defaults in
     * RecordRepository. The linked map keeps this listing order when iterated.
     */
    val DEFAULTS: Map<String, String> = linkedMapOf(
        FILTER_ENABLED to "true",
        MUTE_MODE to "channel",
        MUTE_DELAY_MS to "5000",
        HISTORY_RETENTION_DAYS to "7",
        HISTORY_RETENTION_MAX to "2000",
        HIT_RECORD_MODE to "acted",
        DEBUG_CACHE_SIZE to "10",
        PRIORITY_NOTIFY_ENABLED to "true",
        TTS_ENABLED to "false",
        WEBHOOK_ENABLED to "false",
        RESTORE_RETENTION_DAYS to "7",
    )
}
