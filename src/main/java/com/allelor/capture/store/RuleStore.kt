/*
 * Declares rule-table access: read, count, save, delete or disable rules by id, allocate ids, and
 * build list summaries.
 */
package com.allelor.capture.store

import com.allelor.engine.model.Rule

/** 规则表访问接口。 */
interface RuleStore {
    fun all(): List<Rule>
    fun count(): Int
    fun get(id: Int): Rule?
    fun upsert(rule: Rule)
    fun delete(id: Int)
    fun setDisabled(id: Int, disabled: Boolean)

    /** 分配下一个规则 id。 */
    fun nextId(): Int

    /** 规则页列表摘要。 */
    fun listItems(): List<RuleListItem>
}
