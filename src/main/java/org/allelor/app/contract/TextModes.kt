/*
 * Integer codes for text filtering modes in conditions, with labels and empty-input hints; five
 * codes are keyword-driven, while DEFAULT, REGEX and ADVANCED are not.
 */
package org.allelor.app.contract

/** [Condition.textMode] 的取值。 */
object TextModes {
    const val DEFAULT = 0
    const val CONTAINS_ANY = 1
    const val NOT_CONTAIN_ANY = 2
    const val REGEX = 3

    /** 高级表达式。 */
    const val ADVANCED = 4

    /** 包含 A 且不包含 B。 */
    const val CONTAIN_AND_NOT = 5

    /** 包含全部关键词。 */
    const val CONTAIN_ALL = 6

    /** 不包含全部关键词。 */
    const val NOT_CONTAIN_ALL = 7

    /**
     * Holds the eight codes defined above, 0 through 7.
     */
    val ALL: Set<Int> = setOf(
        DEFAULT, CONTAINS_ANY, NOT_CONTAIN_ANY, REGEX, ADVANCED, CONTAIN_AND_NOT, CONTAIN_ALL, NOT_CONTAIN_ALL,
    )

    /**
     * Codes outside 0 to 7 get a label carrying the number instead of failing.
     */
    fun label(type: Int): String = when (type) {
        DEFAULT -> "默认（不做文本过滤）"
        CONTAINS_ANY -> "包含任一关键词"
        NOT_CONTAIN_ANY -> "不含任一关键词"
        REGEX -> "正则表达式"
        ADVANCED -> "高级表达式"
        CONTAIN_AND_NOT -> "包含 A 且不含 B"
        CONTAIN_ALL -> "包含全部关键词"
        NOT_CONTAIN_ALL -> "不含全部关键词"
        else -> "未知模式 $type"
    }

    /** 该模式是否由关键词列表驱动。 */
    fun usesKeywords(type: Int): Boolean =
        type == CONTAINS_ANY || type == NOT_CONTAIN_ANY || type == CONTAIN_AND_NOT ||
            type == CONTAIN_ALL || type == NOT_CONTAIN_ALL

    /**
     * 该模式在关键词或表达式为空时的提示文案；未知模式返回 ""。
     */
    fun hint(type: Int): String = when (type) {
        DEFAULT -> "默认模式不做文本过滤，会匹配所有通知；要按关键词过滤请选「包含任一关键词」"
        CONTAINS_ANY -> "没有关键词，这条规则不会命中"
        // With no keywords, NOT_CONTAIN_ANY and CONTAIN_ALL both leave the condition unrestricted,
        // so they share one hint.
        NOT_CONTAIN_ANY, CONTAIN_ALL -> "没有关键词，这一条件等于不限制"
        REGEX -> "正则为空或非法时这条规则不会命中"
        ADVANCED -> "表达式为空时这条规则不会命中"
        CONTAIN_AND_NOT -> "请至少填一个必须包含的关键词"
        // NOT_CONTAIN_ALL is the opposite: an empty list makes the condition not hold.
        NOT_CONTAIN_ALL -> "没有关键词，这一条件不成立"
        else -> ""
    }
}
