package org.allelor.app.ui

import android.content.Context
import com.allelor.engine.ai.AiPolicy
import com.allelor.engine.ai.AiReasons
import com.allelor.engine.ai.AiThreshold
import com.allelor.engine.ai.AiThresholdTier
import org.allelor.app.R

/**
 * The AI texts and row rules that the settings row, the AI screen, the hit detail and the
 * feedback flow share. Built on [AiSnapshot]; scores are 0..1, thresholds are permille.
 */
object AiUi {

    /** One snapshot from the stored settings and the model's availability [view]. */
    fun rowSnapshot(
        enabled: Boolean,
        threshold: Int,
        view: AiAvailabilityView,
        modelVersion: Long,
        excludeChat: Boolean,
        excludeMedia: Boolean,
        tier: AiThresholdTier,
    ): AiSnapshot {
        // A model known to be unusable wins over the switch: the row shows why.
        val state = when {
            view.state == AiAvailability.MISSING || view.state == AiAvailability.CORRUPT ||
                view.state == AiAvailability.LOAD_FAILED -> AiState.UNAVAILABLE
            !enabled -> AiState.DISABLED
            view.state == AiAvailability.AVAILABLE -> AiState.READY
            else -> AiState.LOADING
        }
        return AiSnapshot(
            state = state,
            error = view.errorCode?.let { AiError.of(it) },
            enabled = enabled,
            threshold = threshold,
            // The stored version is written only once a runtime ran; a loaded model knows its own.
            modelVersion = if (modelVersion != 0L) modelVersion else view.modelVersion,
            excludeChat = excludeChat,
            excludeMedia = excludeMedia,
            availability = view.state,
            tier = tier,
        )
    }

    /** The model state line. */
    fun statusText(ctx: Context, snap: AiSnapshot): String = when (snap.state) {
        AiState.DISABLED -> ctx.getString(R.string.nf_ai_state_disabled)
        AiState.LOADING -> ctx.getString(R.string.nf_ai_state_loading)
        AiState.READY -> ctx.getString(R.string.nf_ai_state_ready)
        AiState.UNAVAILABLE -> {
            val res = when (snap.error) {
                AiError.MODEL_CORRUPT -> R.string.nf_ai_unavailable_corrupt
                AiError.INIT_FAILED -> R.string.nf_ai_unavailable_init
                AiError.TIMEOUT -> R.string.nf_ai_unavailable_timeout
                AiError.MODEL_MISSING -> R.string.nf_ai_unavailable_missing
                else -> when (snap.availability) {
                    AiAvailability.CORRUPT -> R.string.nf_ai_unavailable_corrupt
                    AiAvailability.LOAD_FAILED -> R.string.nf_ai_unavailable_init
                    else -> R.string.nf_ai_unavailable_missing
                }
            }
            ctx.getString(res) + (snap.error?.let { "（${it.code}）" } ?: "")
        }
    }

    /** The model state forces AI off: the switch, threshold and scope controls can't be used. */
    fun forcesOff(snap: AiSnapshot): Boolean = snap.state == AiState.UNAVAILABLE

    /** Whether the user may flip the AI switch. */
    fun switchEnabled(snap: AiSnapshot): Boolean = !forcesOff(snap)

    /** The row's one state: off, on, or on but unusable. */
    fun rowState(snap: AiSnapshot): AiRowState = when (snap.state) {
        AiState.UNAVAILABLE -> AiRowState.UNAVAILABLE
        AiState.DISABLED -> AiRowState.OFF
        AiState.LOADING, AiState.READY -> AiRowState.ENABLED
    }

    /** True while AI is on and its model has not answered yet, so the row must be read again. */
    fun needsRuntimeRefresh(snap: AiSnapshot): Boolean = snap.state == AiState.LOADING

    /** [permille] as percent text without the sign: 800 → "80", 656 → "65.6". */
    fun percentText(permille: Int): String =
        if (permille % 10 == 0) (permille / 10).toString() else (permille / 10.0).toString()

    /** The threshold readout, e.g. "80%". */
    fun thresholdLabel(permille: Int): String = "${percentText(permille)}%"

    /** Null when [permille] is a valid threshold, else [AiError.THRESHOLD_INVALID]. */
    fun validateThreshold(permille: Int): AiError? =
        if (AiThreshold.isValid(permille)) null else AiError.THRESHOLD_INVALID

    /** The model version for the settings row, "—" when none is known. */
    fun modelVersionShort(snap: AiSnapshot): String =
        if (snap.modelVersion > 0L) "v${snap.modelVersion}" else "—"

    /** The model version line of the AI screen. */
    fun modelVersionText(snap: AiSnapshot): CharSequence = "模型版本：${modelVersionShort(snap)}"

    /** Whether a hit carries AI detail worth showing: a score, an AI decision, or a reason other than AI being off. */
    fun hasAiDetail(mlScore: Float, mlReason: String?, aiSource: Boolean): Boolean =
        aiSource || mlScore >= 0f || (mlReason != null && mlReason != AiReasons.DISABLED)

    /** The score as percent text with the threshold it was measured against; "未评分" when no inference ran. */
    fun scoreText(mlScore: Float, threshold: Int): String {
        if (mlScore < 0f) return "未评分"
        return "${percentText(Math.round(mlScore * 1000f))}%（阈值 ${thresholdLabel(AiThreshold.effectiveOf(threshold))}）"
    }

    /** A note when the score stayed under the effective threshold, else null. */
    fun belowThresholdNote(mlScore: Float, threshold: Int): String? =
        if (mlScore >= 0f && !AiPolicy.isCandidate(mlScore, threshold)) "未达阈值，未处理" else null

    /** The AI reason code as text; an unknown code is shown as it is. */
    fun reasonText(mlReason: String?): String = when (mlReason) {
        null -> "—"
        AiReasons.SPAM -> "判为垃圾"
        AiReasons.BELOW_THRESHOLD -> "未达阈值"
        AiReasons.HARD_PROTECT -> "受保护的通知（来电、闹钟、全屏或常驻）"
        AiReasons.TYPE_CHAT -> "会话类，已跳过"
        AiReasons.TYPE_MEDIA -> "媒体类，已跳过"
        AiReasons.USER_RULE -> "用户规则优先"
        AiReasons.WHITELIST_TEXT -> "文本白名单"
        AiReasons.USER_NO_ACTION -> "规则匹配但无动作"
        AiReasons.MODEL_MISSING -> "模型缺失"
        AiReasons.MODEL_CORRUPT -> "模型损坏"
        AiReasons.INIT_FAILED -> "初始化失败"
        AiReasons.INFER_FAILED -> "推理失败"
        AiReasons.THROTTLED -> "限流跳过"
        AiReasons.TIMEOUT -> "评分超时"
        AiReasons.EMPTY_CONTENT -> "内容为空"
        AiReasons.SCORE_UNAVAILABLE -> "分数不可用"
        AiReasons.UNAVAILABLE_LOADING -> "模型加载中"
        AiReasons.DISABLED -> "AI 已关闭"
        else -> mlReason
    }
}
