/*
 * Persists the AI switches, thresholds and actions through the injected key-value store, and works
 * out the active tier and threshold on every read. resolveTier is the central step: load,
 * loadThresholdPermille, loadTier and the tier and threshold setters all call it first. It can
 * write TIER, and sometimes THRESHOLD, when no valid tier is stored, so a read can change storage.
 * Each tier remembers its own threshold under its own key, while THRESHOLD holds the value for the
 * current tier. Setters check their argument before writing, so a rejected value is never stored.
 */
package com.allelor.capture.ai

import android.content.Context

import com.allelor.engine.ai.AiActionException
import com.allelor.engine.ai.AiActionSetting
import com.allelor.engine.ai.AiSettings
import com.allelor.engine.ai.AiThreshold
import com.allelor.engine.ai.AiThresholdException
import com.allelor.engine.ai.AiThresholdTier

/**
 * AI 开关/阈值设置持久化。
 *
 * 经可替换的 [kv]（生产为 SharedPreferences）读写 AI 设置键。解析档位时若尚无档位
 * （[AiSettingKeys.TIER] 缺失）而有旧阈值，会将旧阈值迁移（0–100 ×10，101–1000 原值）并写回档位。
 * 校验在**写入边界**：非法阈值抛 [AiThresholdException]、非法动作抛 [AiActionException]，均不落盘。
 */
