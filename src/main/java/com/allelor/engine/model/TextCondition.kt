/*
 * Text-matching settings; Rule counts type 0 as no text condition and any other type as narrowing.
 */
package com.allelor.engine.model

data class TextCondition(
    val type: Int = 0,
    val strArray: List<String> = emptyList(),
    val strArray1: List<String> = emptyList(),
    val strArray2: List<String> = emptyList(),
    val regex: String? = null,
    val ignoreCase: Boolean = false,
    val advancedFilter: AdvancedFilter? = null
)
