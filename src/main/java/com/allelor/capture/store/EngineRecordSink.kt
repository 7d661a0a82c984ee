package com.allelor.capture.store

import android.util.Log
import com.allelor.capture.EventKind
import com.allelor.capture.NotifyEvent
import com.allelor.capture.exec.DecisionRecordSink
import com.allelor.capture.exec.DecisionRow
import com.allelor.capture.exec.DelayedEventLookup
import com.allelor.capture.exec.EngineDecision
import com.allelor.capture.exec.SnoozeStateSink
import com.allelor.engine.record.DismissReasons
import com.allelor.engine.record.NotificationRecord

/**
 * [DecisionRecordSink] + [SnoozeStateSink] + [DelayedEventLookup] backed by the
 * [EngineStore] tables.
 */
class EngineRecordSink(
  private val store: EngineStore,
  private val onWritten: ((NotificationRecord, Long) -> Unit)? = null,
) : DecisionRecordSink, SnoozeStateSink, DelayedEventLookup {

  /** Last write/update failure, or null if none has occurred. */
  @Volatile
  var lastError: String? = null
    /**
     * Each failure overwrites the previous message, and success never clears it.
     */
    private set

  /** id of the last row written (0 if none). */
  @Volatile
  var lastRecordId: Long = 0L
    /**
     * This is left unchanged when a removal updates an existing record or a write fails.
     */
    private set

  override fun record(event: NotifyEvent, decision: EngineDecision, row: DecisionRow) {
    try {
      // Gap records never enter the notification history.
      if (event.kind == EventKind.GAP) return
      // A removal updates the existing record when there is one.
      if (event.kind == EventKind.REMOVED &&
        store.history.markDismissed(event.key, event.receivedAtMs, removalDismissReason(event.removalReason)) > 0
      ) return
      val record = RecordMapper.toRecord(event, decision, row)
      val id = store.history.insert(record)
      lastRecordId = id
      // Link queued actions for this key to the new record.
      store.actionQueue.bindRecord(event.key, id)
      onWritten?.invoke(record, id)
    } catch (t: Throwable) {
      // Failures are stored and logged but never rethrown, so the caller always returns normally.
      lastError = "${t.javaClass.simpleName}: ${t.message ?: ""}"
      Log.w(TAG, "notification_records insert failed for ${event.key}", t)
      /* history write only — never fail capture */
    }
  }

  /** Click and cancel removals map to dismiss reason 4, all other removals to 5. */
  private fun removalDismissReason(removalReason: Int?): Int = when (removalReason) {
    REASON_CLICK,
    REASON_CANCEL,
    REASON_CANCEL_ALL -> DismissReasons.USER
    else -> DismissReasons.APP
  }

  /**
   * On failure this returns 0, the same as when no row changed.
   */
  override fun markSnoozed(key: String, nowMs: Long): Int =
    try {
      store.markSnoozed(key, nowMs)
    } catch (t: Throwable) { lastError = "${t.javaClass.simpleName}: ${t.message ?: ""}"; Log.w(TAG, "markSnoozed failed for $key", t); 0 }

  override fun markRestored(key: String, nowMs: Long): Int =
    try {
      store.markRestored(key, nowMs)
    } catch (t: Throwable) { lastError = "${t.javaClass.simpleName}: ${t.message ?: ""}"; Log.w(TAG, "markRestored failed for $key", t); 0 }

  /** True while [key] is among the currently snoozed items (up to 500 checked). */
  override fun isSnoozed(key: String): Boolean = try {
    // Only 500 snoozed items are checked, so a key beyond them reads as not snoozed.
    store.snoozed(System.currentTimeMillis(), EngineStore.MAX_LIMIT).any { it.key == key }
  } catch (t: Throwable) {
    lastError = "${t.javaClass.simpleName}: ${t.message ?: ""}"
    Log.w(TAG, "isSnoozed failed for $key", t)
    // If we can't tell, report snoozed.
    true
  }

  /** The latest record for [key], rebuilt as a posted event for redelivery. */
  override fun eventFor(key: String): NotifyEvent? = try {
    // Null means either no record exists for the key or the lookup failed.
    store.history.latest(key)?.let(::eventOf)
  } catch (t: Throwable) {
    lastError = "${t.javaClass.simpleName}: ${t.message ?: ""}"
    Log.w(TAG, "eventFor $key failed", t)
    null
  }

  /** Rebuilds the event fields a record keeps; everything else stays at its default. */
  private fun eventOf(r: NotificationRecord): NotifyEvent = NotifyEvent(
    seq = 0L,
    kind = EventKind.POSTED,
    // The original post time is used for both timestamps.
    postTimeMs = r.postTime,
    receivedAtMs = r.postTime,
    key = r.key,
    packageName = r.appUID.packageName,
    userId = r.appUID.userId,
    channelId = r.channel,
    title = r.title,
    text = r.text,
    subText = r.subText,
    bigText = r.bigText,
    flags = 0,
  )

  private companion object {
    const val TAG = "EngineRecordSink"
    const val REASON_CLICK = 1
    const val REASON_CANCEL = 2
    const val REASON_CANCEL_ALL = 3
  }
}
