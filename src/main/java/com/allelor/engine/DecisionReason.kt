/*
 * Lists why the engine reached a decision. In each entry, wireName, the serialized form, equals
 * the constant's name.
 */
package com.allelor.engine

/** decisionReason 可穷举枚举。 */
enum class DecisionReason(
    val wireName: String,
) {
    RULE_MATCH("RULE_MATCH"),
    HIT_NO_ACTION("HIT_NO_ACTION"),
    NO_MATCH("NO_MATCH"),
    ALL_SUPPRESSED("ALL_SUPPRESSED"),
    SELF("SELF"),
    EXCLUDED("EXCLUDED"),

    /** 分组摘要在捕获阶段被抑制。 */
    GROUP_SUMMARY_SUPPRESSED("GROUP_SUMMARY_SUPPRESSED"),

    /** 无规则命中且 AI 给出候选。 */
    AI_MATCH("AI_MATCH"),
}
