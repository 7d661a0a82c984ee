/*
 * Parses replay rule JSON through the engine's ImportService into a fresh in-memory repository,
 * using the overwrite conflict policy. It returns the stored rules together with the import
 * counts. The repository exists only for the duration of one call, so nothing is persisted and
 * each call starts empty.
 */
package com.allelor.capture.replay

import com.allelor.engine.ValidationException
import com.allelor.engine.model.Rule
import com.allelor.engine.store.AtomicRunner
import com.allelor.engine.store.ConflictPolicy
import com.allelor.engine.store.ImportService
import java.sql.SQLException
import org.json.JSONException

object ReplayRuleImporter {
    /**
     * Carries the rules and the import counts, which ReplayReceiver logs after installing the
     * engine.
     */
    data class ReplayRuleSet(
        val rules: List<Rule>,
        val requested: Int,
        val imported: Int,
        val overwritten: Int,
        val skipped: Int,
        val warnings: List<String>,
    ) {
        /**
         * Sorted ascending so the logged id list is stable whatever the repository order.
         */
        fun ids(): List<Int> = rules.map { it.id }.sorted()
    }

    @Throws(ValidationException::class, SQLException::class, JSONException::class)
    fun `import`(json: String, nowMs: Long = System.currentTimeMillis()): ReplayRuleSet {
        val repository = InMemoryRuleRepository()
        // Rolls the in-memory repository back if the import block fails.
        val atomic = object : AtomicRunner {
            override fun <T> atomically(block: () -> T): T {
                val snapshot = repository.snapshot()
                return try {
                    block()
                } catch (t: Throwable) {
                    repository.restore(snapshot)
                    throw t
                }
            }
        }
        val result = ImportService(
            rules = repository,
            atomic = atomic,
        ).importJson(
            json = json,
            policy = ConflictPolicy.OVERWRITE,
            nowMs = nowMs,
        )
        return ReplayRuleSet(
            rules = repository.all(),
            requested = result.requested,
            imported = result.imported,
            overwritten = result.overwritten,
            skipped = result.skipped,
            warnings = result.warnings,
        )
    }
}
