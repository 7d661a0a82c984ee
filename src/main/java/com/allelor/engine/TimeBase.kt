/*
 * Names the time bases, each paired with its external string value.
 */
package com.allelor.engine

/** 时基；[wire] 为其对外字符串值。 */
enum class TimeBase(val wire: String) {
    POST_TIME("postTime"),
    RECEIPT("receipt"),
}
