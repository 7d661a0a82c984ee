package com.allelor.capture.ai

/**
 * ai_init 诊断输出口。
 */
interface AiInitSink {
    /** 记录一次 ai_init 阶段结果。 */
    fun record(record: AiInitRecord)
}
