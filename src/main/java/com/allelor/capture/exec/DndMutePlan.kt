/*
 * Defines a fixed timeline for the mute rule: steps() returns SNOOZE at 0 ms, ACTIVATE at 120 ms
 * and RESTORE at 360 ms, in ascending time order.
 */
package com.allelor.capture.exec

/**
 * "通知静音"规则的执行计划：先 snooze 当前通知，再进入静音，最后恢复。
 */
object DndMutePlan {
    const val RULE_ID_KEY = "493920FA"
    const val RULE_NAME = "通知静音"
    const val CONDITION_SUMMARY = "正在静音一条通知"

    /** 进入静音的时刻，以及静音保持的时长。 */
    const val ACTIVATE_AT_MS = 120L
    /**
     * Activation at 120 ms held for 240 ms ends at 360 ms, which is TOTAL_WINDOW_MS.
     */
    const val RESTORE_MS = 240L

    const val SNOOZE_MS = 120L

    /** 整个执行闭环最晚在该时刻结束（snooze + restore）。 */
    const val TOTAL_WINDOW_MS = 360L

    enum class Action { SNOOZE, ACTIVATE, RESTORE }

    data class Step(val atMs: Long, val action: Action)

    /** 调度步骤：snooze；静音；恢复。 */
    fun steps(): List<Step> = listOf(
        Step(0L, Action.SNOOZE),
        Step(ACTIVATE_AT_MS, Action.ACTIVATE),
        Step(TOTAL_WINDOW_MS, Action.RESTORE)
    )
}
