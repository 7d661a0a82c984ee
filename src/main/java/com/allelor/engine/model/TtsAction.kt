/*
 * Immutable value holding an optional speech template, distinctDuration and bypassDND flag.
 */
package com.allelor.engine.model

data class TtsAction(
    /** 朗读文本模板 */
    val template: String? = null,
    val distinctDuration: Long = 0L,
    val bypassDND: Boolean = false,
)
