package com.allelor.capture.store

/** 清理原因 code：0 未清理 / 1 规则清理 / 2 稍后处理 / 3 隐藏内容 */
object RecordDismissReasons {
    /**
     * Values 0–3 match the codes listed above, so never renumber them.
     */
    const val NONE = 0
    const val RULE_DISMISS = 1   // 规则清理
    const val RULE_LATER = 2      // 稍后处理
    const val RULE_HIDE_CONTENT = 3 // 隐藏内容
}
