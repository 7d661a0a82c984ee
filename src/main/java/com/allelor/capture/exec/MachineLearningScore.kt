/*
 * Holds a score result; defaults are score -1, not filtered, version 0, reason ml_disabled.
 */
package com.allelor.capture.exec

data class MachineLearningScore(
    val score: Float = -1f,
    val filtered: Boolean = false,
    val modelVersion: Long = 0,
    val reason: String = "ml_disabled",
)
