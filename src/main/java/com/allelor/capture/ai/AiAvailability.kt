/*
 * Lists the user-facing model availability states, from not yet loaded to load failure.
 */
package com.allelor.capture.ai

/** 用户可读的可用性状态 */
enum class AiAvailability {
    UNKNOWN,
    AVAILABLE,
    MISSING,
    CORRUPT,
    LOAD_FAILED,
}
