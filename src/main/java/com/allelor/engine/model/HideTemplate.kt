/*
 * Holds a template id with a title and message, defaulting to 0 and empty strings.
 */
package com.allelor.engine.model

data class HideTemplate(
    val id: Int = 0,
    val title: String = "",
    val message: String = "",
)
