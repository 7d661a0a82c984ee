/*
 * Holds the two label values accepted for feedback and validates a label against them.
 */
package com.allelor.capture.store

/**
 * label 常量
 */
object MlFeedbackLabels {
    const val NORMAL: Int = 0      // 正常通知
    const val SPAM: Int = 1        // 垃圾通知

    fun isValid(label: Int): Boolean = label == NORMAL || label == SPAM
}
