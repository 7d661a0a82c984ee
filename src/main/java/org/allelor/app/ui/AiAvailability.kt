/*
 * Availability states: not yet known, available, or one of three failure kinds.
 */
package org.allelor.app.ui

enum class AiAvailability { UNKNOWN, AVAILABLE, MISSING, CORRUPT, LOAD_FAILED }
