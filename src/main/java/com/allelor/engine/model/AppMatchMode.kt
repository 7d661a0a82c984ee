package com.allelor.engine.model

/**
 * 应用条件的匹配方式。
 * 序列化用的字符串不是枚举名本身，故显式携带 [wireName]。
 */
enum class AppMatchMode(val wireName: String) {
    /** 全部应用。*/
    ALL_APPS("MATCH_MODE_ALL_APPS"),

    /** 命中列表内任一应用。*/
    CONTAINS("MATCH_MODE_CONTAINS"),

    /** 排除列表内应用。*/
    NOT_CONTAINS("MATCH_MODE_NOT_CONTAINS");

    /**
     * The match is exact and case-sensitive: enum names such as "CONTAINS", and null, give null.
     */
    companion object {
        /** 按 [wireName] 查找；未知值返回 null。*/
        fun fromWire(value: String?): AppMatchMode? = values().firstOrNull { it.wireName == value }
    }
}
