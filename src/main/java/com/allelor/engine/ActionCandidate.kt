package com.allelor.engine

import com.allelor.engine.model.Action
import com.allelor.engine.model.Rule
import com.allelor.engine.model.TriggerButtonAction

/**
 * 一条动作候选：要执行的 [action]、来源规则 [rule]（AI 候选为 null）、档位 [tier] 与 AI 分数 [aiScore]。
 *
 * @property action  本条候选要执行的动作。
 * @property rule    来源规则；AI 候选为 null。
 * @property tier    候选档位，默认 1；AI 候选为 0。
 * @property aiScore AI 给出的分数；规则候选默认为 null。
 */
data class ActionCandidate(
    val action: Action,
    val rule: Rule?,
    val tier: Int = 1,
    val aiScore: Float? = null,
) {
    companion object {
        // AI 候选没有规则，ruleId 取此值。
        const val AI_RULE_ID = 0

        /**
         * AI candidates have tier 0 and no rule, so ruleId is AI_RULE_ID, source is "ai" and rank
         * is null.
         */
        fun ai(score: Float, actionType: Int = 0): ActionCandidate =
            ActionCandidate(Action(actionType), null, 0, score)

        /**
         * AI 判定为已读时的候选：以 [ActionCodes.TRIGGER_BUTTON] 动作点击名为“已读”的按钮。
         */
        fun aiMarkAsRead(score: Float): ActionCandidate =
            ActionCandidate(
                Action(
                    type = ActionCodes.TRIGGER_BUTTON,
                    triggerButtonAction = TriggerButtonAction(actionNames = AI_MARK_READ_BUTTON_NAMES, semantic = AI_MARK_READ_SEMANTIC),
                ),
                null,
                0,
                score,
            )

        /** AI 已读候选要匹配的按钮文案。 */
        val AI_MARK_READ_BUTTON_NAMES = listOf("已读", "已读", "read")
        /**
         * Passed as the TriggerButtonAction value alongside the button names above.
         */
        const val AI_MARK_READ_SEMANTIC = "2"
    }

    /**
     * Null whenever rule is null, which covers every candidate built by ai() or aiMarkAsRead().
     */
    val rank: RuleRank? get() = rule?.let { RuleRank.of(it) }

    val ruleId: Int get() = rule?.id ?: AI_RULE_ID

    /** 候选来源：有规则为 "rule"，否则为 "ai"。 */
    val source: String get() = if (rule == null) "ai" else "rule"
}
