package org.allelor.app.ui

/** One launcher app row shown by [AppToggleAdapter]; [excluded] is its stored state. */
data class AppToggle(
    val packageName: String,
    val label: String,
    val excluded: Boolean,
)
