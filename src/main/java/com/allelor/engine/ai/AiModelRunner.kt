package com.allelor.engine.ai

/**
 * 可注入的推理接口：对 token id 序列打分。
 */
fun interface AiModelRunner {
    /** 返回 [tokenIds] 的模型分数。 */
    fun score(tokenIds: IntArray): Float
}
