/*
 * Loads the model bundle through AiModelLoader and turns the result into a state, a cached
 * availability status and a log record. ensureLoaded moves the state from DISABLED through LOADING
 * to READY or UNAVAILABLE, and the state stays there until release() resets it; runtime() and the
 * controller build on this. refreshBrokenState checks the loaded scorer, and once the scorer
 * reports a reason it switches the state to UNAVAILABLE with E_ML_TIMEOUT and logs one ai_runtime
 * entry. The methods that change state share the instance lock, while readers such as isBroken,
 * modelVersion and currentScorer read volatile fields without taking it.
 */
package com.allelor.capture.ai

import android.content.Context
import com.allelor.engine.ai.AiBundle
import com.allelor.engine.ai.AiLoadResult
import com.allelor.engine.ai.AiRuntime
import com.allelor.engine.ai.AiScorer
import com.allelor.engine.ai.AiSettings
import com.allelor.engine.ai.AiState
import java.io.File

/**
 * AI 模型启动器：懒加载并校验模型；
 * 失败时记录原因且 runtime 不带评分器（只允许规则匹配）。
 * 初始化结果记录到 filesDir/capture/ai_init.jsonl 供调试页回看。
 */
class AiBootstrap(
    private val loader: AiModelLoader,
    private val initLog: AiInitLog = AiInitLog.none(),
    private val clockMs: () -> Long = System::currentTimeMillis,
) {
    /**
     * Builds the log path from applicationContext, so the same file is used whichever Context is
     * passed in; clockMs keeps its wall-clock default.
     */
    constructor(context: Context) : this(
        loader = AiModelLoader(AssetManagerAssetSource(context)),
        initLog = AiInitLog.file(
            File(File(context.applicationContext.filesDir, "capture"), "ai_init.jsonl"),
        ),
    )

    /**
     * Read without the lock by isBroken, modelVersion and currentScorer, so writes must
     * be visible across threads.
     */
    @Volatile
    private var bundle: AiBundle? = null

    /**
     * Null after a successful load or after release(), E_ML_TIMEOUT once the scorer has tripped,
     * and otherwise the loader's code; runtime() treats any non-null value as not usable.
     */
    @Volatile
    var errorCode: String? = null
        private set

    @Volatile
    var unavailableReason: String? = null
        private set

    /**
     * The only transitions are DISABLED→LOADING→READY or UNAVAILABLE, READY→UNAVAILABLE in
     * refreshBrokenState, and any state→DISABLED in release().
     */
    @Volatile
    var state: AiState = AiState.DISABLED
        private set

    /**
     * Holds an UNKNOWN status until the first load, and is replaced as a whole object so readers
     * never see a half-updated status.
     */
    @Volatile
    private var cachedAvailability: AiAvailabilityStatus = AiAvailabilityStatus()

    /** 最近一次初始化耗时(ms)；未初始化为 -1 */
    @Volatile
    var initMillis: Long = -1L
        private set

    /** 读取缓存的初始化结果（成功/失败原因 → 用户可读状态） */
    fun availability(): AiAvailabilityStatus {
        // Refreshing first means a scorer that has tripped since loading shows as LOAD_FAILED
        // instead of a stale AVAILABLE; this takes the lock, so it can wait behind a load in
        // progress.
        refreshBrokenState()
        return cachedAvailability
    }

    fun probe(): AiState = ensureLoaded()

    /**
     * 读取模型包并校验；成功进入 READY，失败进入 UNAVAILABLE。
     * 已处于 READY 或 UNAVAILABLE 时不再重新加载。
     */
    @Synchronized
    fun ensureLoaded(): AiState {
        // Both end states are sticky: a missing model stays UNAVAILABLE on every later call with
        // no retry, until release() puts the state back to DISABLED.
        if (state == AiState.READY || state == AiState.UNAVAILABLE) return state
        // Other threads reading the volatile state can see LOADING while this locked call waits in
        // loader.load().
        state = AiState.LOADING
        // nanoTime gives the elapsed time, and clockMs gives the wall-clock start stored in the
        // record.
        val mark = System.nanoTime()
        val startedAt = clockMs()
        when (val result = loader.load()) {
            is AiLoadResult.Loaded -> {
                // bundle is written before state becomes READY, so a thread that reads READY from
                // the volatile field will also see the bundle.
                bundle = result.bundle
                errorCode = null
                unavailableReason = null
                // Integer division truncates, so for example 1,999,999 ns is recorded as 1 ms.
                initMillis = (System.nanoTime() - mark) / 1_000_000L
                state = AiState.READY
                cachedAvailability = AiAvailabilityStatus(
                    state = AiAvailability.AVAILABLE,
                    modelVersion = result.bundle.manifest.modelVersion,
                )
                // record() measures the duration again, so the logged durationMs can be slightly
                // larger than initMillis.
                record(startedAt, mark, ok = true, errorCode = null, reason = null, detail = null,
                    modelVersion = result.bundle.manifest.modelVersion)
            }
            is AiLoadResult.Unavailable -> {
                bundle = null
                errorCode = result.errorCode
                unavailableReason = result.reason
                initMillis = (System.nanoTime() - mark) / 1_000_000L
                state = AiState.UNAVAILABLE
                // E_ML_MODEL_MISSING maps to MISSING and E_ML_MODEL_CORRUPT maps to CORRUPT, and
                // any other code maps to LOAD_FAILED; the reason prefers the loader's detail, and
                // otherwise uses the translated reason text.
                cachedAvailability = AiAvailabilityStatus(
                    state = when (result.errorCode) {
                        "E_ML_MODEL_MISSING" -> AiAvailability.MISSING
                        "E_ML_MODEL_CORRUPT" -> AiAvailability.CORRUPT
                        else -> AiAvailability.LOAD_FAILED
                    },
                    reason = result.detail ?: reasonText(result.reason),
                    errorCode = result.errorCode,
                )
                // A failed load has no manifest, so the model version is logged as 0.
                record(startedAt, mark, ok = false, errorCode = result.errorCode, reason = result.reason,
                    detail = result.detail, modelVersion = 0L)
            }
        }
        return state
    }

    private fun record(
        startedAt: Long,
        mark: Long,
        ok: Boolean,
        errorCode: String?,
        reason: String?,
        detail: String?,
        modelVersion: Long,
    ) {
        initLog.record(
            AiInitRecord(
                atMs = startedAt,
                ok = ok,
                errorCode = errorCode,
                reason = reason,
                detail = detail,
                durationMs = (System.nanoTime() - mark) / 1_000_000L,
                modelVersion = modelVersion,
            ),
        )
    }

    /** 初始化结果日志最近 N 条（调试页用） */
    fun initRecords(limit: Int = AiInitLog.DEFAULT_QUERY_LIMIT): List<AiInitRecord> =
        initLog.recent(limit, "ai_init")

    /** 运行期事件日志最近 N 条（如连续超时熔断） */
    fun runtimeRecords(limit: Int = AiInitLog.DEFAULT_QUERY_LIMIT): List<AiInitRecord> =
        initLog.recent(limit, "ai_runtime")

    /**
     * 构造本次扫描用的 [AiRuntime]：
     * - 总开关关：直接 disabled，不初始化模型；
     * - 开：同步确保模型已加载；失败或已熔断则关闭 AI、不带评分器，并给出原因。
     */
    fun runtime(settings: AiSettings): AiRuntime {
        // When AI is switched off, no load is attempted and no reason is attached.
        if (!settings.enabled) return AiRuntime(settings, scorer = null, unavailableReason = null)
        val state = ensureLoaded()
        refreshBrokenState()
        // The local state was read before refreshBrokenState ran, so it can still say READY after
        // a trip; the errorCode == null check catches that case.
        return if (state == AiState.READY && bundle != null && errorCode == null) {
            AiRuntime(settings, bundle!!.scorer)
        } else {
            // The copy with enabled = false makes callers see AI as off, and the reason falls back
            // to ml_init_failed when the loader gave none.
            AiRuntime(settings.copy(enabled = false), scorer = null,
                unavailableReason = unavailableReason ?: "ml_init_failed")
        }
    }

    /**
     * 评分器报告不可用时，把状态切到 UNAVAILABLE（E_ML_TIMEOUT），
     * 更新缓存的可用性并写一条运行期日志；已切换过则不重复记录。
     */
    @Synchronized
    fun refreshBrokenState() {
        // Returns early when nothing is loaded or the scorer reports no reason.
        val reason = bundle?.scorer?.unavailableReason ?: return
        // Stops a second run for the same trip, so the log gets only one ai_runtime entry for it.
        if (state == AiState.UNAVAILABLE && errorCode == "E_ML_TIMEOUT") return
        val modelVersion = bundle?.manifest?.modelVersion ?: 0L
        // The bundle is kept, so isBroken stays true and the scorer can still provide diagnostics.
        state = AiState.UNAVAILABLE
        errorCode = "E_ML_TIMEOUT"
        unavailableReason = reason
        cachedAvailability = AiAvailabilityStatus(
            state = AiAvailability.LOAD_FAILED,
            reason = reasonText(reason),
            errorCode = "E_ML_TIMEOUT",
            modelVersion = modelVersion,
        )
        // If the diagnostics are missing, both counters below are logged as 0.
        val diagnostics = bundle?.scorer?.diagnostics()
        // The detail text contains the fixed figures 3 and 50 ms as written, followed by the
        // scorer's own overBudget and timeout counters.
        initLog.record(
            AiInitRecord(
                type = "ai_runtime",
                atMs = clockMs(),
                ok = false,
                errorCode = "E_ML_TIMEOUT",
                reason = reason,
                detail = "连续 3 次评分超过 50 ms，自动关闭；" +
                    "overBudget=${diagnostics?.overBudgetCount ?: 0}" +
                    " timeout=${diagnostics?.timeoutCount ?: 0}",
                durationMs = 0L,
                modelVersion = modelVersion,
            ),
        )
    }

    /** 评分器已报告不可用，或已因连续超时熔断 */
    fun isBroken(): Boolean = bundle?.scorer?.unavailableReason != null ||
        state == AiState.UNAVAILABLE && errorCode == "E_ML_TIMEOUT"

    /** 关 AI 时释放评分器资源并回到 DISABLED */
    @Synchronized
    fun release() {
        // The scorer is released before the bundle is dropped; because the state returns to
        // DISABLED, the next ensureLoaded loads again, while initMillis keeps its last value.
        bundle?.scorer?.release()
        bundle = null
        state = AiState.DISABLED
        errorCode = null
        unavailableReason = null
        cachedAvailability = AiAvailabilityStatus()
    }

    /**
     * Returns 0 when nothing is loaded, for example after release().
     */
    fun modelVersion(): Long = bundle?.manifest?.modelVersion ?: 0L

    /** 当前 AiScorer（未加载为 null） */
    fun currentScorer(): AiScorer? = bundle?.scorer

    /**
     * Unknown reasons pass through unchanged, for example "abc" stays "abc".
     */
    private fun reasonText(reason: String): String = when (reason) {
        "ml_model_corrupt" -> "模型损坏（SHA-256 或大小不符）"
        "ml_model_missing" -> "模型缺失"
        "ml_timeout" -> "评分连续超时，已自动关闭"
        "ml_init_failed" -> "初始化失败"
        else -> reason
    }
}
