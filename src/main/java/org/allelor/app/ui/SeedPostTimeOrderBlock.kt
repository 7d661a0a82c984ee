package org.allelor.app.ui

import org.allelor.app.contract.NotificationEvent
import org.allelor.app.data.DemoAdapter

/**
 * Clears the stored hits, sets the record mode to `all`, then feeds the
 * [ordered] events one by one through [demo].
 *
 * Failures of each step are swallowed; a failing event does not stop the
 * remaining ones.
 *
 * @param ordered events to simulate, in the order given.
 * @param demo adapter that runs each simulation.
 */
internal class SeedPostTimeOrderBlock(
    private val ordered: List<NotificationEvent>,
    private val activity: MainActivity,
    private val demo: DemoAdapter,
) {
    /**
     * Hits are cleared and the mode set before any event is simulated. runCatching catches every
     * Throwable, coroutine cancellation included, so a cancelled step does not stop the later
     * ones.
     */
    suspend fun run() {
        // Wipe old hits and reset record mode to "all".
        runCatching { activity.repo.hits.clearBefore(Long.MAX_VALUE) }
        runCatching { activity.repo.settings.put("hit_record_mode", "all") }
        // Simulate each event in the given order, ignoring individual failures.
        ordered.forEach { event -> runCatching { demo.simulate(event) } }
    }
}
