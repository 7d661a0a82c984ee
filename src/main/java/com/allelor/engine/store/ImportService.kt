/*
 * Imports rules, excluded apps and settings from a JSON document into the repositories. Parsing
 * and validation run first and only collect warnings. The writes then happen in one closure, which
 * the AtomicRunner wraps when one is given. A rule whose id is new is inserted, and a clashing
 * rule is handled by the ConflictPolicy. The counts come back in an ImportResult.
 */
package com.allelor.engine.store

import com.allelor.engine.RuleValidator
import com.allelor.engine.ValidationException
import com.allelor.engine.json.RuleImport
import java.sql.SQLException
import org.json.JSONException

class ImportService(
    private val rules: RuleRepository,
    private val excludedApps: ExcludedAppRepository? = null,
    private val settings: SettingsRepository? = null,
    private val atomic: AtomicRunner? = null,
) {
    @Throws(ValidationException::class, SQLException::class, JSONException::class)
    fun importJson(
        json: String,
        policy: ConflictPolicy,
        currentVersionCode: Int = Int.MAX_VALUE,
        nowMs: Long = System.currentTimeMillis(),
    ): ImportResult {
        val document = RuleImport.parse(json, currentVersionCode = currentVersionCode, nowMs = nowMs)
        // A LinkedHashSet drops duplicate warnings and keeps them in the order they were first
        // seen.
        val warnings = LinkedHashSet<String>(document.warnings)
        document.rules.forEach { rule ->
            warnings += RuleValidator.validate(rule)
        }
        val work = {
            // KEEP_BOTH copies get consecutive ids starting from the repository's next free id
            var nextId = rules.nextId()
            var imported = 0
            var skipped = 0
            var overwritten = 0
            document.rules.forEach { rule ->
                val existing = rules.get(rule.id)
                when {
                    existing == null -> {
                        rules.upsert(rule)
                        // Keeps nextId above any id inserted as new, so a later KEEP_BOTH copy
                        // never reuses it: with nextId 10, a new rule with id 15 moves nextId to
                        // 16.
                        if (rule.id >= nextId) nextId = rule.id + 1
                        imported++
                    }
                    policy == ConflictPolicy.OVERWRITE -> {
                        rules.upsert(rule)
                        overwritten++
                    }
                    policy == ConflictPolicy.SKIP -> skipped++
                    else -> {
                        // For KEEP_BOTH the incoming rule is stored under a fresh id, and the
                        // existing rule stays untouched.
                        rules.upsert(rule.copy(id = nextId))
                        nextId++
                        imported++
                    }
                }
            }
            document.excludedApps.forEach { excludedApps?.add(it, nowMs) }
            document.settings.forEach { (k, v) -> settings?.put(k, v) }
            ImportResult(imported, skipped, overwritten, warnings.toList(), emptyList(), document.rules.size)
        }
        // With no AtomicRunner the closure is called directly.
        return atomic?.atomically(work) ?: work()
    }
}
