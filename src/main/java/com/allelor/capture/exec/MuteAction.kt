package com.allelor.capture.exec

/**
 * 静默方式执行节点
 */
object MuteAction {
    /**
     * 执行静默。
     *
     * @param silence 系统静默平台抽象；null 视为不请求，返回 APPLIED。
     */
    fun execute(silence: SilencePort? = null): ActionResult {
        // With no platform to ask, silencing counts as already applied.
        if (silence == null) {
            return ActionResult(ExecutionOutcome.APPLIED)
        }
        return silence.requestSilence()
    }
}
