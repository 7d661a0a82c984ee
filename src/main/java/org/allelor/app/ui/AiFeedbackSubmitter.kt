package org.allelor.app.ui

import com.allelor.capture.store.MlFeedbackStore

/**
 * Submits a trainer answer, deduping a repeat submission.
 *
 * When the choice is unchanged (`get(recordId) == label`) this writes nothing and
 * reports NOT newly saved. Any failure is reported as [AiFeedbackResult.Failed].
 */
class AiFeedbackSubmitter(private val store: MlFeedbackStore) {

    /**
     * @param nowMs epoch millis.
     * @param metaJson optional metadata passed through to the store with the label.
     */
    fun submit(recordId: Long, choice: AiFeedbackChoice, nowMs: Long = System.currentTimeMillis(), metaJson: String? = null): AiFeedbackResult {
        // Any exception from get, set or count is reported as Failed instead of reaching the
        // caller.
        return runCatching {
            if (store.get(recordId) == choice.label) {
                // Unchanged — nothing is written.
                AiFeedbackResult.Saved(choice.label, store.count(), changed = false)
            } else {
                // runCatching is inline, so this return leaves submit itself: a null entry yields
                // Failed without building a Saved.
                val entry = store.set(recordId, choice.label, metaJson, nowMs)
                    ?: return AiFeedbackResult.Failed
                AiFeedbackResult.Saved(entry.label, store.count(), changed = true)
            }
        }.getOrDefault(AiFeedbackResult.Failed)
    }
}
