/*
 * Keeps rules in an insertion-ordered map keyed by id, with every read and write taken under one
 * private lock. The snapshot copies the map, and restore clears it and refills it from a saved
 * copy, so a whole rule set can be swapped back in one locked step.
 */
package com.allelor.capture.replay

import com.allelor.engine.model.Rule
import com.allelor.engine.store.RuleRepository

/**
 * 纯内存的 [RuleRepository]：可用 [snapshot] / [restore] 整体保存与替换当前规则集。
 */
class InMemoryRuleRepository(initial: List<Rule> = emptyList()) : RuleRepository {
    private val lock = Any()
    private val byId = LinkedHashMap<Int, Rule>().apply { initial.forEach { put(it.id, it) } }

    override fun all(): List<Rule> = synchronized(lock) { byId.values.toList() }

    override fun get(id: Int): Rule? = synchronized(lock) { byId[id] }

    override fun upsert(rule: Rule) {
        synchronized(lock) { byId[rule.id] = rule }
    }

    override fun setDisabled(id: Int, disabled: Boolean) {
        // An unknown id is ignored, so no rule is created.
        synchronized(lock) { byId[id]?.let { byId[id] = it.copy(disable = disabled) } }
    }

    override fun delete(id: Int) {
        synchronized(lock) { byId.remove(id) }
    }

    /**
     * The next id is the highest key plus one: ids {3, 7} give 8, and an empty map gives 1.
     * Deleting the highest id lets that id be handed out again.
     */
    override fun nextId(): Int = synchronized(lock) { (byId.keys.maxOrNull() ?: 0) + 1 }

    override fun count(): Int = synchronized(lock) { byId.size }

    /** 取当前规则集的快照。 */
    internal fun snapshot(): LinkedHashMap<Int, Rule> = synchronized(lock) { LinkedHashMap(byId) }

    /** 用快照整体替换当前规则集。 */
    internal fun restore(snapshot: Map<Int, Rule>) {
        synchronized(lock) {
            byId.clear()
            byId.putAll(snapshot)
        }
    }
}
