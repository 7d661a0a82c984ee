/*
 * Declares rule storage keyed by integer id, including upsert, id allocation and toggling the
 * disabled flag.
 */
package com.allelor.engine.store

import com.allelor.engine.model.Rule

/** 规则仓库。 */
interface RuleRepository {
    fun all(): List<Rule>
    fun upsert(rule: Rule)
    fun delete(id: Int)
    fun get(id: Int): Rule?
    fun count(): Int
    fun nextId(): Int
    fun setDisabled(id: Int, disabled: Boolean)
}
