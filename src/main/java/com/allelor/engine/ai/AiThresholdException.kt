package com.allelor.engine.ai

/** 阈值或处置参数非法时抛，附稳定错误码 E_ML_THRESHOLD_INVALID。 */
class AiThresholdException(
    val code: String = "E_ML_THRESHOLD_INVALID",
    message: String = "ai_threshold must be 0..${AiThreshold.MAX} (permille)"
) : IllegalArgumentException(message)
