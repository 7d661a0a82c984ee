/*
 * Codes are plain strings, so they can be joined with details, as reloadRules does with
 * STORE_UNAVAILABLE and an exception class name.
 */
package com.allelor.capture.command

/** 命令结果的错误码。 */
object CommandError {
    const val NOT_FOUND = "NOT_FOUND"
    const val SYSTEM_REJECTED = "SYSTEM_REJECTED"
    const val NOT_CONNECTED = "NOT_CONNECTED"
    const val ALREADY_RESTORED = "ALREADY_RESTORED"
    const val REPOST_FAILED = "REPOST_FAILED"
    const val EXPIRED = "EXPIRED"
    const val STORE_UNAVAILABLE = "STORE_UNAVAILABLE"
    const val INVALID_ARGUMENT = "INVALID_ARGUMENT"
    const val INTERNAL = "INTERNAL"
}
