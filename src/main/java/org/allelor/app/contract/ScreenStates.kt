/*
 * Defines the screen state codes with Chinese display labels; unknown or null input normalizes to
 * BOTH.
 */
package org.allelor.app.contract

/**
 * [Condition.screenState] 的取值。
 */
object ScreenStates {
    const val ON = "SCREEN_STATE_ON"
    const val OFF = "SCREEN_STATE_OFF"
    const val BOTH = "SCREEN_STATE_BOTH"

    /**
     * BOTH comes first; normalize checks membership in this list.
     */
    val ALL: List<String> = listOf(BOTH, ON, OFF)

    fun label(state: String): String = when (state) {
        ON -> "屏幕开启"
        OFF -> "屏幕关闭"
        else -> "任意"
    }

    /** 未知或空的 screenState 一律兜底为 [BOTH]。 */
    fun normalize(state: String?): String = if (state in ALL) state!! else BOTH
}
