package com.allelor.capture

/**
 * 事件类型。
 */
enum class EventKind {
    /** 通知发出。 */
    POSTED,

    /** 通知内容更新。 */
    UPDATED,

    /** 通知被移除。 */
    REMOVED,

    /** 事件流出现缺口；[EventSequencer.observePostTime] 对它不做时钟判断。 */
    GAP
}
