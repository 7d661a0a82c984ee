package com.allelor.engine.ai

import com.allelor.engine.ActionCodes

/**
 * AI 动作用户设置值的判定点 + 设置值到 action_type 的编解码。
 *
 * 设置值：0 = mute（降低）、1 = block（拦截）；
 * 对应 action_type：0 = 拦截、1 = 降低。
 */
object AiActionSetting {

    /** 设置值 1 = AI 拦截。 */
    const val BLOCK = 1

    /** 设置值 0 = AI 降低。 */
    const val MUTE = 0

    /** 设置值 → action_type：1(block)↦0、其余(mute)↦1。 */
    fun actionTypeOf(setting: Int): Int =
        if (setting == BLOCK) ActionCodes.DISMISS else ActionCodes.MUTE

    /** 用户可设判定：setting ∈ {0,1}。 */
    fun isValid(setting: Int): Boolean = setting == MUTE || setting == BLOCK

    /** canonical 名（BLOCK→"block"，其余→"mute"）。 */
    fun wireName(setting: Int): String = if (setting == BLOCK) "block" else "mute"
}
