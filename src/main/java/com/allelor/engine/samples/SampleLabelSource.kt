package com.allelor.engine.samples

import com.allelor.engine.record.NotificationRecord

/**
 * 用户纠错标签来源抽象。
 */
interface SampleLabelSource {

    /**
     * 基于 [record] 解出当前标签串。
     */
    fun labelOf(record: NotificationRecord): String?
}
