/*
 * Fixed reason strings that AiPolicy attaches to each evaluation, all sharing the ml_ prefix.
 */
package com.allelor.engine.ai

/**
 * AI 判定使用的固定 reason 串。
 */
object AiReasons {
    /**
     * In AiPolicy, only SPAM goes with a MUTE or BLOCK grade; every other reason comes with
     * DELIVER.
     */
    const val SPAM = "ml_spam"                       // 达到门槛
    const val BELOW_THRESHOLD = "ml_below_threshold" // 未达门槛
    const val HARD_PROTECT = "ml_hard_protect"       // 来电 / 闹钟 / 事件 / 全屏 / 常驻通知不交 AI
    const val TYPE_CHAT = "ml_type_chat"             // 通讯类 App / 会话
    const val TYPE_MEDIA = "ml_type_media"           // 富媒体
    const val USER_RULE = "ml_user_rule"             // 用户规则含可见性动作
    const val WHITELIST_TEXT = "ml_whitelist_text"   // 文本白名单命中
    const val USER_NO_ACTION = "ml_user_no_action"   // 用户规则匹配但无动作
    /**
     * In AiPolicy, these reasons reach an evaluation only as the runtime's unavailable reason or a
     * scorer outcome reason, both giving score -1 and DELIVER.
     */
    const val MODEL_MISSING = "ml_model_missing"
    const val MODEL_CORRUPT = "ml_model_corrupt"
    const val INIT_FAILED = "ml_init_failed"
    const val INFER_FAILED = "ml_infer_failed"
    const val THROTTLED = "ml_throttled"
    const val TIMEOUT = "ml_timeout"
    const val EMPTY_CONTENT = "ml_empty_content"
    const val SCORE_UNAVAILABLE = "ml_score_unavailable"
    const val UNAVAILABLE_LOADING = "ml_unavailable_loading"
    const val DISABLED = "ml_disabled"               // 功能关闭
}
