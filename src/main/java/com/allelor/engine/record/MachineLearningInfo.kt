package com.allelor.engine.record

/** 系统 Machine Learning 过滤信号。 */
data class MachineLearningInfo(
    val score: Float = -1f,
    val filtered: Boolean = false,
    val modelVersion: Long = 0,
    val reason: String = "ml_disabled",
)
