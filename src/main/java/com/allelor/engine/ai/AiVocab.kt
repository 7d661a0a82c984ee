package com.allelor.engine.ai

import java.util.HashMap

/**
 * token → id 词表；id 为 token 在列表中的下标（重复 token 取最后一次出现的下标）。
 */
class AiVocab(tokens: List<String>) {
    private val index: Map<String, Int> = HashMap<String, Int>(tokens.size * 4 / 3 + 1).also { m ->
        tokens.forEachIndexed { i, t -> m[t] = i }
    }

    val size: Int get() = index.size

    /** 未登表 → `<UNK>`(1)，不抛。 */
    fun idOf(token: String): Int = index[token] ?: AiTokenizer.UNK

    fun has(token: String): Boolean = index.containsKey(token)

    companion object {
        /** 每行一个 token，id = 行号；去除行尾空白。 */
        fun load(lines: List<String>): AiVocab = AiVocab(lines.map { it.trimEnd() })
    }
}
