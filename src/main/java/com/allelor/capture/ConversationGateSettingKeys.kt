package com.allelor.capture

/**
 * Public setting keys for the conversation gate. Parsing lives in
 * [ConversationGateSettings]; the type model in [ConversationGatePolicy]; the
 * rule in [ConversationGate].
 *
 * [WHITELIST] is a comma/whitespace-separated package list
 * (empty ⇒ [ConversationGate.BUILT_IN_WHITELIST]).
 */
object ConversationGateSettingKeys {
    /**
     * Stored values are looked up by these exact strings, so renaming one leaves values saved
     * under the old key unread.
     */
    const val WHITELIST_ENABLED = "conversation_whitelist_enabled"
    const val WHITELIST = "conversation_whitelist"
    const val FALLBACK_IM = "conversation_fallback_im"
}
