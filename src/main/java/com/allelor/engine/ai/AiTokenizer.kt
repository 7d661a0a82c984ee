/*
 * Turns notification text into fixed-length id arrays for the model. scoringText builds the input
 * string. tokenize normalizes it with NFKC and lowercase, then splits it by code-point class.
 * encode maps the first SEQ_LEN tokens through an AiVocab. effectiveChars counts letters, digits
 * and CJK ideographs using the same class helpers, so counting and tokenizing agree on each class.
 */
package com.allelor.engine.ai

import java.text.Normalizer
import java.util.Locale

/**
 * AI 引擎输入预处理（纯函数，无 Android 依赖）。
 *
 * - 中文/CJK 逐字一 token；字母（含下划线与组合记号）连片成词；
 * - 数字连片归一为单一 `<NUM>` 占位 token（两侧均为数字的 `.` `,` 一并吞入）；
 * - 空白仅作分隔；
 * - 其余字符（标点、emoji 等）逐字符作 token。
 *
 * 归一：NFKC + lowercase(Locale.ROOT)。
 *
 * scoring text：`title`（去尾部空白）+ `'\n'` + （`text` 非空则用 `text`，否则用 `bigText`）。
 * 字符计数：CJK + 字母 + 数字 各计 1（不计空白/标点/emoji）。
 */
object AiTokenizer {
    const val SEQ_LEN = 64
    const val PAD = 0
    const val UNK = 1
    const val START = 2
    const val NUM = 3

    /** 把文本切为 token 序列（数字→`<NUM>`；字母词小写；CJK 逐字；标点逐字符作 token）。 */
    fun tokenize(text: String?): List<String> {
        // A null input is treated as an empty string and yields an empty token list.
        val norm = Normalizer.normalize(text ?: "", Normalizer.Form.NFKC).lowercase(Locale.ROOT)
        val tokens = ArrayList<String>(norm.length / 2 + 1)
        val latin = StringBuilder()
        // Emits the pending letter run, so any other token is appended after the word before it
        // and order is kept.
        fun flush() { if (latin.isNotEmpty()) { tokens.add(latin.toString()); latin.setLength(0) } }

        var i = 0
        while (i < norm.length) {
            val cp = norm.codePointAt(i)
            val len = Character.charCount(cp)
            when {
                // Digit and CJK checks come before isLetter, because Character.isLetter is also
                // true for CJK ideographs.
                isDigit(cp) -> {
                    flush()
                    var j = i
                    while (j < norm.length) {
                        val c = norm.codePointAt(j)
                        if (isDigit(c)) { j += Character.charCount(c); continue }
                        // 小数点/千分位：分隔符后紧跟数字才并入，不吞句尾标点。
                        if ((c == 0x2E || c == 0x2C) && j + 1 < norm.length && isDigit(norm.codePointAt(j + 1))) {
                            j += 1 + Character.charCount(norm.codePointAt(j + 1)); continue
                        }
                        break
                    }
                    // A whole digit run becomes one token: "1,000.5" gives a single <NUM>, while
                    // "5." gives <NUM> then ".".
                    tokens.add("<NUM>"); i = j
                }
                // Each ideograph splits any letter run around it: "ab中cd" becomes "ab", "中", "cd".
                isCjk(cp) -> { flush(); tokens.add(String(Character.toChars(cp))); i += len }
                isLetter(cp) -> { latin.appendCodePoint(cp); i += len }
                // Whitespace never becomes a token; it only ends the current word.
                isSpace(cp) -> { flush(); i += len }
                else -> { flush(); tokens.add(String(Character.toChars(cp))); i += len }
            }
        }
        flush()
        return tokens
    }

    /** 有效字符数：CJK + 字母 + 数字 各计 1（不计空白/标点/emoji）。 */
    fun effectiveChars(text: String?): Int {
        val norm = Normalizer.normalize(text ?: "", Normalizer.Form.NFKC)
        var n = 0
        var i = 0
        while (i < norm.length) {
            val cp = norm.codePointAt(i)
            if (isCjk(cp) || isLetter(cp) || isDigit(cp)) n++
            i += Character.charCount(cp)
        }
        return n
    }

    /** 推理/计数用的 scoring text：title + '\n' + （text 非空则 text，否则 bigText）。 */
    fun scoringText(title: String?, text: String?, bigText: String?): String {
        // The body falls back to bigText only when text is null or empty; a null bigText gives an
        // empty body.
        val body = if (!text.isNullOrEmpty()) text else (bigText ?: "")
        return (title ?: "").trimEnd() + "\n" + body
    }

    /** token 序列 → 定长 id 数组（截断到 SEQ_LEN，右补 PAD=0）。 */
    fun encode(text: String?, vocab: AiVocab): IntArray {
        val toks = tokenize(text)
        // With 3 tokens, ids[0..2] come from the vocab (unknown tokens map to UNK) and ids[3..63]
        // stay PAD.
        val ids = IntArray(SEQ_LEN) { PAD }
        val n = minOf(toks.size, SEQ_LEN)
        for (i in 0 until n) ids[i] = vocab.idOf(toks[i])
        return ids
    }

    private fun isDigit(cp: Int) = Character.getType(cp) == Character.DECIMAL_DIGIT_NUMBER.toInt()

    // 字母、下划线及组合记号（Mn/Mc/Me）都连入同一个词。
    private fun isLetter(cp: Int) = cp == 0x5F/* '_' */ || Character.isLetter(cp) ||
        when (Character.getType(cp)) {
            Character.NON_SPACING_MARK.toInt(), Character.COMBINING_SPACING_MARK.toInt(), Character.ENCLOSING_MARK.toInt() -> true
            else -> false
        }

    /**
     * Unicode space separators such as no-break space also split words.
     */
    private fun isSpace(cp: Int) = Character.isWhitespace(cp) || Character.isSpaceChar(cp)

    // CJK 统一表意文字（含扩展 A 至 H 段）及兼容表意文字。
    private fun isCjk(cp: Int): Boolean =
        cp in 0x3400..0x4DBF || cp in 0x4E00..0x9FFF || cp in 0xF900..0xFAFF ||
            cp in 0x20000..0x2A6DF || cp in 0x2A700..0x2EBEF || cp in 0x30000..0x3134F
}
