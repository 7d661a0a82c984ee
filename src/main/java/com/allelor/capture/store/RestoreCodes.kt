/*
 * Names the string codes a restore attempt can report, with OK meaning success.
 */
package com.allelor.capture.store

/** 恢复结果码。 */
object RestoreCodes {
    const val OK = "OK"
    const val EXPIRED = "EXPIRED"
    const val ALREADY_RESTORED = "ALREADY_RESTORED"
    const val REPOST_FAILED = "REPOST_FAILED"
    const val NOT_FOUND = "NOT_FOUND"
}
