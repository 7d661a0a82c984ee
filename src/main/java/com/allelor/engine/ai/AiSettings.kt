package com.allelor.engine.ai

/**
 * AI 拦截引擎的设置（内存模型）。
 *
 * @property enabled 总开关。默认 true。
 * @property threshold 拦截阈值（0..1000 permille）。行为语义为「最大可拦截分数」：
 *   effective = threshold.coerceIn(0, 800)。
 * @property excludeChat 排除聊天类通知。
 * @property excludeMedia 排除媒体类通知。
 * @property modelVersion 模型版本。
 */
data class AiSettings(
    val enabled: Boolean = true,
    val threshold: Int = AiThreshold.DEFAULT,
    val excludeChat: Boolean = true,
    val excludeMedia: Boolean = true,
    val modelVersion: Long = 0L,
    /** 松紧分档；经 [withTier] 与 threshold 同步设置。 */
    val tier: AiThresholdTier = AiThresholdTier.DEFAULT,
    /** 不确定区（effective..blockThreshold）处置方式：0=静默 / 1=拦截。 */
    val uncertainAction: Int = AiActionSetting.BLOCK,
    /** 高置信上限（permille，0..1000）。 */
    val blockThreshold: Int = AiThreshold.MAX,
    /** 高置信（> blockThreshold）处置方式：0=静默 / 1=拦截。 */
    val highAction: Int = AiActionSetting.BLOCK,
    /** 预过滤白名单开关。默认开。 */
    val whitelistEnabled: Boolean = true,
    /** 预过滤排除的应用包名。 */
    val excludePackages: List<String> = DEFAULT_EXCLUDE_PACKAGES,
    /** AI 拦截时标为已读。 */
    val markAsRead: Boolean = true,
) {
    init {
        require(AiThreshold.isValid(threshold)) { "threshold must be 0..1000" }
        require(AiThreshold.isValid(blockThreshold)) { "blockThreshold must be 0..1000" }
        require(AiActionSetting.isValid(uncertainAction)) { "uncertainAction must be 0 (mute) or 1 (block)" }
        require(AiActionSetting.isValid(highAction)) { "highAction must be 0 (mute) or 1 (block)" }
    }

    /** 实际生效上限（封顶到 MAX_EFFECTIVE）。 */
    val effectiveThreshold: Int get() = AiThreshold.effectiveOf(threshold)

    /** 有效高置信上限（防 block < effective 错配，取 max 保证单调）。 */
    val effectiveBlockThreshold: Int get() = kotlin.math.max(blockThreshold, effectiveThreshold)

    /** uncertainAction → 实体 actionType。 */
    val uncertainActionType: Int get() = AiActionSetting.actionTypeOf(uncertainAction)

    /** highAction → 实体 actionType。 */
    val highActionType: Int get() = AiActionSetting.actionTypeOf(highAction)

    /** 校验后复制。 */
    fun withThreshold(value: Int): AiSettings {
        if (!AiThreshold.isValid(value)) throw AiThresholdException()
        return copy(threshold = value)
    }

    /** 同步设置 tier 与 threshold（threshold 默认取 tier 的 permille）。 */
    fun withTier(value: AiThresholdTier, permille: Int = value.permille): AiSettings {
        if (!AiThreshold.isValid(permille)) throw AiThresholdException()
        return copy(tier = value, threshold = permille)
    }

    /** uncertainAction setter。 */
    fun withUncertainAction(value: Int): AiSettings {
        if (!AiActionSetting.isValid(value)) throw AiThresholdException()
        return copy(uncertainAction = value)
    }

    /** highAction setter。 */
    fun withHighAction(value: Int): AiSettings {
        if (!AiActionSetting.isValid(value)) throw AiThresholdException()
        return copy(highAction = value)
    }

    /** blockThreshold setter。 */
    fun withBlockThreshold(value: Int): AiSettings {
        if (!AiThreshold.isValid(value)) throw AiThresholdException()
        return copy(blockThreshold = value)
    }
}
