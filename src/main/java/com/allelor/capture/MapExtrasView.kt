package com.allelor.capture

/**
 * 基于 Map 的 [ExtrasView] 实现。数字和布尔值按 toString 读出，其余非文本类型读为 null。
 */
class MapExtrasView(private val values: Map<String, Any?>) : ExtrasView {

    /**
     * A key present with a null value reads as null, even though contains reports true.
     */
    override fun charSequence(key: String): CharSequence? = when (val v = values[key]) {
        null -> null
        is CharSequence -> v
        is Number, is Boolean -> v.toString()
        else -> null
    }

    override fun contains(key: String): Boolean = values.containsKey(key)
}
