/*
 * Timeline entries: either a single notification record or a record group.
 */
package com.allelor.capture.store

import com.allelor.engine.record.NotificationRecord

sealed class TimelineItem {
    data class Single(val record: NotificationRecord) : TimelineItem()
    data class Group(val group: RecordGroup) : TimelineItem()
}
