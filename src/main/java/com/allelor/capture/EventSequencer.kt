package com.allelor.capture

/**
 * 全局单调 seq 分配 + post_time 时钟回拨检测。不依赖 Android 类型。
 *
 * @param skewToleranceMs 回拨容忍量：post_time 比上一次记录的 post_time 早出此量以上时判为时钟回拨。
 */
class EventSequencer(
    private val skewToleranceMs: Long = DEFAULT_SKEW_TOLERANCE_MS
) {

    /** 全局序列计数器。 */
    private var counter: Long = 0L

    /** 最近一次记录的 post_time；MIN_VALUE 表示尚未记录。 */
    private var lastPostTimeMs: Long = Long.MIN_VALUE

    /** 最近一次分配的 seq（未分配时为 0）。 */
    val lastSeq: Long get() = counter

    /**
     * 递增计数器并返回新分配的 seq。
     */
    fun next(): Long {
        // The first call returns 1, so 0 is never handed out as a seq until reset.
        counter += 1L
        return counter
    }

    /**
     * 判断本次 post_time 是否发生时钟回拨。
     *
     * [EventKind.GAP] 一律返回 false 且不记录。未回拨时记录该 post_time；回拨时保留原记录。
     *
     * @param postTimeMs 通知的 post_time。
     * @param kind       事件类型。
     * @return           是否判为时钟回拨。
     */
    fun observePostTime(postTimeMs: Long, kind: EventKind): Boolean {
        if (kind == EventKind.GAP) {
            return false
        }

        // Only a drop larger than the tolerance counts, and the first observation never does.
        // Example: last 10000, tolerance 500: 9500 is accepted, 9499 is a jump.
        val isTimeJump = lastPostTimeMs != Long.MIN_VALUE &&
            postTimeMs < lastPostTimeMs - skewToleranceMs

        // 回拨的 post_time 不覆盖已记录值。
        if (!isTimeJump) {
            // An accepted time may be earlier than the previous one (within tolerance), so the
            // reference can drift down.
            lastPostTimeMs = postTimeMs
        }

        return isTimeJump
    }

    /**
     * 回到初始状态：seq 从 0 重新计数，清除已记录的 post_time。
     */
    fun reset() {
        counter = 0L
        lastPostTimeMs = Long.MIN_VALUE
    }

    companion object {
        /** 默认回拨容忍量：500ms。 */
        const val DEFAULT_SKEW_TOLERANCE_MS: Long = 500L
    }
}
