package org.allelor.app.ui

/** 恢复入口的合法路径判定。 */
enum class RestorePath {
    /** 无可恢复入口。 */
    NONE,

    /** 通知延后：经 SnoozeRestore 恢复。 */
    SNOOZE,

    /** 静音 / 拦截：恢复为通知副本。 */
    CLEARED,
}
