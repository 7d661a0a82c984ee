package com.allelor.engine.ai

/**
 * ML 不可解码 / 越界 action 的**类型化异常**：
 * 携带 [code]，默认 [AiErrors.ACTION_INVALID]。
 */
class AiActionException(
    val code: String = AiErrors.ACTION_INVALID,
    message: String = "ai action must be 0 (mute) or 1 (block)",
) : IllegalArgumentException(message)
