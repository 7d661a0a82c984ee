/*
 * Defines integer action type codes and gives each one a domain, a strength and a readable name,
 * plus a per-domain order that breaks ties between equal strengths. Lookups differ on unknown
 * codes: domainOf throws, strengthOf returns 0 and nameOf falls back to a formatted placeholder.
 */
package com.allelor.engine

/**
 * 动作类型码，以及各码所属的域、强度、域内决胜顺序和可读名。
 */
object ActionCodes {

    const val D_AUDIO = "D_AUDIO"
    const val D_VISIBILITY = "D_VISIBILITY"
    const val D_OPEN = "D_OPEN"
    const val D_READ = "D_READ"
    const val D_NET = "D_NET"

    /** 全部已知动作码（保持插入顺序）。 */
    val ALL: Set<Int> = linkedSetOf(
        WEBHOOK, LATER, DISMISS, MUTE, HIDE_CONTENT, CHANGE_SOUND, NOTIFY, TTS, TRIGGER_BUTTON, OPEN_NOTIFIATION,
    )

    /**
     * D_READ and D_NET have no tiebreak list, because each holds only one code (TTS and WEBHOOK).
     */
    val DOMAIN_ORDER = listOf(D_AUDIO, D_VISIBILITY, D_OPEN, D_READ, D_NET)

    /** 动作码 → 所属域。 */
    val DOMAIN: Map<Int, String> = mapOf(
        MUTE to D_AUDIO,
        CHANGE_SOUND to D_AUDIO,
        DISMISS to D_VISIBILITY,
        LATER to D_VISIBILITY,
        HIDE_CONTENT to D_VISIBILITY,
        NOTIFY to D_VISIBILITY,
        TRIGGER_BUTTON to D_OPEN,
        OPEN_NOTIFIATION to D_OPEN,
        TTS to D_READ,
        WEBHOOK to D_NET,
    )

    /** 动作码 → 强度；未列出的码强度为 0。 */
    val STRENGTH: Map<Int, Int> = mapOf(
        DISMISS to 6,
        HIDE_CONTENT to 5,
        NOTIFY to 4,
        LATER to 3,
        CHANGE_SOUND to 2,
        MUTE to 2,
        OPEN_NOTIFIATION to 2,
        TRIGGER_BUTTON to 2,
        TTS to 1,
        WEBHOOK to 1,
    )

    /** 域内同强度时的决胜顺序（靠前者优先）。 */
    val DOMAIN_TIEBREAK: Map<String, List<Int>> = mapOf(
        D_AUDIO to listOf(CHANGE_SOUND, MUTE),
        D_VISIBILITY to listOf(LATER, HIDE_CONTENT, NOTIFY, DISMISS),
        D_OPEN to listOf(TRIGGER_BUTTON, OPEN_NOTIFIATION),
    )

    fun isKnown(type: Int): Boolean = type in ALL

    /**
     * For example, domainOf(6) throws IllegalArgumentException with the message "unknown action
     * type: 6".
     */
    fun domainOf(type: Int): String = requireNotNull(DOMAIN[type]) { "unknown action type: $type" }

    fun strengthOf(type: Int): Int = STRENGTH[type] ?: 0

    fun nameOf(type: Int): String = NAMES[type] ?: "UNKNOWN($type)"

    private val NAMES = mapOf(
        WEBHOOK to "WEBHOOK", LATER to "LATER", DISMISS to "DISMISS", MUTE to "MUTE",
        HIDE_CONTENT to "HIDE_CONTENT", CHANGE_SOUND to "CHANGE_SOUND", NOTIFY to "NOTIFY", TTS to "TTS",
        TRIGGER_BUTTON to "TRIGGER_BUTTON", OPEN_NOTIFIATION to "OPEN_NOTIFIATION",
    )

    /**
     * These codes are const and inlined at compile time, so the maps above can use them before
     * their declarations.
     */
    const val WEBHOOK = -1001

    const val LATER = -1

    const val MUTE = 1
    const val CHANGE_SOUND = 3
    /**
     * The default actionType of 0 in ActionCandidate.ai is this code.
     */
    const val DISMISS = 0
    const val HIDE_CONTENT = 2
    const val NOTIFY = 4
    const val TTS = 5

    /**
     * Both open codes have strength 2, so the D_OPEN tiebreak decides between them and puts
     * TRIGGER_BUTTON first.
     */
    const val TRIGGER_BUTTON = 257
    const val OPEN_NOTIFIATION = 258
}
