package com.allelor.capture.android

/*
 * Pure policy for the TTS reader: the speakable text cap and the audio stream an utterance routes
 * to, kept as pure functions so they can be exercised on the JVM.
 */
object TtsSpeech {

    /**
     * Hard cap on one spoken utterance: longer text is truncated to this many characters.
     * Truncation drops only the overflow tail.
     */
    const val MAX_CHARS = 280

    /** AudioManager.STREAM_MUSIC (3) — the media stream. */
    const val STREAM_MUSIC = 3

    /** AudioManager.STREAM_NOTIFICATION (5) — the notification stream. */
    const val STREAM_NOTIFICATION = 5

    /** The speakable text: at most [MAX_CHARS] of [text]; the whole string when already within the cap. */
    fun truncate(text: String): String =
        if (text.length > MAX_CHARS) text.substring(0, MAX_CHARS) else text

    /**
     * The audio stream an utterance routes to: the media stream when [bypassDnd] is true,
     * otherwise the notification stream.
     */
    fun streamType(bypassDnd: Boolean): Int =
        if (bypassDnd) STREAM_MUSIC else STREAM_NOTIFICATION
}
