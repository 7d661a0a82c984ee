package com.allelor.capture

/**
 * Parses the stored gate settings into a [ConversationGatePolicy] for the
 * capture service.
 */
object ConversationGateSettings {

    /**
     * Matches runs of commas, semicolons and whitespace, in both ASCII and full-width forms, so
     * "a，b； c" splits into "a", "b" and "c".
     */
    private val SEPARATORS = Regex("[,\\s;，；]+")

    /**
     * Build the policy from raw setting values. A blank/empty [whitelistCsv]
     * resolves to [ConversationGate.BUILT_IN_WHITELIST].
     */
    fun policyOf(
        enabled: Boolean,
        whitelistCsv: String?,
        fallbackIm: Boolean = true,
    ): ConversationGatePolicy {
        // A list that parses to nothing, such as ", ;", also falls back to the built-in whitelist.
        // An empty whitelist therefore cannot be configured.
        val fromCsv = parsePackages(whitelistCsv)
        val whitelist = fromCsv.ifEmpty { ConversationGate.BUILT_IN_WHITELIST }
        return ConversationGatePolicy(
            whitelistEnabled = enabled,
            whitelist = whitelist,
            fallbackIm = fallbackIm,
        )
    }

    /** Split a comma/whitespace-separated package CSV into a lowercase set. */
    fun parsePackages(whitelistCsv: String?): Set<String> {
        // For example, "Com.WhatsApp, org.telegram.messenger；com.whatsapp" yields {com.whatsapp,
        // org.telegram.messenger}. Empty tokens from leading separators are dropped.
        if (whitelistCsv.isNullOrBlank()) return emptySet()
        return whitelistCsv
            .split(SEPARATORS)
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .toCollection(linkedSetOf())
    }
}
