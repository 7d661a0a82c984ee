package org.allelor.app.ui

/**
 * The single user-visible state of the AI toggle row. There is ONE of these at a time.
 */
enum class AiState {
    /** The toggle is off. */
    DISABLED,
    /** On, but a load/reload or probe is in flight. */
    LOADING,
    /** On and usable. */
    READY,
    /** On, but the model can't be used — see the attached [AiError]. */
    UNAVAILABLE,
}
