/*
 * The interceptor calls this port once per notification, and id and version identify whichever
 * engine is installed at that moment.
 */
package com.allelor.capture.bridge

import com.allelor.capture.NotifyEvent
import com.allelor.capture.exec.EngineDecision

/**
 * 當前生效引擎。
 *
 * 攔截器每則通知呼叫 evaluate() 取決策。
 */
interface RuleEnginePort {
    val id: String
    val version: String
    fun evaluate(event: NotifyEvent): EngineDecision
}
