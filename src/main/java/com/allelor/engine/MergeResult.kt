package com.allelor.engine

/** Output of the merge resolution: the executed and the suppressed actions. */
data class MergeResult(
    val executed: List<ExecutedAction>,
    val suppressed: List<SuppressedAction>
)
