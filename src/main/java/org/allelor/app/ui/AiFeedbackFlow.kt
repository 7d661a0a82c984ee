package org.allelor.app.ui

import android.content.Context

import com.allelor.capture.store.MlFeedbackMeta

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks whether AI feedback can be given, submits 1 `正常` / `误判` verdict on 1 AI-scored
 * record, and reads back the stored labels. Store access runs on the IO dispatcher.
 */
object AiFeedbackFlow {

    /** Whether the feedback sheet may be offered, and why not when it may not. */
    suspend fun readiness(context: Context): Readiness {
        // Any failure reading the snapshot ends here as unavailable, before the enabled flag is
        // even checked.
        val snapshot = runCatching { AiStatus.snapshot(context) }.getOrNull()
            ?: return Readiness(Gate.UNAVAILABLE, "AI 状态不可读")
        // An unreadable settings read counts as disabled.
        val enabled = runCatching { AiStatus.controller(context).settings().enabled }.getOrDefault(false)
        var current = snapshot
        // An enabled engine whose state is still unknown is probed once, then read again.
        if (enabled && snapshot.availability == AiAvailability.UNKNOWN) {
            // A failing probe is swallowed; if the re-read fails too, the first snapshot is kept.
            withContext(Dispatchers.IO) { runCatching { AiStatus.probe(context) } }
            current = runCatching { AiStatus.snapshot(context) }.getOrNull() ?: snapshot
        }
        // Disabled is checked first, so a disabled engine never shows a status text.
        return when {
            !enabled -> Readiness(Gate.DISABLED, null)
            current.availability != AiAvailability.AVAILABLE ->
                Readiness(Gate.UNAVAILABLE, AiUi.statusText(context, current))
            else -> Readiness(Gate.READY, null)
        }
    }

    /** Stores [choice] for [recordId] together with the current tier meta, when it is readable. */
    suspend fun submit(context: Context, recordId: Long, choice: AiFeedbackChoice): AiFeedbackResult =
        withContext(Dispatchers.IO) {
            // Tier meta is optional: a failed snapshot still submits the verdict, just without
            // tier data.
            val meta = runCatching {
                val snapshot = AiStatus.snapshot(context)
                MlFeedbackMeta.ofTier(snapshot.tier.code, snapshot.tier.label, snapshot.threshold)
            }.getOrNull()
            AiFeedbackSubmitter(AiStatus.feedback(context)).submit(recordId, choice, metaJson = meta)
        }

    /** The stored label per record id, at most [limit] entries; empty when the store is unreadable. */
    suspend fun labels(context: Context, limit: Int = 500): Map<Long, Int> =
        withContext(Dispatchers.IO) {
            // Any store error gives an empty map; for duplicate record ids the later entry's label
            // wins.
            runCatching {
                AiStatus.feedback(context).all(limit).associate { it.recordId to it.label }
            }.getOrDefault(emptyMap())
        }

    enum class Gate {
        READY,
        DISABLED,
        UNAVAILABLE
    }

    data class Readiness(val gate: Gate, val reason: String?)
}
