package org.allelor.app.ui

/**
 * The outcome of submitting 1 feedback verdict.
 */
sealed class AiFeedbackResult {
    /** The feedback was stored; [count] is the record's number of feedbacks. */
    data class Saved(val label: Int, val count: Int, val changed: Boolean) : AiFeedbackResult()

    /** The feedback could not be stored. */
    object Failed : AiFeedbackResult()
}
