/*
 * A label source that gives every record a null label.
 */
package com.allelor.engine.samples

import com.allelor.engine.record.NotificationRecord

object NoSampleLabels : SampleLabelSource {
    override fun labelOf(record: NotificationRecord): String? = null
}
