package com.allelor.engine

import com.allelor.engine.model.Rule

/**
 * 规则排名。按字段元组字典序（高优先）：priority desc → specificity desc →
 * actionStrength desc → lastModifyTime asc → id asc。
 */
data class RuleRank(
    val priority: Int,
    val specificity: Int,
    val strength: Int,
    val lastModifyTime: Long,
    val id: Int,
) {
    /**
     * compare negates priority, specificity and strength so larger values sort first; ties fall to
     * earlier lastModifyTime, then smaller id, so distinct ids never compare equal.
     */
    companion object {
        fun of(rule: Rule) = RuleRank(
            priority = rule.priority,
            specificity = rule.specificity(),
            strength = rule.actionStrength(),
            lastModifyTime = rule.lastModifyTime,
            id = rule.id,
        )

        /** 比较：返回负数表示 [a] 排在 [b] 前（高优先/更强）。 */
        fun compare(a: RuleRank, b: RuleRank): Int {
            // 以「负向排序键」做字典序：priority desc、specificity desc、strength desc；
            // lastModifyTime、id 升序。
            return compareValuesBy(
                a, b,
                { -it.priority },
                { -it.specificity },
                { -it.strength },
                { it.lastModifyTime },
                { it.id },
            )
        }
    }
}
