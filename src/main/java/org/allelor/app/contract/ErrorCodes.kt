/*
 * Holds the stable string codes that rule validation and rule import report, and message turns
 * each code into a Chinese text for the user. A code with no branch in message is returned as it
 * is, so a caller always gets a string it can show.
 */
package org.allelor.app.contract

object ErrorCodes {
    const val NAME_EMPTY = "E_NAME_EMPTY"              // 名称空
    const val NAME_TOO_LONG = "E_NAME_TOO_LONG"        // 名称 > 80
    const val REGEX_EMPTY = "E_REGEX_EMPTY"            // 自定义正则为空
    const val PRIORITY_RANGE = "E_PRIORITY_RANGE"      // priority 不在 0..1000
    const val TIME_FORMAT = "E_TIME_FORMAT"            // HH:mm 格式非法
    /**
     * An all-day window is written by leaving start and end empty, so an equal start and end is
     * rejected.
     */
    const val TIME_RANGE_EMPTY = "E_TIME_RANGE_EMPTY"  // start==end
    const val DAYS_RANGE = "E_DAYS_RANGE"              // days 越出 1..7
    const val CHARGE_MASK = "E_CHARGE_MASK"            // 选充电中但插头掩码为空
    const val TEXT_TYPE = "E_TEXT_TYPE"                // 文本条件类型不在 0..7
    /**
     * The matching message gives the valid range as 1 to 1440 minutes, which is up to one day.
     */
    const val DEFER_PARAM = "E_DEFER_PARAM"            // DEFER 的延后分钟数越界
    /**
     * The matching message gives the valid range as 10 to 1800 seconds, which is up to 30 minutes.
     */
    const val GROUP_WINDOW = "E_GROUP_WINDOW"          // GROUP 的合并窗口秒数越界
    const val ADVANCED_SYNTAX = "E_ADVANCED_SYNTAX"    // 高级表达式：缺分隔或字段非法
    const val KEYWORD_EMPTY = "E_KEYWORD_EMPTY"        // 关键词为空
    const val KEYWORD_FIELD = "E_KEYWORD_FIELD"        // 关键词字段非法
    const val REGEX_INVALID = "E_REGEX_INVALID"        // 正则非法
    const val IMPORT_JSON = "E_IMPORT_JSON"            // 导入 JSON 解析失败
    /**
     * The message text fixes the schema version at 1, so it must change when the schema version
     * does.
     */
    const val SCHEMA_VERSION = "E_SCHEMA_VERSION"      // schema_version 不匹配
    const val ID_CONFLICT = "E_ID_CONFLICT"            // id 冲突且内容不同
    const val ACTION_UNKNOWN = "E_ACTION_UNKNOWN"      // 动作不在白名单

    /** 用户可读的错误文案；未知错误码原样返回。 */
    fun message(code: String): String = when (code) {
        // Each constant above maps to its own branch, so a new constant needs a branch here or
        // users see its raw code.
        NAME_EMPTY -> "规则名不能为空"
        NAME_TOO_LONG -> "规则名最多 80 个字符"
        REGEX_EMPTY -> "正则条件不能为空：正则为空时这条规则永远不会命中"
        PRIORITY_RANGE -> "优先级必须在 0–1000 之间"
        TIME_FORMAT -> "时间格式必须是 HH:mm"
        TIME_RANGE_EMPTY -> "开始与结束不能相同；全天请留空"
        DAYS_RANGE -> "星期取值必须在 1–7 之间"
        CHARGE_MASK -> "充电插头至少选一种：选「充电中」时插头掩码不能为空"
        TEXT_TYPE -> "文本条件类型必须是 0–7 之一"
        DEFER_PARAM -> "延后分钟数必须在 1–1440 之间"
        GROUP_WINDOW -> "合并窗口必须在 10–1800 秒之间"
        ADVANCED_SYNTAX -> "高级表达式不合法：每行需要「字段:正则」，字段只能是 title / text / big_text / sub_text"
        KEYWORD_EMPTY -> "关键词不能是空串或全空白"
        KEYWORD_FIELD -> "关键词字段只能是 title / text / big_text / sub_text"
        REGEX_INVALID -> "正则表达式不合法"
        IMPORT_JSON -> "导入文件不是合法 JSON，或缺少必填字段"
        SCHEMA_VERSION -> "导入文件的 schema_version 与当前版本（1）不一致"
        ID_CONFLICT -> "导入的规则 id 已存在且内容不同"
        ACTION_UNKNOWN -> "动作不在 BLOCK / MUTE / GROUP / DEFER / ALLOW 之内"
        else -> code
    }
}
