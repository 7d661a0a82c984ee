package com.allelor.capture

/**
 * 事件级去重：按复合键记录 (内容指纹, 上一个 seq, 上次见到时间)，判定一次事件是新事件、内容更新还是需压制的重复。
 *
 * <p>纯内存、纯算法，不依赖 Android。[classify] 只做判定、不改表；实际上送后由调用方 [record] 入表。</p>
 *
 * <p>三档判定：
 * <ul>
 *   <li>[Verdict.NEW]：该键从未见过（或被 [forget] 过），或同指纹但距上次见到已超出窗口（或时间倒退）。</li>
 *   <li>[Verdict.UPDATE]：该键已见过但指纹变了。</li>
 *   <li>[Verdict.DUPLICATE]：该键同指纹且距上次见到在 0..[duplicateWindowMs] 内，[suppressedCount] 加一。</li>
 * </ul>
 * </p>
 *
 * @property duplicateWindowMs 同指纹判为重复的时间窗。
 * @property maxTrackedEntries 表上限，超出时淘汰最早写入的键。
 */
class DedupeFilter(
    private val duplicateWindowMs: Long = DEFAULT_DUPLICATE_WINDOW_MS,
    private val maxTrackedEntries: Int = DEFAULT_MAX_TRACKED
) {

    /** 判定结果。 */
    enum class Verdict {
        /** 该键从未见过、被 [forget] 过，或同指纹但不在时间窗内。 */
        NEW,

        /** 已见过但指纹变了。 */
        UPDATE,

        /** 该键同指纹且距上次见到在时间窗内：需压制的重复事件。 */
        DUPLICATE
    }

    /**
     * 单次判定结果。
     *
     * @property relatedSeq 该键已记录的 seq；该键从未见过时为 null。
     */
    data class Decision(val verdict: Verdict, val relatedSeq: Long?)

    /** 该键最近一次记录。 */
    private class Entry(val fingerprint: String, val seq: Long, val lastSeenMs: Long)

    /** 按写入顺序保存，首个键即最早写入的键。 */
    private val tracked = LinkedHashMap<String, Entry>()

    /** 累计被压制的重复事件数。 */
    var suppressedCount: Long = 0L
        private set

    /** 表当前条目数。 */
    fun trackedCount(): Int = tracked.size

    /**
     * 判定该事件是新的 / 内容更新 / 重复，不改表。
     *
     * @param key 复合键。
     * @param fingerprint 可见内容指纹。
     * @param nowMs 当前时间。
     */
    fun classify(key: String, fingerprint: String, nowMs: Long): Decision {
        // A key never recorded, or removed by forget, yields NEW with no related seq.
        val entry = tracked[key] ?: return Decision(Verdict.NEW, null)
        // A changed fingerprint is UPDATE no matter how much time has passed.
        if (entry.fingerprint != fingerprint) return Decision(Verdict.UPDATE, entry.seq)

        // A negative delta means time went backwards and falls outside 0..window, so it yields
        // NEW. Example: window 3000, last seen 10000: now 13000 is DUPLICATE, while 13001 or 9999
        // is NEW.
        val delta = nowMs - entry.lastSeenMs
        return if (delta in 0..duplicateWindowMs) {
            // classify leaves the table untouched but still bumps this counter, so classifying one
            // event twice counts it twice.
            suppressedCount++
            Decision(Verdict.DUPLICATE, entry.seq)
        } else {
            Decision(Verdict.NEW, entry.seq)
        }
    }

    /**
     * 记录一次事件：写入指纹、seq 与时间，超出上限时淘汰最早写入的键。
     *
     * @param key 复合键。
     * @param fingerprint 可见内容指纹。
     * @param seq 该事件的全局 seq。
     * @param nowMs 当前时间。
     */
    fun record(key: String, fingerprint: String, seq: Long, nowMs: Long) {
        // 先删再插，保证最近记录位于 LinkedHashMap 尾部，满表时不会先淘汰刚写入的键。
        tracked.remove(key)
        tracked[key] = Entry(fingerprint, seq, nowMs)
        // Eviction drops the first key in insertion order. With maxTrackedEntries of 0 or less the
        // loop empties the table, including the key just written.
        while (tracked.size > maxTrackedEntries) {
            val eldest = tracked.keys.firstOrNull() ?: break
            tracked.remove(eldest)
        }
    }

    /**
     * 清掉该键记录，使后续事件重新被视作 NEW。
     *
     * @param key 复合键。
     */
    fun forget(key: String) {
        tracked.remove(key)
    }

    /** 该键已记录的 seq；未见过为 null。 */
    fun lastSeqOf(key: String): Long? = tracked[key]?.seq

    /** 重置表与计数。 */
    fun reset() {
        tracked.clear()
        suppressedCount = 0L
    }

    companion object {
        /** 默认同指纹时间窗：3s。 */
        const val DEFAULT_DUPLICATE_WINDOW_MS: Long = 3_000L

        /** 默认表上限。 */
        const val DEFAULT_MAX_TRACKED: Int = 1024
    }
}
