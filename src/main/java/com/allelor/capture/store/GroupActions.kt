package com.allelor.capture.store

/** Per-action counts for a group of records. */
data class GroupActions(
    val block: Int,
    val later: Int,
    val mute: Int,
    val deliver: Int,
)