internal class AiSettingsStore(
    private val kv: AiKeyValueStore,
    private val prefsName: String = AiSettingKeys.PREFS_NAME,
) {
    /** 生产构造：绑定应用偏好文件 [AiSettingKeys.PREFS_NAME]。 */
    constructor(context: Context) : this(
        SharedPreferencesKeyValueStore(
            context.applicationContext.getSharedPreferences(
                AiSettingKeys.PREFS_NAME, Context.MODE_PRIVATE,
            ),
        ),
    )

    /**
     * Reads every setting in one pass. Missing keys fall back to these defaults: enabled, both
     * exclusions and the whitelist on, model version 0, and BLOCK for both actions.
     */
    fun load(): AiSettings {
        // resolveTier 在档位缺失时先迁移旧阈值并写回档位。
        val s = resolveTier()
        return AiSettings(
            enabled = kv.getBoolean(AiSettingKeys.ENABLED, true),
            // 生效阈值 = 当前档独立记忆，缺省回落旧阈值或该档默认。
            threshold = s.threshold,
            excludeChat = kv.getBoolean(AiSettingKeys.EXCLUDE_CHAT, true),
            excludeMedia = kv.getBoolean(AiSettingKeys.EXCLUDE_MEDIA, true),
            modelVersion = kv.getLong(AiSettingKeys.MODEL_VERSION, 0L),
            tier = s.tier,
            uncertainAction = actionOf(AiSettingKeys.UNCERTAIN_ACTION),
            blockThreshold = blockThresholdOf(),
            highAction = actionOf(AiSettingKeys.HIGH_ACTION),
            whitelistEnabled = kv.getBoolean(
                AiSettingKeys.WHITELIST_ENABLED, true,
            ),
        )
    }

    /** UI/取证读当前生效阈值（千分比）。 */
    fun loadThresholdPermille(): Int = resolveTier().threshold

    /** 当前档位（缺失时由 [resolveTier] 迁移得出）。 */
    fun loadTier(): AiThresholdTier = resolveTier().tier

    /**
     * 解析 (tier, threshold)：TIER 有效则取该档独立记忆，无记忆时回落迁移后的旧阈值，再回落该档默认；
     * TIER 缺失/非法则视作首次启动，以 [migratedLegacyOrNull] 迁移旧阈值，登记为默认值恰等于它的档位
     * （无匹配、无旧值或迁移失败时为默认档），并写回档位。
     */
    fun resolveTier(): TierState {
        // A missing TIER is read as -1. A null tier, meaning none stored or a code fromCode does
        // not map, goes down the first-launch migration path below.
        val registered = AiThresholdTier.fromCode(kv.getInt(AiSettingKeys.TIER, -1))
        // Int.MIN_VALUE marks a missing legacy threshold. It lies outside 0..1000, the only range
        // the migration accepts.
        val legacy = kv.getInt(AiSettingKeys.THRESHOLD, Int.MIN_VALUE)
        // For a registered tier, the order is the tier's memory, then the migrated legacy value,
        // then the tier default. For example, with no memory and a legacy value of 45 the result
        // is 450, and migratedLegacyOrNull also rewrites THRESHOLD to 450.
        registered?.let { tier ->
            // 档已登记：沿用该档持久阈值；无记忆则用旧阈值，再无则回落该档默认。
            return TierState(tier, overrideOf(tier) ?: migratedLegacyOrNull(legacy) ?: tier.permille, migrated = false)
        }
        // 无档位（首次启动 / 缺失 TIER）：迁移旧单阈值。
        if (legacy == Int.MIN_VALUE) {
            // 无旧值：取默认档，并写回
            kv.putInt(AiSettingKeys.TIER, AiThresholdTier.DEFAULT.code)
            return TierState(AiThresholdTier.DEFAULT, AiThresholdTier.DEFAULT.permille, migrated = true)
        }
        // 迁移（0–100→×10；101–1000 不变）。越界 → 回落默认档并写回。
        val migrated = migratedLegacyOrNull(legacy)
        // Legacy values outside 0..1000, such as -5 or 1500, end up here. Only TIER is written,
        // and THRESHOLD keeps its old value.
        if (migrated == null) {
            kv.putInt(AiSettingKeys.TIER, AiThresholdTier.DEFAULT.code) // 不写回坏值，直接进入默认
            return TierState(AiThresholdTier.DEFAULT, AiThresholdTier.DEFAULT.permille, migrated = true)
        }
        // 旧值恰等某档默认 → 该档；否则归默认档（生效阈值仍用迁移值）
        val nearest = AiThresholdTier.values().firstOrNull { it.permille == migrated }
            ?: AiThresholdTier.DEFAULT
        // Example: a legacy 60 migrates to 600. A tier whose permille is exactly 600 is
        // registered; otherwise DEFAULT is registered, but the returned threshold is still 600.
        kv.putInt(AiSettingKeys.TIER, nearest.code)
        return TierState(nearest, migrated, migrated = true)
    }

    /**
     * 迁移旧单阈值：`[0, 100]`→×10 并写回 [AiSettingKeys.THRESHOLD]；`[101, 1000]` 视为已是千分比 → 原值；
     * 其余 → null（回落默认档）。
     */
    private fun migratedLegacyOrNull(legacy: Int): Int? = when {
        // Values from 0 to 100 are read as a percentage and scaled by 10, and the result is
        // written back. For example, 45 becomes 450.
        legacy in 0..100 -> {
            val m = legacy * 10
            kv.putInt(AiSettingKeys.THRESHOLD, m); m
        }
        // Values from 101 to 1000 are already per-mille, so they are returned as they are and not
        // rewritten.
        legacy in 101..1000 -> legacy
        else -> null
    }

    /** 档位独立记忆的阈值；缺失或越界 → null（回落缺省）。 */
    private fun overrideOf(tier: AiThresholdTier): Int? {
        // A missing per-tier key, or any value AiThreshold.isValid rejects, gives null so the
        // caller uses its fallback.
        val v = kv.getInt(AiSettingKeys.thresholdKey(tier), Int.MIN_VALUE)
        return if (AiThreshold.isValid(v)) v else null
    }

    /** 档位生效阈值 = 独立记忆则用，否则该档默认（切档回带）。 */
    private fun effectiveFor(tier: AiThresholdTier): Int = overrideOf(tier) ?: tier.permille

    /** 推理总开关（默认开）。 */
    fun setEnabled(enabled: Boolean) = kv.putBoolean(AiSettingKeys.ENABLED, enabled)

    /** 白名单子开关（默认开）。 */
    fun setWhitelistEnabled(enabled: Boolean) = kv.putBoolean(AiSettingKeys.WHITELIST_ENABLED, enabled)
    fun isWhitelistEnabled(): Boolean =
        kv.getBoolean(AiSettingKeys.WHITELIST_ENABLED, true)

    /**
     * 设置「当前生效阈值」（千分比）。校验在写入边界，非法不落盘。
     * **同步改当前档位生效阈值且写入该档独立记忆**。
     */
    fun setThreshold(value: Int) {
        // The check comes before resolveTier, so a rejected value causes no write at all, not even
        // TIER.
        if (!AiThreshold.isValid(value)) throw AiThresholdException()
        val tier = resolveTier().tier
        kv.putInt(AiSettingKeys.thresholdKey(tier), value) // 当前档记忆
        // Writing TIER makes a tier that resolveTier only just worked out permanent.
        kv.putInt(AiSettingKeys.TIER, tier.code)
        kv.putInt(AiSettingKeys.THRESHOLD, value)          // 当前档生效值
    }

    /**
     * 切档：**持久阈值 = 该档独立记忆，回带默认(缺省)**——切走原档不丢手改值（档内持久、切档回带）。
     * 切走前先把原档生效值写入其独立记忆（若之前无记忆），保证切回时仍是手改值。
     */
    fun setTier(tier: AiThresholdTier) {
        val cur = resolveTier()
        // Re-selecting the current tier leaves the tier memories alone and only rewrites TIER and
        // THRESHOLD with the resolved value.
        if (cur.tier == tier) {
            // 同档重设：只写回档位与当前生效值，不重写记忆
            kv.putInt(AiSettingKeys.TIER, tier.code)
            kv.putInt(AiSettingKeys.THRESHOLD, cur.threshold)
            return
        }
        // The old tier's effective value is saved only if it has no valid memory yet. Example:
        // STANDARD has no memory and runs on a migrated 450; switching away stores 450 under the
        // STANDARD key, so switching back gives 450 again.
        if (overrideOf(cur.tier) == null) kv.putInt(AiSettingKeys.thresholdKey(cur.tier), cur.threshold)
        kv.putInt(AiSettingKeys.TIER, tier.code)
        // The new THRESHOLD is the target tier's memory, or its default if there is none. Unlike
        // resolveTier, this step does not consider the legacy value.
        kv.putInt(AiSettingKeys.THRESHOLD, effectiveFor(tier))
    }

    /**
     * 调指定档位阈值（写入该档独立记忆；若为当前档则同步当前生效值）。
     */
    fun setTierThreshold(tier: AiThresholdTier, value: Int) {
        if (!AiThreshold.isValid(value)) throw AiThresholdException()
        kv.putInt(AiSettingKeys.thresholdKey(tier), value)
        // The memory is written first, so for the current tier resolveTier already resolves to the
        // new value. For any other tier, only that tier's memory changes.
        if (resolveTier().tier == tier) kv.putInt(AiSettingKeys.THRESHOLD, value)
    }

    /** 存疑(中置信)动作，写入边界校验。 */
    fun setUncertainAction(setting: Int) {
        if (!AiActionSetting.isValid(setting)) throw AiActionException()
        kv.putInt(AiSettingKeys.UNCERTAIN_ACTION, setting)
    }

    /** 高置信动作，写入边界校验。 */
    fun setHighAction(setting: Int) {
        if (!AiActionSetting.isValid(setting)) throw AiActionException()
        kv.putInt(AiSettingKeys.HIGH_ACTION, setting)
    }

    /**
     * 二级阈值(高置信临界)：须大于等于当前档位阈值，故写前读当前档位阈值校验（load-before-write）。
     * 读-校验-写非原子。
     */
    fun setBlockThreshold(value: Int) {
        if (!AiThreshold.isValid(value)) throw AiThresholdException()
        // This goes through resolveTier, so TIER may be written even when the check below rejects
        // the value. Example: with a current threshold of 600, 550 is rejected and 600 is
        // accepted.
        val threshold = loadThresholdPermille()
        if (value < threshold) {
            throw AiThresholdException(
                message = "ai_block_threshold must be >= ai_threshold ($threshold)",
            )
        }
        kv.putInt(AiSettingKeys.BLOCK_THRESHOLD, value)
    }

    fun setExcludeChat(exclude: Boolean) = kv.putBoolean(AiSettingKeys.EXCLUDE_CHAT, exclude)
    fun setExcludeMedia(exclude: Boolean) = kv.putBoolean(AiSettingKeys.EXCLUDE_MEDIA, exclude)

    /** 写入模型版本快照。 */
    fun setModelVersion(version: Long) = kv.putLong(AiSettingKeys.MODEL_VERSION, version)

    /** 存储文件名。 */
    fun preferencesName(): String = prefsName

    /**
     * 档位解析结果；[migrated] 为 true 表示本次解析时档位缺失并已写回。
     */
    data class TierState(val tier: AiThresholdTier, val threshold: Int, val migrated: Boolean)

    /**
     * A missing stored action and an invalid one both read as BLOCK.
     */
    private fun actionOf(key: String): Int =
        kv.getInt(key, AiActionSetting.BLOCK).takeIf { AiActionSetting.isValid(it) }
            ?: AiActionSetting.BLOCK

    /**
     * A missing or invalid value reads as AiThreshold.MAX. On read it is not compared with the
     * current threshold.
     */
    private fun blockThresholdOf(): Int =
        kv.getInt(AiSettingKeys.BLOCK_THRESHOLD, AiThreshold.MAX)
            .takeIf { AiThreshold.isValid(it) }
            ?: AiThreshold.MAX
}
