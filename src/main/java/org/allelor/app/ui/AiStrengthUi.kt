package org.allelor.app.ui

import com.allelor.engine.ai.AiThreshold
import com.allelor.engine.ai.AiThresholdTier

/**
 * The AI strength presets shown in the detail "强度" selector. Pure (no Android): the option
 * list, the tier→label mapping and the summary line. A stored threshold that differs from
 * the tier's standard cutoff is marked "（阈值已调整）" in the summary.
 */
object AiStrengthUi {
    /** One option: the tier it stands for, its label, its cutoff, and a short hint line. */
    data class Option(
        val tier: AiThresholdTier,
        val name: String,
        val permille: Int,
        val note: String,
    )

    /** The three selectable presets (宽松 → 标准 → 严格). */
    val OPTIONS: List<Option> = listOf(
        Option(AiThresholdTier.LENIENT, "宽松", AiThresholdTier.LENIENT.permille, "只拦几乎确定的垃圾"),
        Option(AiThresholdTier.STANDARD, "标准", AiThresholdTier.STANDARD.permille, "约拦住九成垃圾"),
        Option(AiThresholdTier.STRICT, "严格", AiThresholdTier.STRICT.permille, "更狠，可能多拦促销转发"),
    )

    /** The default strength. */
    val DEFAULT_TIER: AiThresholdTier = AiThresholdTier.DEFAULT

    /** The option for [tier]; throws if no option matches. */
    fun optionOf(tier: AiThresholdTier): Option = OPTIONS.first { it.tier == tier }

    /**
     * The option to render for a persisted ([tier], [threshold]) pair: the tier's own preset
     * name/hint, with its permille set to [threshold] clamped to 0..1000.
     */
    fun optionFor(tier: AiThresholdTier, threshold: Int): Option =
        optionOf(tier).copy(permille = threshold.coerceIn(AiThreshold.MIN, AiThreshold.MAX))

    /** True when [threshold] is NOT the selected [tier]'s standard cutoff. */
    fun overridden(tier: AiThresholdTier, threshold: Int): Boolean = tier.permille != threshold

    /** A tier's cutoff as percent text. */
    fun percentOf(tier: AiThresholdTier): String = AiUi.percentText(tier.permille)

    /** The reference table as ONE display line, built from the tier values. */
    fun tableText(): String =
        OPTIONS.joinToString(" · ") { "${it.name} ≥ ${percentOf(it.tier)}%" }

    /** The one-line summary: the active tier's name + the threshold + its note, with the
     *  "（阈值已调整）" marker when [overridden]. */
    fun summary(tier: AiThresholdTier, threshold: Int): String {
        // Throws NoSuchElementException for a tier that has no entry in OPTIONS.
        val opt = optionOf(tier)
        // Compares the raw threshold with the tier's cutoff. Unlike optionFor, nothing is clamped,
        // so an out-of-range value is both marked overridden and shown as it is.
        val name = if (overridden(tier, threshold)) "${opt.name}（阈值已调整）" else opt.name
        // The note always belongs to the selected tier, even when the threshold has been adjusted
        // away from that tier's cutoff.
        return "当前：$name · ≥ ${AiUi.percentText(threshold)}% 时静音 · ${opt.note}"
    }
}
