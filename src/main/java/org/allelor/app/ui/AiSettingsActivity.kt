package org.allelor.app.ui

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.android.material.slider.Slider
import com.allelor.capture.ai.AiController
import com.allelor.engine.ai.AiThreshold
import com.allelor.engine.ai.AiThresholdTier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.allelor.app.R
import org.allelor.app.databinding.PageAiBinding

/** AI settings screen. Controller calls made off-main are wrapped, so a failure there does not crash the screen. */
class AiSettingsActivity : NfActivity() {

    private lateinit var binding: PageAiBinding
    private var snapshot: AiSnapshot? = null
    private var suppress = false
    private var probing = false
    // A non-null hold state pins render() to that state and skips the live probe. Null in real runs.
    private var debugHoldState: AiState? = null

    private val ai: AiController get() = AiStatus.controller(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PageAiBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.aiBack.setOnClickListener { finish() }

        // Main switch. Changes go through the controller; if the switch may not be used, re-read the state.
        binding.aiSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (suppress) return@setOnCheckedChangeListener
            // Before the first render() there is no snapshot, so early events are ignored.
            val current = snapshot ?: return@setOnCheckedChangeListener
            if (!AiUi.switchEnabled(current)) {
                // Switch not usable: force it back off and re-render.
                suppress = true; binding.aiSwitch.isChecked = false; suppress = false
                render(); return@setOnCheckedChangeListener
            }
            ai.setEnabled(isChecked)
            render()
            // Turning on: probe whether the model can actually run.
            if (isChecked) probeInBackground()
        }

