package com.allelor.capture

/**
 * User-configurable conversation-gate policy: whether the package whitelist is
 * enforced as an allow-list, and which packages count as a conversation source
 * when it is. The default whitelist is [ConversationGate.BUILT_IN_WHITELIST].
 */
data class ConversationGatePolicy(
    /** Whether [whitelist] is enforced as an allow-list. */
    val whitelistEnabled: Boolean = true,
    /** Packages permitted as conversation sources when [whitelistEnabled]. Lowercase. */
    val whitelist: Set<String> = ConversationGate.BUILT_IN_WHITELIST,
    /** Whether high-confidence native IM packages use the built-in fallback heuristic. */
    val fallbackIm: Boolean = true,
) {
    /**
     * This single shared default equals a freshly constructed policy. Its whitelist is the
     * BUILT_IN_WHITELIST set itself.
     */
    companion object {
        /** Default policy: built-in whitelist enforced, IM fallback on. */
        val DEFAULT = ConversationGatePolicy()
    }
}
