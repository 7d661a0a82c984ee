package com.allelor.capture

/** Pure check of the secure setting that lists the enabled notification listeners. */
object NotificationAccessState {

    /** True when [component] is one of the ':'-separated entries of [raw]; a null setting is none. */
    fun isEnabled(raw: String?, component: String): Boolean =
        raw.orEmpty().split(':').any { it.trim() == component }
}
