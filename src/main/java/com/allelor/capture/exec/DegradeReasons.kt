/*
 * Gathers the degrade_reason strings as compile-time constants, so every caller uses one spelling.
 * It also defines two prefixes for open-ended reasons and a SPEC set of the fixed values.
 */
package com.allelor.capture.exec

/**
 * The `degrade_reason` vocabulary for non-FULL actions, declared as constants so callers
 * cannot diverge in spelling.
 */
object DegradeReasons {
    const val NOT_CLEARABLE = "not_clearable"
    const val NO_POST_PERMISSION = "no_post_permission"
    const val NOTIFICATION_GONE = "notification_gone"
    const val NO_PRIORITY_CHANNEL = "no_priority_channel"
    const val BAD_SOUND_URI = "bad_sound_uri"
    const val TTS_UNAVAILABLE = "tts_unavailable"
    const val MUTED_BY_DND = "muted_by_dnd"
    const val NO_DND_PERMISSION = "no_dnd_permission"
    const val WEBHOOK_URL_MISSING = "webhook_url_missing"
    const val WEBHOOK_URL_INVALID = "webhook_url_invalid"
    const val WEBHOOK_METHOD_INVALID = "webhook_method_invalid"
    const val WEBHOOK_FAILED = "webhook_failed"

    const val WEBHOOK_NOT_IN_V1 = "webhook_not_in_v1"

    /**
     * The prefixes are meant to be followed by a variable part, for example an exception name.
     * Because of that they are not in SPEC.
     */
    const val EXCEPTION_PREFIX = "exception:"
    const val UNSUPPORTED_PREFIX = "unsupported_action:"

    /**
     * SPEC holds the 13 fixed reasons. A prefixed reason such as "exception:…" is not a member of
     * it.
     */
    val SPEC = setOf(
        NOT_CLEARABLE, NO_POST_PERMISSION, NOTIFICATION_GONE, NO_PRIORITY_CHANNEL,
        BAD_SOUND_URI, TTS_UNAVAILABLE, MUTED_BY_DND, NO_DND_PERMISSION,
        WEBHOOK_URL_MISSING, WEBHOOK_URL_INVALID, WEBHOOK_METHOD_INVALID,
        WEBHOOK_FAILED, WEBHOOK_NOT_IN_V1
    )
}
