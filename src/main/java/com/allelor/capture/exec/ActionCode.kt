/*
 * Defines integer codes for rule actions and maps each code to a diagnostic name and a domain
 * label, with fallbacks for codes not listed here.
 */
package com.allelor.capture.exec

/** Action type codes and their diagnostic names and domains. */
object ActionCode {
    const val LATER = -1
    const val DISMISS = 0
    const val MUTE = 1
    const val HIDE_CONTENT = 2
    const val CHANGE_SOUND = 3
    const val NOTIFY = 4
    const val TTS = 5
    const val TRIGGER_BUTTON = 0x101
    const val OPEN_NOTIFICATION = 0x102
    /** Misspelled alias of OPEN_NOTIFICATION. */
    const val OPEN_NOTIFIATION = OPEN_NOTIFICATION
    const val WEBHOOK = -1001

    /** Actions that are skipped when the notification has just alerted audibly. */
    val AUDIBLE_ACTIONS = setOf(CHANGE_SOUND, TTS)

    /**
     * Unlisted codes keep their number in the name, so nameOf(7) gives "UNKNOWN(7)".
     */
    fun nameOf(type: Int): String = when (type) {
        LATER -> "LATER"
        DISMISS -> "DISMISS"
        MUTE -> "MUTE"
        HIDE_CONTENT -> "HIDE_CONTENT"
        CHANGE_SOUND -> "CHANGE_SOUND"
        NOTIFY -> "NOTIFY"
        TTS -> "TTS"
        TRIGGER_BUTTON -> "TRIGGER_BUTTON"
        OPEN_NOTIFICATION -> "OPEN_NOTIFIATION"
        WEBHOOK -> "WEBHOOK"
        else -> "UNKNOWN($type)"
    }

    /**
     * Several codes share one domain: LATER, DISMISS, HIDE_CONTENT and NOTIFY all give
     * D_VISIBILITY, and any unlisted code gives D_UNKNOWN.
     */
    fun domainOf(type: Int): String = when (type) {
        MUTE, CHANGE_SOUND -> "D_AUDIO"
        HIDE_CONTENT, LATER, DISMISS, NOTIFY -> "D_VISIBILITY"
        OPEN_NOTIFICATION, TRIGGER_BUTTON -> "D_OPEN"
        TTS -> "D_READ"
        WEBHOOK -> "D_NET"
        else -> "D_UNKNOWN"
    }
}
