/*
 * Immutable value listing button action names to trigger, with enable flag.
 */
package com.allelor.engine.model

data class TriggerButtonAction(
    /** 要点击（触发）的按钮动作名 */
    val actionNames: List<String> = emptyList(),
    val enabled: Boolean = true,
    /** 可选：语义标签 */
    val semantic: String? = null,
)
