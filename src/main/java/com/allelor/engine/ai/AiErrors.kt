package com.allelor.engine.ai

/** ML 引擎错误码。 */
object AiErrors {
    /** 输出越界 action（非 0/1）。 */
    const val ACTION_INVALID = "E_ML_ACTION_INVALID"

    /** 初始化失败。 */
    const val INIT_FAILED = "E_ML_INIT_FAILED"

    /** 模型缺失。 */
    const val MODEL_MISSING = "E_ML_MODEL_MISSING"

    /** 模型损坏。 */
    const val MODEL_CORRUPT = "E_ML_MODEL_CORRUPT"

    /** 推理失败。 */
    const val INFER_FAILED = "E_ML_INFER_FAILED"

    /** 超时。 */
    const val TIMEOUT = "E_ML_TIMEOUT"

    /** 阈值非法。 */
    const val THRESHOLD_INVALID = "E_ML_THRESHOLD_INVALID"
}
