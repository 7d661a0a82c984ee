package com.allelor.capture

import com.allelor.capture.CapturePipeline.Result
import com.allelor.capture.exec.ActionPort
import com.allelor.capture.exec.ActionResult
import com.allelor.capture.exec.DecisionDispatcher
import com.allelor.capture.exec.DelayedEventLookup
import com.allelor.capture.exec.EngineDecision
import com.allelor.capture.exec.ExecutionOutcome
import com.allelor.capture.exec.InMemoryDelayedActionQueue
import com.allelor.capture.exec.PlannedAction
import com.allelor.capture.exec.QueuedActionEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CaptureRulesTest {
    private var now = 100_000L
    private val performed = mutableListOf<Int>()
    private val port = object : ActionPort {
        override fun perform(event: NotifyEvent, action: PlannedAction, nowMs: Long) =
            ActionResult(ExecutionOutcome.APPLIED).also { performed += action.type }
        override fun schedule(delayMs: Long, task: () -> Unit) = Unit
    }

    /** A notification posted now; [alertedMsAgo] dates its last audible alert. */
    private fun event(key: String, alertedMsAgo: Long? = null) =
        NotifyEvent(seq = 1, kind = EventKind.POSTED, receivedAtMs = now, postTimeMs = now, key = key, packageName = "p", id = 1,
            ranking = alertedMsAgo?.let { RankingInfo(lastAudiblyAlertedMillis = now - it) })

    private fun decide(vararg types: Int) = EngineDecision(1, "k", actions = types.map { PlannedAction(it, ruleId = 1) })

    @Test fun dedupeSuppressesSameContentWithinThreeSecondsAndReportsUpdates() {
        val pipeline = CapturePipeline()
        val raw = RawNotification(key = "k", packageName = "p", title = "a")
        val first = (pipeline.onPostedResult(raw, 10_000) as Result.Delivered).event
        assertEquals(CapturePipeline.REASON_DUPLICATE, (pipeline.onPostedResult(raw, 13_000) as Result.Suppressed).reason)
        assertEquals(EventKind.POSTED, (pipeline.onPostedResult(raw, 13_001) as Result.Delivered).event.kind)
        val update = (pipeline.onPostedResult(raw.copy(title = "b"), 13_002) as Result.Delivered).event
        assertEquals(EventKind.UPDATED, update.kind)
        assertEquals(first.seq + 1, update.updateOfSeq)
    }

    @Test fun throttleSkipsKeyRepeatsRuleActionRepeatsAndAudibleActionsRightAfterAnAlert() {
        val dispatcher = DecisionDispatcher(port, null, clock = { now })
        dispatcher.dispatch(event("k1"), decide(4, 2))
        assertEquals(listOf(4, 2), performed)

        now += 5_000
        assertEquals(listOf("key5s"), dispatcher.dispatch(event("k1"), decide(4)).row.throttled)
        now += 1
        assertEquals(listOf("key5s"), dispatcher.dispatch(event("k2"), decide(4)).row.throttled)
        now += 5_000
        assertTrue(dispatcher.dispatch(event("k3"), decide(4)).row.throttled.isEmpty())

        assertEquals(listOf("audible"), dispatcher.dispatch(event("k4", alertedMsAgo = 2_400), decide(3)).row.throttled)
        assertTrue(dispatcher.dispatch(event("k5", alertedMsAgo = 2_401), decide(3)).row.throttled.isEmpty())
        assertTrue(dispatcher.dispatch(event("k6"), decide(5)).row.throttled.isEmpty())
        assertEquals(listOf(4, 2, 4, 3, 5), performed)
    }

    @Test fun restoredQueueRunsEntriesUpToOneHourLateAndExpiresLaterOnes() {
        val queue = InMemoryDelayedActionQueue()
        val lookup = object : DelayedEventLookup { override fun eventFor(key: String) = event(key) }
        val dispatcher = DecisionDispatcher(port, null, clock = { now }, actionQueue = queue, eventLookup = lookup)
        val onTime = queue.enqueue(QueuedActionEntry(0, "a", 4, 1, now - 3_600_000L, 0))
        val late = queue.enqueue(QueuedActionEntry(0, "b", 4, 1, now - 3_600_001L, 0))

        val result = dispatcher.restoreQueue(now)
        assertEquals(1 to 1, result.executed to result.expired)
        assertEquals("DONE", queue.get(onTime)!!.state)
        assertEquals("EXPIRED", queue.get(late)!!.state)
        assertEquals(listOf(4), performed)
    }
}
