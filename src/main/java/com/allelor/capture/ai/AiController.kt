/*
 * Sits between the settings store and AiBootstrap: each call reads the stored settings again, asks
 * the bootstrap to load or check the model, and turns a failed load or a tripped scorer into a
 * saved switch-off through autoDisable. The reason for that switch-off is kept only in memory and
 * is returned by later runtime() calls while the switch stays off. Switching AI off by hand clears
 * that reason and releases the bootstrap, so switching it on again leads to a new load attempt.
 */
package com.allelor.capture.ai

import android.content.Context
import com.allelor.engine.NotifyEvent
import com.allelor.engine.ai.AiRuntime
import com.allelor.engine.ai.AiScorer
import com.allelor.engine.ai.AiSettings
import com.allelor.engine.ai.AiState
import com.allelor.engine.ai.AiThresholdTier

/**
 * 设置页与执行路径共用的 AI 运行时控制门面。
 * 模型不可用或熔断时自动关闭开关并记住原因。
 */
class AiController internal constructor(
    private val store: AiSettingsStore,
    private val bootstrap: AiBootstrap,
) {
    constructor(context: Context) : this(AiSettingsStore(context), AiBootstrap(context))

    /** 自动关闭 AI 的原因（进程内记忆；null = 未自动关闭） */
    @Volatile
    private var unavailableReason: String? = null

    /**
     * Reads the store on every call, with no caching here.
     */
    fun settings(): AiSettings = store.load()

    fun availability(): AiAvailabilityStatus {
        val a = bootstrap.availability()
        // The status read above already shows the trip, because bootstrap.availability() refreshes
        // first; this line then saves the switch-off.
        if (bootstrap.isBroken()) autoDisable("ml_timeout")
        return a
    }

    fun setEnabled(enabled: Boolean) {
        // Enabling only saves the flag; the model is loaded later, by runtime(), probe() or
        // scoreBatch().
        store.setEnabled(enabled)
        if (enabled) {
            unavailableReason = null
        } else {
            // 用户主动关闭：释放模型资源
            unavailableReason = null
            // Releasing puts the bootstrap back to DISABLED, which is the only way it will try to
            // load again after UNAVAILABLE.
            bootstrap.release()
        }
    }

    fun setThreshold(value: Int) = store.setThreshold(value)

    // --- 三档阈值与动作设置 ---
    fun tier(): AiThresholdTier = store.loadTier()
    /**
     * These setters pass straight through to the store; none of them touches the loaded model.
     */
    fun setTier(tier: AiThresholdTier) = store.setTier(tier)
    fun setTierThreshold(tier: AiThresholdTier, permille: Int) = store.setTierThreshold(tier, permille)
    fun setUncertainAction(setting: Int) = store.setUncertainAction(setting)
    fun setHighAction(setting: Int) = store.setHighAction(setting)
    fun setBlockThreshold(permille: Int) = store.setBlockThreshold(permille)
    fun setExcludeChat(exclude: Boolean) = store.setExcludeChat(exclude)
    fun setExcludeMedia(exclude: Boolean) = store.setExcludeMedia(exclude)

    /**
     * 用户显式点测试：确保模型已尝试加载（已 READY/UNAVAILABLE 时不重新加载），
     * 熔断则自动关闭，然后返回当前可用性。
     */
    fun probe(): AiAvailabilityStatus {
        // This can run a synchronous load on the calling thread the first time.
        bootstrap.probe()
        if (bootstrap.isBroken()) autoDisable("ml_timeout")
        // Read after the trip check, so a trip found here is included in the returned status.
        return bootstrap.availability()
    }

    fun initRecords(limit: Int = AiInitLog.DEFAULT_QUERY_LIMIT): List<AiInitRecord> = bootstrap.initRecords(limit)

    fun runtimeRecords(limit: Int = AiInitLog.DEFAULT_QUERY_LIMIT): List<AiInitRecord> = bootstrap.runtimeRecords(limit)

    /**
     * Null when no bundle is loaded.
     */
    fun scorerDiagnostics(): AiScorer.Diagnostics? = bootstrap.currentScorer()?.diagnostics()

    /** 独立分数路径：关闭/不可用时每条事件都返回 null */
    fun scoreBatch(
        events: List<NotifyEvent>,
        budgetMs: Int = AiScorer.DEFAULT_BATCH_BUDGET_MS,
    ): List<Float?> {
        // Each early return gives one null per event, so the result always matches the input size;
        // an empty list gives an empty list.
        if (!store.load().enabled) return events.map { null }
        if (bootstrap.ensureLoaded() != AiState.READY) {
            return events.map { null }
        }
        val scorer = bootstrap.currentScorer() ?: return events.map { null }
        // The budget goes straight to the scorer.
        return scorer.scoreBatch(events, budgetMs)
    }

    /**
     * Locks on this controller, separate from the bootstrap lock that ensureLoaded takes.
     */
    @Synchronized
    fun runtime(): AiRuntime {
        val settings = store.load()
        // 关：disabled runtime，带上之前自动关闭的原因
        if (!settings.enabled) return AiRuntime(settings, scorer = null, unavailableReason = unavailableReason)
        val state = bootstrap.ensureLoaded()
        // 加载成功时再检查评分器是否已熔断
        if (state == AiState.READY) bootstrap.refreshBrokenState()
        // For example, a tripped scorer gives ml_timeout, a missing model gives the loader's
        // reason, and no reason at all gives ml_init_failed.
        if (state != AiState.READY || bootstrap.isBroken()) {
            val reason = if (bootstrap.isBroken()) "ml_timeout"
            else bootstrap.unavailableReason ?: "ml_init_failed"
            // The switch-off is saved, so the next call takes the disabled path and returns the
            // reason remembered here.
            autoDisable(reason)
            // The model version is reported as 0 because no model is in use.
            return AiRuntime(
                settings.copy(enabled = false, modelVersion = 0L),
                scorer = null,
                unavailableReason = reason,
            )
        }
        // The version is written only when it changes, for example a stored 0 with a loaded 7
        // writes 7 once.
        val modelVersion = bootstrap.modelVersion()
        // 记住当前模型版本
        if (settings.modelVersion != modelVersion) store.setModelVersion(modelVersion)
        // The bootstrap checks the load state again, and the settings passed here still have
        // enabled set to true.
        return bootstrap.runtime(settings.copy(modelVersion = modelVersion))
    }

    /** 记住原因，并在开关仍开着时持久地关闭它 */
    private fun autoDisable(reason: String) {
        // The reason lives only in this process, while the disabled flag is saved and survives a
        // restart.
        unavailableReason = reason
        // The store is read again so that a switch that is already off is not written a second
        // time.
        if (store.load().enabled) store.setEnabled(false)
    }

    /** 释放模型资源 */
    fun release() = bootstrap.release()
}
