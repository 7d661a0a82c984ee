package org.allelor.app.data

import org.allelor.app.contract.Rule

object RuleIntIds {
    /** 已有 int id 的最大值加一；没有任何 int id 时返回 1。 */
    fun next(existing: List<Rule>): Int = (existing.mapNotNull { it.intId }.maxOrNull() ?: 0) + 1
}
