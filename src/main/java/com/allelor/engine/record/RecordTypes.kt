/*
 * Seven named Int record-type constants, numbered 0 through 6.
 */
package com.allelor.engine.record

object RecordTypes {
    const val NORMAL = 0
    const val NO_SOUND = 1
    const val MEDIA = 2
    const val CONVERSATION = 3
    const val WAS_ONGOING = 4
    const val CONTAIN_PIC = 5
    const val CONTAIN_LARGE_ICON = 6
}
