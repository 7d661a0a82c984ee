package com.allelor.engine.ai

/** 스레드 안전 LRU — (packageName, 텍스트 해시) -> 점수. 여러 스레드에서 쓰일 수 있으므로 동기화된다. */
class AiScoreCache(private val capacity: Int = 512) {
    private val map =
        object : LinkedHashMap<String, Float>(capacity, 0.75f, true) {
            // Checked after each insert, so size never exceeds capacity; a put on an existing key
            // doesn't evict.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Float>?): Boolean = size > capacity
        }

    /** 캐시된 점수 또는 누락 시 null. */
    @Synchronized
    fun get(
        packageName: String,
        textSha256: String,
    ): Float? = map[key(packageName, textSha256)]

    /** 점수 캐시. */
    @Synchronized
    fun put(
        packageName: String,
        textSha256: String,
        score: Float,
    ) {
        map[key(packageName, textSha256)] = score
    }

    @Synchronized
    fun clear() = map.clear()

    @Synchronized
    fun size() = map.size

    /**
     * Joined with ':' to keep one map for all packages.
     */
    private fun key(
        packageName: String,
        textSha256: String,
    ) = "$packageName:$textSha256"
}
