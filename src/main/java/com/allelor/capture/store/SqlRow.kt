/*
 * Wraps one result row as a map from column name to value and offers lenient typed getters. string
 * falls back to toString. The numeric getters accept numbers or numeric strings.
 */
package com.allelor.capture.store

/**
 * 通用 SQL 执行会话的结果行（列名 -> 值的弱类型视图）。
 */
class SqlRow(private val values: Map<String, Any?>) {

    /** 原始列值，不做任何转换。 */
    fun raw(column: String): Any? = values[column]

    fun string(column: String): String? {
        val v = values[column] ?: return null
        return if (v is String) v else v.toString()
    }

    /** 数值列直接取 long，字符串列尝试解析，其余为 null。 */
    fun long(column: String): Long? = when (val v = values[column]) {
        null -> null
        is Number -> v.toLong()
        is String -> v.toLongOrNull()
        else -> null
    }

    /**
     * Long.toInt keeps only the low 32 bits, so out-of-range values wrap.
     */
    fun int(column: String): Int? = long(column)?.toInt()

    /** 仅当列值为 1 时为 true。 */
    fun boolean(column: String): Boolean = int(column) == 1

    fun has(column: String): Boolean = values.containsKey(column)

    fun columns(): Map<String, Any?> = values
}
