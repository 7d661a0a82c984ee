package com.allelor.capture.exec

import com.allelor.capture.NotifyEvent

/**
 * Abstract sink for the per-notification [DecisionRow].
 */
interface DecisionRecordSink {

    /**
     * Record [row] and its [decision] for the notification carried in [event].
     */
    fun record(event: NotifyEvent, decision: EngineDecision, row: DecisionRow)
}
