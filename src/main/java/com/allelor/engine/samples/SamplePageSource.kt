package com.allelor.engine.samples

import com.allelor.engine.record.NotificationRecord

/**
 * 样本导出读库抽象 — 只露“按游标分页”这一个能力。
 */
interface SamplePageSource {
    /**
     * 取一页。
     * - `afterPostTimeMs`/`afterId` 给出“上一页尾行”位置；为 null 表示从头开始。
     * - `fromPostTimeMs`/`toPostTimeMs` 是时间窗口。
     */
    fun page(request: SamplePageRequest): List<NotificationRecord>
}
