package org.allelor.app.data

/**
 * 常驻/进行中（ongoing）通知的排除策略。
 */
object OngoingPolicy {

    /** 是否显示常驻通知的设置键。 */
    const val SETTING_KEY = "show_ongoing"

    /**
     * 该通知是否应被排除出时间线：[showOngoing] 为 false 时排除。
     */
    fun excludeFromTimeline(
        showOngoing: Boolean,
    ): Boolean = !showOngoing
}
