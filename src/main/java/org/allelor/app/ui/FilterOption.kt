package org.allelor.app.ui

/** A selectable option row shown by [FilterOptionsAdapter]. */
data class FilterOption(
    val id: String,
    val title: String,
    val subtitle: String,
    val selected: Boolean,
)
