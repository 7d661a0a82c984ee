package com.allelor.capture.bridge

import com.allelor.capture.EventKind
import com.allelor.capture.NotifyEvent
import com.allelor.capture.NotifyEventSink
import com.allelor.capture.exec.ActionExecution
import com.allelor.capture.exec.DecisionDispatcher
import com.allelor.capture.exec.ExecutionOutcome
import java.io.IOException
import org.json.JSONException

/**
 * Sink that asks the engine for a decision on each captured event and dispatches it,
 * keeping the non-skipped executions of the last dispatch.
 *
 * A [kind=GAP] synthetic is not evaluated at all, and an event stamped with
 * [NotifyEvent.captureSuppressed] is neither evaluated nor dispatched. While [filterEnabled]
 * answers false, the event is still dispatched and recorded, but with no actions.
 */
class DecisionSink(
    engine: RuleEnginePort,
    private val dispatcher: DecisionDispatcher,
    override val id: String = "decision-log",
    private val filterEnabled: () -> Boolean = { true },
) : NotifyEventSink {

    /**
     * Volatile so an engine set by updateEngine on one thread is seen by onEvent on another; each
     * event reads the reference once and uses that engine.
     */
    @Volatile
    private var engine: RuleEnginePort = engine

    @Volatile
    var lastExecutions: List<ActionExecution> = emptyList()
        private set

    fun updateEngine(engine: RuleEnginePort) {
        this.engine = engine
    }

    @Throws(IOException::class, JSONException::class)
    override fun onEvent(event: NotifyEvent) {
        if (event.kind == EventKind.GAP) return
        if (event.captureSuppressed != null) return
        // A null decision returns early, so lastExecutions keeps the previous dispatch's list.
        val evaluated = engine.evaluate(event) ?: return
        val decision =
            if (filterEnabled()) evaluated else evaluated.copy(actions = emptyList(), qaDecision = null)
        // The list is replaced as a whole, never edited. If every action was skipped it becomes
        // empty.
        lastExecutions = dispatcher.dispatch(event, decision).actions
            .filterNot { it.outcome == ExecutionOutcome.SKIPPED }
    }
}
