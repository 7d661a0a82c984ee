package com.allelor.engine.preview

import com.allelor.engine.EventKind
import com.allelor.engine.NotifyEvent

/**
 * 为预览/测试场景构造一条 POSTED 类型的 [NotifyEvent]。
 *
 * 未在参数中出现的字段取 [NotifyEvent] 的默认值。
 */
object PreviewEvent {
    /**
     * postTimeMs and receivedAtMs become the event's postTimeMs and receivedAtMs. receivedAtMs
     * defaults to the wall clock at call time, so repeated calls without it differ. kind is always
     * POSTED.
     */
    fun of(
        postTimeMs: Long,
        packageName: String,
        key: String = "preview:1",
        seq: Long = 1L,
        receivedAtMs: Long = System.currentTimeMillis(),
        title: String? = null,
        text: String? = null,
        subText: String? = null,
        channelId: String? = null,
        userId: Int = 0,
        category: String? = null,
        postTimeZoneOffsetMinutes: Int? = null,
        ongoing: Boolean = false,
        clearable: Boolean = true,
    ): NotifyEvent = NotifyEvent(
        seq = seq,
        kind = EventKind.POSTED,
        receivedAtMs = receivedAtMs,
        postTimeMs = postTimeMs,
        postTimeZoneOffsetMinutes = postTimeZoneOffsetMinutes,
        key = key,
        packageName = packageName,
        channelId = channelId,
        userId = userId,
        category = category,
        ongoing = ongoing,
        clearable = clearable,
        title = title,
        text = text,
        subText = subText,
    )
}
