/*
 * Channel id and extra keys that mark a reposted copy; extras gives a true flag plus the source
 * record id.
 */
package com.allelor.capture.store

/** 恢复副本标签。 */
object RestoredCopyTags {
    const val CHANNEL_ID = "nf_restored_copies"
    const val EXTRA_RESTORED = "nf_restored"
    const val EXTRA_RESTORED_FROM = "nf_restored_from"

    fun extras(recordId: Long): Map<String, String> = mapOf(
        EXTRA_RESTORED to "true",
        EXTRA_RESTORED_FROM to recordId.toString()
    )
}
