package com.allelor.engine.ai

import com.allelor.engine.NotifyEvent

/**
 * 토큰화 → (패키지 범위) 캐시 → 러너 스코어의 조합. 스코어 한 번이 [timeoutNanos]를
 * 넘으면 타임아웃으로 처리하고, [timeoutLimit]회 연속 타임아웃이면 사유 `ml_timeout`과
 * 함께 비활성화된다(fail-safe: 매칭되지 않음). [release]로 다시 활성화할 수 있다.
 * [unavailableReason]은 파이프라인의 모델 없음 사유 문자열(`ml_*`)로 직접 쓰일 수 있다.
 */
class AiScorer(
    val vocab: AiVocab,
    val runner: AiModelRunner,
    val modelVersion: Long,
    private val clockNanos: () -> Long = System::nanoTime,
    private val cache: AiScoreCache = AiScoreCache(),
    private val timeoutNanos: Long = TIMEOUT_NANOS,
    private val timeoutLimit: Int = TIMEOUT_LIMIT,
    private val budgetNanos: Long = BUDGET_NANOS,
) {
    @Volatile
    private var consecutiveTimeouts = 0

    /** 연속 타임아웃 한계 도달 후 세팅 — 이후 모든 호출은 이 사유로 이탈한다. */
    @Volatile
    var unavailableReason: String? = null
        private set

    /** 예산([budgetNanos]) 초과 스코어 수 — 관측용. */
    @Volatile
    var overBudgetCount = 0
        private set

    /** 타임아웃([timeoutNanos] 초과) 스코어 수. */
    @Volatile
    var timeoutCount = 0
        private set

    /** 현재 관측 카운터와 비활성 사유. */
    fun diagnostics() = Diagnostics(overBudgetCount, timeoutCount, consecutiveTimeouts, unavailableReason)

    data class Diagnostics(
        val overBudgetCount: Int,
        val timeoutCount: Int,
        val consecutiveTimeouts: Int,
        val unavailableReason: String?,
    )

    data class Outcome(
        val score: Float,
        val reason: String? = null,
        /** 결과가 (패키지 범위) 캐시에서 왔는지 여부. */
        val cached: Boolean = false,
    )

    /**
     * 이벤트의 제목/본문/긴 본문으로 만든 텍스트를 스코어한다.
     * 사용 불가 시 점수 -1과 사유를 돌려준다.
     */
    fun score(event: NotifyEvent): Outcome =
        scoreText(event.packageName, AiTokenizer.scoringText(event.title, event.text, event.bigText))

    /**
     * 원문 텍스트 스코어링 — 임계값을 적용하지 않는다. 캐시는 [score]와 공유된다.
     */
    fun scoreText(packageName: String, text: String): Outcome {
        // Once disabled, returns before tokenizing, hashing or touching the cache.
        unavailableReason?.let { return Outcome(-1f, it) }
        // 유효 문자 수가 부족한 텍스트는 스코어하지 않는다.
        if (AiTokenizer.effectiveChars(text) < MIN_TEXT_LEN) return Outcome(-1f, "ml_empty_content")
        val key = AiModelIntegrity.sha256Hex(text.toByteArray(Charsets.UTF_8))
        // Cache hits skip the runner and timing, so they never count toward timeouts.
        cache.get(packageName, key)?.let { return Outcome(it, cached = true) }
        val input = AiTokenizer.encode(text, vocab)
        val start = clockNanos()
        val score =
            try {
                runner.score(input)
            } catch (e: Throwable) {
                // A throwing runner isn't a timeout and leaves the consecutive count unchanged.
                return Outcome(-1f, "ml_infer_failed")
            }
        // The runner isn't interrupted; a late result is measured afterwards and discarded.
        val dt = clockNanos() - start
        // Also counted when dt exceeds the timeout, so timed-out runs appear in both counters.
        if (dt > budgetNanos) overBudgetCount++
        if (dt > timeoutNanos) {
            // 연속 타임아웃이 한계에 이르면 영구 비활성.
            timeoutCount++
            if (++consecutiveTimeouts >= timeoutLimit) unavailableReason = "ml_timeout"
            return Outcome(-1f, "ml_timeout")
        }
        // Any on-time run breaks the streak, even if its score is then rejected.
        consecutiveTimeouts = 0
        // 점수 유효성 게이트 — NaN/Inf/[0,1] 범위 이탈은 캐시하지 않고 사용 불가로 처리한다.
        if (score.isInfinite() || score.isNaN() || score < 0f || score > 1f) {
            return Outcome(-1f, "ml_score_unavailable")
        }
        cache.put(packageName, key, score)
        return Outcome(score)
    }

    /** 비활성 사유와 카운터, 캐시를 초기화한다. */
    fun release() {
        unavailableReason = null
        consecutiveTimeouts = 0
        overBudgetCount = 0
        timeoutCount = 0
        cache.clear()
    }

    companion object {
        const val MIN_TEXT_LEN = 4

        /** 스코어당 예산 — 초과 시 관측만 한다. */
        const val BUDGET_NANOS = 20_000_000L // 20ms
        const val TIMEOUT_NANOS = 50_000_000L // 50ms
        const val TIMEOUT_LIMIT = 3

        /** 배치 구간 예산(ms). */
        const val DEFAULT_BATCH_BUDGET_MS = 300
    }

    /**
     * 배치 스코어링 — [budgetMs]를 넘긴 뒤 남은 항목은 null(보류)로 채운다.
     * [budgetMs] <= 0이면 예산 제한이 없다. 스코어에 실패한 항목은 -1이다.
     */
    fun scoreBatch(
        events: List<NotifyEvent>,
        budgetMs: Int = DEFAULT_BATCH_BUDGET_MS,
    ): List<Float?> {
        // Absolute deadline, e.g. 300 ms gives start + 300_000_000 ns; the Long multiply avoids
        // Int overflow.
        val deadlineNanos = if (budgetMs > 0) clockNanos() + budgetMs * 1_000_000L else Long.MAX_VALUE
        val out = ArrayList<Float?>(events.size)
        for (e in events) {
            // 예산은 적어도 한 항목 이후에 평가된다.
            if (out.isNotEmpty() && clockNanos() > deadlineNanos) {
                out.add(null)
                continue
            }
            val outcome = score(e)
            // Every failure reason collapses to -1; cached scores carry no reason and pass
            // through.
            out.add(if (outcome.reason == null) outcome.score else -1f)
        }
        return out
    }
}
