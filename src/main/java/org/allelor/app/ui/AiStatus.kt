package org.allelor.app.ui

import android.content.Context
import android.content.pm.ApplicationInfo
import com.allelor.capture.ai.AiAvailabilityStatus
import com.allelor.capture.ai.AiController
import com.allelor.capture.ai.AiRuntimeHost
import com.allelor.capture.android.DecisionRuntime
import com.allelor.capture.store.MlFeedbackStore
import com.allelor.engine.ai.AiThresholdException
import com.allelor.engine.ai.AiThresholdTier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.allelor.capture.ai.AiAvailability as CaptureAvailability

/**
 * Bridges the engine-layer [AiController] into the UI.
 */
object AiStatus {
    /** The controller installed into [AiRuntimeHost] (installed with the application
     *  context on first use if none is present yet). */
    fun controller(context: Context): AiController =
        AiRuntimeHost.current() ?: AiRuntimeHost.ensureInstalled(context.applicationContext)

    /** Whether a runtime is currently installed. Unlike [controller] this never calls
     *  `ensureInstalled`. */
    fun installed(): Boolean = AiRuntimeHost.current() != null

    /** The controller's current availability. */
    fun availability(context: Context): AiAvailabilityView =
        viewOf(controller(context).availability())

    /** The controller's active probe result. */
    fun probe(context: Context): AiAvailabilityView =
        viewOf(controller(context).probe())

    /** Loads the model off the main thread right after AI is switched on; a failure is left to the
     *  controller, which turns AI off and remembers why. */
    suspend fun warmUp(context: Context) {
        withContext(Dispatchers.IO) { runCatching { controller(context).runtime() } }
    }

    /**
     * When AI is enabled but its model isn't available, requests the controller's runtime,
     * ignoring any failure. A no-op when AI is off or the model is available.
     */
    fun disableIfUnavailable(context: Context) {
        // May install the runtime as a side effect, since controller() falls back to
        // ensureInstalled.
        val controller = controller(context)
        if (controller.settings().enabled && !controller.availability().available) {
            // Only the call matters here; its result is dropped and any exception it throws is
            // ignored.
            runCatching { controller.runtime() }
        }
    }

    /**
     * Whether the bundle ships without its AI model: true when the `ai` asset folder has no
     * `manifest.json`; false if the assets can't be read. On a debuggable app a stored debug
     * flag can force this to true.
     */
    fun assetsMissing(context: Context): Boolean {
        // Uses the application context so the preferences and assets are the app-wide ones,
        // whatever context the caller passes.
        val app = context.applicationContext
        // Debug simulation flag, honored only when the app is debuggable.
        if ((app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 &&
            app.getSharedPreferences("notifyfilter_settings", Context.MODE_PRIVATE)
                .getBoolean("ai_debug_assets_missing", false)
        ) {
            return true
        }
        // A null listing counts as an empty folder and reports missing. A throw reports false, so
        // an unreadable asset folder never marks the model missing.
        return runCatching { (app.assets.list("ai") ?: emptyArray()).none { it == "manifest.json" } }
            .getOrDefault(false)
    }

    /**
     * Builds ONE consistent [AiSnapshot] from the controller's settings and availability
     * through [AiUi.rowSnapshot].
     *
     * An optional [thresholdOverride] replaces the stored threshold in the snapshot; when
     * null the snapshot uses the stored value.
     */
    fun snapshot(context: Context, thresholdOverride: Int? = null): AiSnapshot {
        val controller = controller(context)
        // An unknown availability is reported as a missing model when the assets lack the manifest.
        val view = viewOf(controller.availability()).let { v ->
            if (v.state == AiAvailability.UNKNOWN && assetsMissing(context)) {
                // copy keeps modelVersion from the controller and replaces only the state and
                // error code.
                v.copy(state = AiAvailability.MISSING, errorCode = "E_ML_MODEL_MISSING")
            } else {
                v
            }
        }
        val s = controller.settings()
        // The override replaces only the threshold and keeps the stored tier. A preview threshold
        // that differs from that tier's cutoff can therefore show as overridden.
        return AiUi.rowSnapshot(
            enabled = s.enabled,
            threshold = thresholdOverride ?: s.threshold,
            view = view,
            modelVersion = s.modelVersion,
            excludeChat = s.excludeChat,
            excludeMedia = s.excludeMedia,
            tier = s.tier,
        )
    }

    /** The active AI threshold tier (LENIENT/STANDARD/STRICT). */
    fun tier(context: Context): AiThresholdTier = controller(context).settings().tier

    /** Select a tier. Returns null on success, else [AiError.THRESHOLD_INVALID]. */
    fun setTier(context: Context, tier: AiThresholdTier): AiError? = try {
        // Any RuntimeException is mapped to THRESHOLD_INVALID, whatever its actual cause.
        controller(context).setTier(tier); null
    } catch (e: RuntimeException) {
        AiError.THRESHOLD_INVALID
    }

    /** Set [tier]'s threshold to [permille]. Returns null on success, else
     *  [AiError.THRESHOLD_INVALID]. */
    fun setTierThreshold(context: Context, tier: AiThresholdTier, permille: Int): AiError? = try {
        controller(context).setTierThreshold(tier, permille); null
    } catch (e: RuntimeException) {
        AiError.THRESHOLD_INVALID
    }

    /** The active AI flag threshold (‰). */
    fun threshold(context: Context): Int = controller(context).settings().threshold

    /** Set the AI flag threshold (‰). Returns null on success, else a classified [AiError]. */
    fun setThreshold(context: Context, permille: Int): AiError? = try {
        // Only AiThresholdException is mapped here. Other exceptions reach the caller, unlike in
        // setTier and setTierThreshold.
        controller(context).setThreshold(permille); null
    } catch (e: AiThresholdException) {
        AiError.THRESHOLD_INVALID
    }

    /** The persisted feedback store. */
    fun feedback(context: Context): MlFeedbackStore =
        DecisionRuntime.ensureStore(context.applicationContext).feedback

    /**
     * The when has no else branch, so adding a capture-side availability state fails compilation
     * until it is mapped here.
     */
    fun viewOf(status: AiAvailabilityStatus): AiAvailabilityView =
        AiAvailabilityView(
            state = when (status.state) {
                CaptureAvailability.AVAILABLE -> AiAvailability.AVAILABLE
                CaptureAvailability.MISSING -> AiAvailability.MISSING
                CaptureAvailability.CORRUPT -> AiAvailability.CORRUPT
                CaptureAvailability.LOAD_FAILED -> AiAvailability.LOAD_FAILED
                CaptureAvailability.UNKNOWN -> AiAvailability.UNKNOWN
            },
            errorCode = status.errorCode,
            modelVersion = status.modelVersion,
        )
}
