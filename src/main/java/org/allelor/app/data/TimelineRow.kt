package org.allelor.app.data

import org.allelor.app.contract.HitRecord

/** One timeline row: a lone hit card, or an expandable group of same-package hits. */
sealed class TimelineRow {
    abstract val sortTimeMs: Long // postTime (cards) or lastPostTime (groups)
    abstract val tieKey: String   // tie-break key for rows with equal sort time
    data class Card(val record: HitRecord) : TimelineRow() {
        override val sortTimeMs get() = record.postTimeMs
        /**
         * Zero user and bucket keep card keys in the same pipe-separated shape as group keys.
         */
        override val tieKey get() = record.packageName + "|0|0"
    }
    data class Group(val group: TimelineGroup) : TimelineRow() {
        override val sortTimeMs get() = group.lastPostTimeMs
        /**
         * Package, user and bucket start together tell groups apart at equal sort times.
         */
        override val tieKey get() = group.packageName + "|" + group.userId + "|" + group.bucketStart
    }
}
