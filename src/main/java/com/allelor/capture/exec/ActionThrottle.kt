package com.allelor.capture.exec

import com.allelor.capture.NotifyEvent

/**
 * Execution-stage anti-repeat guard: skips an action when the same notification key or the same
 * notification/rule/action combination executed within its window, and skips audible actions
 * right after the notification itself alerted audibly.
 */
class ActionThrottle(
    private val keyWindowMs: Long = DEFAULT_KEY_WINDOW_MS,
    private val idWindowMs: Long = DEFAULT_ID_WINDOW_MS,
    private val audibleWindowMs: Long = DEFAULT_AUDIBLE_WINDOW_MS,
    private val maxEntries: Int = DEFAULT_MAX_ENTRIES
) {
    enum class Verdict { EXECUTE, SKIP_REPEAT, SKIP_AUDIBLE }

    // Insertion order acts as an LRU proxy: put() removes before insert, so oldest is first.
    private val byKey = LinkedHashMap<String, Long>()
    private val byRuleAction = LinkedHashMap<String, Long>()

    @Synchronized
    fun check(event: NotifyEvent, action: PlannedAction, nowMs: Long): Verdict =
        check(event, action, nowMs, false)

    @Synchronized
    fun check(event: NotifyEvent, action: PlannedAction, nowMs: Long, ignoreKeyWindow: Boolean): Verdict {
        // The audible check runs first, so SKIP_AUDIBLE wins over SKIP_REPEAT even when
        // ignoreKeyWindow is set.
        if (action.type in ActionCode.AUDIBLE_ACTIONS && justAlerted(event, nowMs)) {
            return Verdict.SKIP_AUDIBLE
        }
        if (!ignoreKeyWindow && isKeyRepeatLocked(event, nowMs)) {
            return Verdict.SKIP_REPEAT
        }
        // For example "pkg|7|-|3" is package pkg, id 7, no rule, CHANGE_SOUND.
        val ruleActionKey = ruleActionKeyOf(event, action)
        val lastTs = byRuleAction[ruleActionKey]
        // The range 0..window is inclusive, and a negative age (nowMs before lastTs) never counts
        // as a repeat.
        if (lastTs != null && nowMs - lastTs in 0..idWindowMs) {
            return Verdict.SKIP_REPEAT
        }
        return Verdict.EXECUTE
    }

    /** True when this exact notification key was recorded within the key window. */
    @Synchronized
    fun isKeyRepeat(event: NotifyEvent, nowMs: Long): Boolean = isKeyRepeatLocked(event, nowMs)

    private fun isKeyRepeatLocked(event: NotifyEvent, nowMs: Long): Boolean =
        byKey[event.key]?.let { lastTs -> nowMs - lastTs in 0..keyWindowMs } == true

    @Synchronized
    fun record(event: NotifyEvent, action: PlannedAction, nowMs: Long) {
        record(event, action, nowMs, recordKeyWindow = true)
    }

    /** Records the rule/action entry, and the notification key entry only when recordKeyWindow is set. */
    @Synchronized
    fun record(event: NotifyEvent, action: PlannedAction, nowMs: Long, recordKeyWindow: Boolean) {
        // When recordKeyWindow is false, this action does not block other actions on the same key.
        if (recordKeyWindow) put(byKey, event.key, nowMs)
        put(byRuleAction, ruleActionKeyOf(event, action), nowMs)
        trim()
    }

    @Synchronized
    fun reset() {
        byKey.clear()
        byRuleAction.clear()
    }

    private fun justAlerted(event: NotifyEvent, nowMs: Long): Boolean {
        // With no ranking or a zero timestamp, nothing is skipped.
        val lastAudibleAtMs = event.ranking?.lastAudiblyAlertedMillis ?: 0L
        val ageSinceAudible = nowMs - lastAudibleAtMs
        // With the 2400 ms default, an alert 2400 ms old still skips and one 2401 ms old does
        // not.
        return lastAudibleAtMs > 0 && ageSinceAudible in 0..audibleWindowMs
    }

    private fun ruleActionKeyOf(event: NotifyEvent, action: PlannedAction): String =
        "${event.packageName}|${event.id}|${action.ruleId ?: "-"}|${action.type}"

    private fun put(map: LinkedHashMap<String, Long>, key: String, atMs: Long) {
        map.remove(key)
        map[key] = atMs
    }

    private fun trim() {
        // Evicts the oldest first; put() re-inserts, so a re-recorded key moves to the end.
        while (byKey.size > maxEntries) byKey.remove(byKey.keys.firstOrNull() ?: break)
        while (byRuleAction.size > maxEntries) byRuleAction.remove(byRuleAction.keys.firstOrNull() ?: break)
    }

    companion object {
        const val DEFAULT_KEY_WINDOW_MS = 5_000L
        const val DEFAULT_ID_WINDOW_MS = 10_000L
        const val DEFAULT_AUDIBLE_WINDOW_MS = 2_400L
        const val DEFAULT_MAX_ENTRIES = 1024
    }
}
