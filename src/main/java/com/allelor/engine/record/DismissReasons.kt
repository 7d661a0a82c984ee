package com.allelor.engine.record

/**
 * 忽略原因（整型常量）。
 */
object DismissReasons {
    /** 规则意图关闭 */
    const val RULE_DISMISS = 1
    /** 规则意图稍候处理 */
    const val RULE_LATER = 2
    /** 隐藏内容 */
    const val RULE_HIDE_CONTENT = 3
    /** 用户操作 */
    const val USER = 4
    /** App 自身 */
    const val APP = 5
    /** 恢复 */
    const val RESTORE = 6
    /** 未指定 */
    const val NONE = 0
}