        // Threshold. Live value readout while dragging; commit on release.
        binding.aiThreshold.addOnChangeListener { _, value, fromUser ->
            val t = value.toInt()
            binding.aiThresholdValue.text = AiUi.thresholdLabel(t)
            // Programmatic updates from render() arrive with fromUser false; only user drags are
            // checked.
            if (!fromUser) return@addOnChangeListener
            if (AiUi.validateThreshold(t) != null) binding.aiStatus.text = AiError.THRESHOLD_INVALID.code
        }
        binding.aiThreshold.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {}
            override fun onStopTrackingTouch(slider: Slider) {
                val t = slider.value.toInt()
                // On refusal, show the error and keep the stored value.
                val err = AiStatus.setThreshold(this@AiSettingsActivity, t)
                // Return before render(), which would overwrite aiStatus with the normal status
                // text and hide the error code.
                if (err != null) { binding.aiStatus.text = err.code; return }
                render()
            }
        })

        // Strength: selecting a tier stores its table value as that tier's threshold, then switches to it.
        // Ignored while render() syncs the group, so syncing doesn't loop.
        binding.aiStrengthGroup.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked || suppress) return@addOnButtonCheckedListener
            val tier = when (checkedId) {
                R.id.ai_strength_lenient -> AiThresholdTier.LENIENT
                R.id.ai_strength_standard -> AiThresholdTier.STANDARD
                R.id.ai_strength_strict -> AiThresholdTier.STRICT
                else -> return@addOnButtonCheckedListener
            }
            val option = AiStrengthUi.optionOf(tier)
            // The tier is switched only if storing its threshold succeeded; the first error stops
            // the chain and is the one shown.
            val err = AiStatus.setTierThreshold(this, tier, option.permille)
                ?: AiStatus.setTier(this, tier)
            if (err != null) binding.aiStatus.text = err.code
            render()
        }

        // Scope toggles.
        binding.aiExcludeChat.setOnCheckedChangeListener { _, isChecked ->
            if (suppress) return@setOnCheckedChangeListener
            ai.setExcludeChat(isChecked)
        }
        binding.aiExcludeMedia.setOnCheckedChangeListener { _, isChecked ->
            if (suppress) return@setOnCheckedChangeListener
            ai.setExcludeMedia(isChecked)
        }

        // Clear feedback, gated by a confirm dialog; the count updates after the wipe.
        binding.aiClearFeedback.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.nf_ai_clear_confirm)
                .setMessage(R.string.nf_ai_clear_confirm_msg)
                .setPositiveButton(R.string.nf_ai_clear_feedback) { _, _ ->
                    lifecycleScope.launch {
                        // A failed wipe is ignored; the count is read again either way, so the row
                        // shows what is actually stored.
                        withContext(Dispatchers.IO) { runCatching { AiStatus.feedback(this@AiSettingsActivity).clearAll() } }
                        renderFeedback()
                    }
                }
                .setNegativeButton(R.string.nf_action_cancel, null)
                .show()
        }

        load()
    }

    /** Render the page and the feedback count, then probe unless a hold state is set. */
    private fun load() {
        render()
        renderFeedback()
        if (debugHoldState != null) return   // A held state: no live probe that would overwrite it.
        probeInBackground()
    }

    /** Update the local-feedback row from the stored count, read off-main; a failed read shows 0. */
    fun renderFeedback() {
        lifecycleScope.launch {
            val n = withContext(Dispatchers.IO) { runCatching { AiStatus.feedback(this@AiSettingsActivity).count() }.getOrDefault(0) }
            binding.aiFeedbackCount.text = getString(R.string.nf_ai_feedback_count, n)
            // A failed read gives 0, which also disables the clear button.
            binding.aiClearFeedback.isEnabled = n > 0
        }
    }

    /** Off-main probe, then render. Only one probe runs at a time. */
    private fun probeInBackground() {
        // probing is only read and written on the main thread: set here and reset after
        // withContext returns.
        if (probing) return
        probing = true
        lifecycleScope.launch {
            val p = withContext(Dispatchers.IO) { runCatching { AiStatus.probe(this@AiSettingsActivity) }.getOrNull() }
            // Cleared before the null check, so a failed probe does not block later probes.
            probing = false
            if (p == null) return@launch
            // Not available: disable AI off-main.
            if (p.state != AiAvailability.AVAILABLE) {
                withContext(Dispatchers.IO) { runCatching { AiStatus.disableIfUnavailable(this@AiSettingsActivity) } }
            }
            render()
        }
    }

    private fun render() {
        val hold = debugHoldState
        // A held state forces enabled to true unless the held state is UNAVAILABLE.
        val snap = if (hold != null) AiStatus.snapshot(this).copy(state = hold, enabled = hold != AiState.UNAVAILABLE)
        else AiStatus.snapshot(this)   // A held state overrides the live state.
        snapshot = snap
        // Programmatic setChecked/check/value calls below fire the same listeners as user input;
        // suppress makes them return early, so syncing never writes back to the controller or
        // loops.
        suppress = true
        binding.aiSwitch.isChecked = snap.enabled && !AiUi.forcesOff(snap)
        binding.aiSwitch.isEnabled = AiUi.switchEnabled(snap)
        binding.aiThreshold.isEnabled = !AiUi.forcesOff(snap)
        // Clamped to 0..1000 so the slider is never handed a value outside that range; the label
        // on the next line still shows the raw stored threshold.
        binding.aiThreshold.value = snap.threshold.coerceIn(AiThreshold.MIN, AiThreshold.MAX).toFloat()
        binding.aiThresholdValue.text = AiUi.thresholdLabel(snap.threshold)
        binding.aiExcludeChat.isChecked = snap.excludeChat
        binding.aiExcludeChat.isEnabled = !AiUi.forcesOff(snap)
        binding.aiExcludeMedia.isChecked = snap.excludeMedia
        binding.aiExcludeMedia.isEnabled = !AiUi.forcesOff(snap)
        // Strength: reflect the selected tier, its summary and the strength table.
        binding.aiStrengthGroup.check(when (snap.tier) {
            AiThresholdTier.LENIENT -> R.id.ai_strength_lenient
            AiThresholdTier.STANDARD -> R.id.ai_strength_standard
            AiThresholdTier.STRICT -> R.id.ai_strength_strict
        })
        binding.aiStrengthValue.text = AiStrengthUi.summary(snap.tier, snap.threshold)
        binding.aiStrengthTable.text = AiStrengthUi.tableText()
        binding.aiStrengthLenient.isEnabled = !AiUi.forcesOff(snap)
        binding.aiStrengthStandard.isEnabled = !AiUi.forcesOff(snap)
        binding.aiStrengthStrict.isEnabled = !AiUi.forcesOff(snap)
        // Cleared before the status text, which no listener watches.
        suppress = false
        binding.aiStatus.text = AiUi.statusText(this, snap)
        binding.aiModelVersion.text = AiUi.modelVersionText(snap)

        // Danger colour when AI is unavailable, secondary text otherwise.
        binding.aiStatus.setTextColor(getColor(
            if (snap.state == AiState.UNAVAILABLE) R.color.danger else R.color.text_secondary))
    }

    /**
     * Re-reads state and count on every return to the screen; the check covers a resume before
     * binding is set.
     */
    override fun onResume() { super.onResume(); if (this::binding.isInitialized) { render(); renderFeedback() } }

    override fun onDestroy() {
        // Release the model on leave when AI is installed but disabled; failures are ignored.
        if (!isChangingConfigurations && AiStatus.installed() && !ai.settings().enabled) runCatching { ai.release() }
        super.onDestroy()
    }
}
