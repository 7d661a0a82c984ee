/*
 * Holds one model score with its grade; candidate and actionType are computed from the grade on
 * each read, so they never disagree with it.
 */
package com.allelor.engine.ai

import com.allelor.engine.ActionCodes

data class AiEvaluation(
    val score: Float,
    val modelVersion: Long,
    val reason: String,
    val grade: AiActionGrade = AiActionGrade.DELIVER,
    /** 是否同时把通知标为已读，默认 false。 */
    val markAsRead: Boolean = false,
) {
    val candidate: Boolean get() = grade != AiActionGrade.DELIVER

    // action_type：0 = 拦截、1 = 降低；DELIVER 不对应任何动作。
    val actionType: Int? get() = when (grade) {
        AiActionGrade.DELIVER -> null
        AiActionGrade.MUTE -> ActionCodes.MUTE
        AiActionGrade.BLOCK -> ActionCodes.DISMISS
    }
}
