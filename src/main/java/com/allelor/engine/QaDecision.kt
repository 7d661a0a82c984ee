package com.allelor.engine

/**
 * The normalised QA-only decision. [wire] is the lowercase value written out
 * for the decision.
 */
enum class QaDecision(val wire: String) {
    /**
     * Each wire string is the constant's name in lowercase.
     */
    BLOCK("block"),
    SILENT("silent"),
    DELIVER("deliver")
}
