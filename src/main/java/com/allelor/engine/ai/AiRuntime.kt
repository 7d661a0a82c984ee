package com.allelor.engine.ai

/**
 * 스냅샷에 포함되는 AI 런타임 번들. [scorer]는 적재된 스코어러(없으면 null),
 * [unavailableReason]이 있으면 설정과 무관하게 비활성으로 본다.
 */
data class AiRuntime(
    val settings: AiSettings = AiSettings(),
    val scorer: com.allelor.engine.ai.AiScorer? = null,
    val unavailableReason: String? = null,
) {
    /**
     * Both conditions must hold, so a load failure overrides settings.enabled.
     */
    val enabled get() = settings.enabled && unavailableReason == null
}
