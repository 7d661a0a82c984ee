package com.allelor.engine.ai

/** 端侧 AI 相关度分桶：仅 [MUTE]/[BLOCK] 两档可执行，[DELIVER] 明确不采取动作。 */
enum class AiActionGrade { DELIVER, MUTE, BLOCK }
