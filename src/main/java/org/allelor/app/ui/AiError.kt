package org.allelor.app.ui

/**
 * A pre-decided Chinese state name for each `E_ML_*` code.
 */
enum class AiError(val code: String, val title: String) {
    /**
     * The code strings, not the enum names, are the lookup key; they must stay unique for of() to
     * match.
     */
    MODEL_MISSING("E_ML_MODEL_MISSING", "模型缺失"),
    MODEL_CORRUPT("E_ML_MODEL_CORRUPT", "模型损坏"),
    INIT_FAILED("E_ML_INIT_FAILED", "初始化失败"),
    TIMEOUT("E_ML_TIMEOUT", "连续超时"),
    THRESHOLD_INVALID("E_ML_THRESHOLD_INVALID", "阈值越界");

    companion object {
        /** The matching state for [code], or `null` when the code is not one we name. */
        fun of(code: String): AiError? = values().firstOrNull { it.code == code }
    }
}
