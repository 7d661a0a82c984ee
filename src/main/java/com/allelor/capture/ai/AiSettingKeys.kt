package com.allelor.capture.ai

import com.allelor.engine.ai.AiThresholdTier

/**
 * AI 设置 KV 存储的**单一 key 归属真相**。
 *
 * 外部模块经 KV 接口读写 AI 设置时按此 key 落盘。**不变量**：本 object 是 AI 设置的**单一 key 真相**；
 * 任何模块**不得**新增本 object 之外的重复 key 字面量；改名只改此处，不得退化为两套 key。
 */
internal object AiSettingKeys {
    /** 共用偏好文件名。 */
    const val PREFS_NAME = "notifyfilter_settings"
    const val ENABLED = "ai_enabled"
    /**
     * Every setter keeps this in step with the current tier's own key. A value here with no TIER
     * key is read as a legacy threshold and migrated.
     */
    const val THRESHOLD = "ai_threshold"           // 当前生效阈值（模型用；随 tier/单独设定同步）
    const val TIER = "ai_threshold_tier"           // 档位 code；缺失触发首次启动迁移
    const val THRESHOLD_LENIENT = "ai_threshold_lenient" // 各档独立记忆的阈值（切档不丢调值）
    const val THRESHOLD_STANDARD = "ai_threshold_standard"
    const val THRESHOLD_STRICT = "ai_threshold_strict"
    const val EXCLUDE_CHAT = "ai_exclude_chat"
    const val EXCLUDE_MEDIA = "ai_exclude_media"
    const val MODEL_VERSION = "ai_model_version"
    const val WHITELIST_ENABLED = "ai_whitelist_enabled"
    const val UNCERTAIN_ACTION = "ai_uncertain_action" // 存疑(中置信)动作
    const val HIGH_ACTION = "ai_high_action"           // 高置信动作
    const val BLOCK_THRESHOLD = "ai_block_threshold"   // 二级阈值(高置信临界,不低于档位阈值)

    /** 各档独立阈值 key；与档位一一对应，单源于此。 */
    fun thresholdKey(tier: AiThresholdTier): String = when (tier) {
        // The when has no else branch, so a new tier won't compile until it gets its own key. Two
        // tiers sharing a key would overwrite each other's remembered value.
        AiThresholdTier.LENIENT -> THRESHOLD_LENIENT
        AiThresholdTier.STANDARD -> THRESHOLD_STANDARD
        AiThresholdTier.STRICT -> THRESHOLD_STRICT
    }
}
