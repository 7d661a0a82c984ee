/*
 * Holds one matching rule's criteria, each defaulting to "no constraint", and derives which text,
 * screen and charge conditions are actually active.
 */
package org.allelor.app.contract

data class MatchRule(
    val packages: List<String> = emptyList(),
    val appExclude: Boolean = false,
    val keywords: List<String> = emptyList(),
    val keywordFields: List<String> = listOf("title", "text", "big_text"),
    val timeWindow: TimeWindow? = null,
    val textType: Int = 0,
    val notKeywords: List<String> = emptyList(),
    val textRegex: String? = null,
    val textIgnoreCase: Boolean = false,
    val advancedMatchType: String = "ANY",
    val advancedNodes: List<AdvancedTextNode> = emptyList(),
    val screenState: String = "SCREEN_STATE_BOTH",
    val chargeType: String = "CHARGE_STATE_BOTH",
    val chargeMask: Int = ChargeMasks.ALL
) {
    // A text type of 0 falls back to keyword matching (1) when keywords are set.
    val effectiveTextType: Int
        get() = if (textType != TextModes.DEFAULT) {
            // A non-zero textType always wins, even when keywords are empty.
            textType
        } else if (keywords.isNotEmpty()) {
            TextModes.CONTAINS_ANY
        } else {
            // Both textType 0 and empty keywords means no text condition.
            TextModes.DEFAULT
        }

    /**
     * Example: textType 0 with keywords ["otp"] resolves to CONTAINS_ANY, so this is true.
     */
    val hasTextCondition: Boolean
        get() = effectiveTextType != TextModes.DEFAULT

    /**
     * The value is normalized before the comparison, so only values normalizing to
     * SCREEN_STATE_BOTH count as unconditioned.
     */
    val hasScreenCondition: Boolean
        get() = ScreenStates.normalize(screenState) != "SCREEN_STATE_BOTH"

    /**
     * Only chargeType is checked here; chargeMask does not affect this flag.
     */
    val hasChargeCondition: Boolean
        get() = ChargeStates.normalize(chargeType) != "CHARGE_STATE_BOTH"
}
