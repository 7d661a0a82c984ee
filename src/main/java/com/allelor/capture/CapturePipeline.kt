/*
 * Turns raw notification posts and removals into NotifyEvents with sequence numbers. A post first
 * goes through CaptureFilters, which drop excluded apps and group summaries. It then goes through
 * DedupeFilter, and only a post that survives both gets a seq from EventSequencer. Removals and
 * gap events always take a seq. DedupeFilter remembers the last seq delivered for each key, so a
 * later update or removal of that key can point back to it through updateOfSeq. The three
 * collaborators hold shared running state that reset clears together.
 */
package com.allelor.capture

class CapturePipeline(
    private val dedupe: DedupeFilter = DedupeFilter(),
    private val sequencer: EventSequencer = EventSequencer(),
    private val filters: CaptureFilters = CaptureFilters(),
) {
    sealed class Result {
        data class Delivered(val event: NotifyEvent) : Result()
        /**
         * Carries the raw input along with the reason string, so callers can log or count exactly
         * what was dropped.
         */
        data class Suppressed(val reason: String, val snapshot: RawNotification) : Result()
    }

    /** Apps excluded from capture. */
    fun setExcludedApps(apps: Collection<AppUnit>) = filters.setExcludedApps(apps)
    fun addExcludedApp(app: AppUnit) = filters.addExcludedApp(app)
    fun removeExcludedApp(app: AppUnit) = filters.removeExcludedApp(app)
    fun excludedApps(): Set<AppUnit> = filters.excludedApps()

    val suppressedCount: Long get() = dedupe.suppressedCount
    val suppressedExcluded: Long get() = filters.suppressedExcluded
    val suppressedGroupSummary: Long get() = filters.suppressedGroupSummary
    val lastSeq: Long get() = sequencer.lastSeq

    /**
     * Any Suppressed result becomes null here, so callers who need the drop reason must use
     * onPostedResult.
     */
    fun onPosted(raw: RawNotification, receivedAtMs: Long): NotifyEvent? =
        (onPostedResult(raw, receivedAtMs) as? Result.Delivered)?.event

    fun onPostedResult(raw: RawNotification, receivedAtMs: Long): Result {
        // Drop excluded packages and group-summary containers before dedupe.
        // They never get a seq.
        when (filters.classify(raw)) {
            CaptureFilters.Verdict.EXCLUDED ->
                return Result.Suppressed(REASON_EXCLUDED, raw)
            CaptureFilters.Verdict.GROUP_SUMMARY ->
                return Result.Suppressed(REASON_GROUP_SUMMARY, raw)
            else -> Unit
        }

        // Covers only text, channel and group fields, so a repost that differs only in post time,
        // flags or ranking gives the same fingerprint.
        val content = fingerprintOf(raw)
        val verdict = dedupe.classify(raw.key, content, receivedAtMs)
        if (verdict.verdict == DedupeFilter.Verdict.DUPLICATE) {
            return Result.Suppressed(REASON_DUPLICATE, raw)
        }

        // The seq is drawn only after both filter stages, so suppressed posts leave no holes in
        // the sequence. Post-time ordering is observed as POSTED even when the event turns out to
        // be an update.
        val seq = sequencer.next()
        val outOfOrder = sequencer.observePostTime(raw.postTimeMs, EventKind.POSTED)
        val kind = when (verdict.verdict) {
            DedupeFilter.Verdict.UPDATE -> EventKind.UPDATED
            else -> EventKind.POSTED
        }
        // Recorded after next() so the stored seq is this event's own, which a later update or
        // removal of the key receives as relatedSeq.
        dedupe.record(raw.key, content, seq, receivedAtMs)
        return Result.Delivered(
            build(raw, kind, seq, receivedAtMs, verdict.relatedSeq, outOfOrder)
        )
    }

    fun onRemoved(raw: RawNotification, receivedAtMs: Long, reason: Int?): NotifyEvent {
        // Must be read before forget below clears the key, otherwise the removal could not link
        // back to the event it ends.
        val relatedSeq = dedupe.lastSeqOf(raw.key)
        filters.onRemoved(raw)
        val seq = sequencer.next()
        val outOfOrder = sequencer.observePostTime(raw.postTimeMs, EventKind.REMOVED)
        dedupe.forget(raw.key)
        return build(raw, EventKind.REMOVED, seq, receivedAtMs, relatedSeq, outOfOrder)
            .copy(removalReason = reason)
    }

    /** Synthetic event describing a detected capture gap. */
    fun gap(detail: String, receivedAtMs: Long): NotifyEvent = NotifyEvent(
        seq = sequencer.next(),
        kind = EventKind.GAP,
        receivedAtMs = receivedAtMs,
        postTimeMs = receivedAtMs,
        packageName = GAP_PACKAGE,
        key = GAP_KEY,
        gapDetail = detail,
    )

    /**
     * All three are cleared together, so seq numbering restarts without stale per-key links from
     * before.
     */
    fun reset() {
        dedupe.reset()
        sequencer.reset()
        filters.reset()
    }

    private fun build(
        raw: RawNotification,
        kind: EventKind,
        seq: Long,
        receivedAtMs: Long,
        relatedSeq: Long?,
        outOfOrder: Boolean,
    ) = NotifyEvent(
        seq = seq,
        kind = kind,
        receivedAtMs = receivedAtMs,
        postTimeMs = raw.postTimeMs,
        postTimeZoneOffsetMinutes = raw.postTimeZoneOffsetMinutes,
        key = raw.key,
        packageName = raw.packageName,
        appLabel = raw.appLabel,
        id = raw.id,
        tag = raw.tag,
        userId = raw.userId,
        channelId = raw.channelId,
        groupKey = raw.groupKey,
        title = raw.title,
        text = raw.text,
        subText = raw.subText,
        bigText = raw.bigText,
        summaryText = raw.summaryText,
        category = raw.category,
        priority = raw.priority,
        ongoing = raw.ongoing,
        clearable = raw.clearable,
        updateOfSeq = relatedSeq,
        outOfOrder = outOfOrder,
        appUID = raw.appUnit,
        originalAppUID = raw.originalAppUnit,
        flags = raw.flags,
        isGroupSummary = raw.isGroupSummary,
        hasFullScreenIntent = raw.hasFullScreenIntent,
        ranking = raw.ranking,
        isSelf = raw.isSelf,
        notificationType = raw.notificationType,
    )

    companion object {
        const val REASON_EXCLUDED = "excluded_app"

        /** Containers Android posts for notification groups. */
        const val REASON_GROUP_SUMMARY = "group_summary"

        // Gap events use this fixed key and package, skip filters and dedupe, and take postTimeMs
        // from receivedAtMs.
        const val GAP_KEY = "__notifyfilter.gap__"
        const val GAP_PACKAGE = "com.allelor.capture"
        const val REASON_DUPLICATE = "duplicate"

        // Control characters keep field boundaries unambiguous. A null field becomes NULL_MARK, so
        // a null field and a field holding text can never give the same fingerprint. The seven
        // fields always join with six separators.
        private const val FIELD_SEP = "\u0001"
        private const val NULL_MARK = "\u0002"

        fun fingerprintOf(raw: RawNotification): String =
            listOf(
                raw.title, raw.text, raw.bigText, raw.subText,
                raw.summaryText, raw.channelId, raw.groupKey,
            ).joinToString(FIELD_SEP) { it ?: NULL_MARK }
    }
}
