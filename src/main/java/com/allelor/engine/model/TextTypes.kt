package com.allelor.engine.model

/** [TextCondition.type] 的取值 0..7（与 ConditionEvaluator.textMatches 一致）。 */
object TextTypes {
    val ALL: Set<Int> = (0..7).toSet()
}
