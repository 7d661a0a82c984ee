package org.allelor.app.ui

/**
 * The top-level renderable state of the AI detail row (one state at a time):
 *  - [OFF]         the toggle is off.
 *  - [ENABLED]     the toggle is on and the model works.
 *  - [UNAVAILABLE] the toggle is on but the model can't be used.
 */
enum class AiRowState { OFF, ENABLED, UNAVAILABLE }
