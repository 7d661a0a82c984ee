/*
 * Maps action codes to one of three decision strings and builds a comma-separated label of those
 * codes.
 */
package com.allelor.capture.exec

/**
 * QA 匹配模式的决议
 *
 * 纯函数、无 Android 依赖。
 */
object QaDecision {

    const val DELIVER = "deliver"
    const val SILENT = "silent"
    const val BLOCK = "block"

    /**
     * 由动作码集确定决策。
     * 空集 → deliver；含 -1 → deliver；含 0 → block；含 1 且不含 3 → silent；否则 deliver。
     */
    fun of(actionTypes: Collection<Int>): String {
        if (actionTypes.isEmpty()) return DELIVER
        val set = actionTypes.toSet()
        // Checked first, so LATER outranks DISMISS: a set holding both yields deliver.
        if (ActionCode.LATER in set) return DELIVER
        if (ActionCode.DISMISS in set) return BLOCK
        // MUTE together with CHANGE_SOUND falls through to deliver.
        if (ActionCode.MUTE in set && ActionCode.CHANGE_SOUND !in set) return SILENT
        return DELIVER
    }

    /**
     * 动作类型码集的显示串（逗号分隔）；空集 → null。
     */
    fun actionField(actionTypes: Collection<Int>): String? {
        if (actionTypes.isEmpty()) return null
        // Duplicates and input order are kept, since this joins the original collection, not the
        // set.
        return actionTypes.joinToString(",") { ActionCode.nameOf(it) }
    }
}
