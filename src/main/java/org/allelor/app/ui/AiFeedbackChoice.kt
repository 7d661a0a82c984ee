package org.allelor.app.ui

/** A user's verdict on 1 AI-scored record: `正常` (normal) or `误判` (false alarm). */
enum class AiFeedbackChoice(val label: Int, val text: String) {
    /**
     * The label number, not the ordinal, is what gets stored and matched by of().
     */
    NORMAL(0, "正常"),
    SPAM(1, "误判");

    companion object {
        /** The choice for a stored [label], or `null` when it is not a known label. */
        fun of(label: Int): AiFeedbackChoice? = values().firstOrNull { it.label == label }
    }
}
