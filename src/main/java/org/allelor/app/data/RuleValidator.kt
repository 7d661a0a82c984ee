/*
 * Checks a Rule field by field and returns the first error code it meets, or null once every check
 * passes, so when a rule has several faults only the earliest check's code is reported.
 * validateForSave runs validate and then deadTextCondition, so a rule can pass validate yet fail
 * saving because its effective text mode has nothing to match. compiles serves both the regex and
 * the advanced checks. specificity, textRestrictsNothing and isEmptyMatch rate or classify a
 * MatchRule instead of rejecting it, and isEmptyMatch builds on textRestrictsNothing.
 */
package org.allelor.app.data

import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import org.allelor.app.contract.MatchRule
import org.allelor.app.contract.Rule
import org.allelor.app.contract.TextModes

/**
 * Stateless, local-only validation of a Rule.
 *
 * Invalid values return an error code; nothing is auto-corrected.
 */
object RuleValidator {

    /**
     * Requires a two-digit hour 00–23 and minute 00–59, so "09:05" passes while "9:05" and "24:00"
     * fail.
     */
    private val TIME = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")

    private val ACTIONS = setOf("BLOCK", "MUTE", "GROUP", "DEFER", "ALLOW")
    private val ENGINE_ACTIONS = setOf(
        "DISMISS", "LATER", "HIDE_CONTENT", "CHANGE_SOUND", "NOTIFY", "TTS",
        "TRIGGER_BUTTON", "OPEN_NOTIFIATION", "WEBHOOK",
    )
    private val FIELDS = setOf("title", "text", "big_text", "sub_text")

    /** Returns null when valid, otherwise the error code. */
    fun validate(rule: Rule): String? {
        // action (enum)：内置动作，或持有 lockedActionsJson 且动作名为引擎动作
        if (rule.action !in ACTIONS) {
            // Engine action names pass only when lockedActionsJson is present, so "WEBHOOK" with a
            // null lockedActionsJson yields E_ACTION_UNKNOWN, and a name outside both sets always
            // does.
            val engineLoaded = rule.lockedActionsJson != null && rule.action in ENGINE_ACTIONS
            if (!engineLoaded) return "E_ACTION_UNKNOWN"
        }
        // name (非空, ≤80)
        if (rule.name.isBlank()) return "E_NAME_EMPTY"
        if (rule.name.length > 80) return "E_NAME_TOO_LONG"
        // priority (0..1000)
        if (rule.priority !in 0..1000) return "E_PRIORITY_RANGE"
        val m = rule.match
        // textType (enum)
        if (m.textType !in TextModes.ALL) return "E_TEXT_TYPE"
        // keywords / notKeywords 不得含空项
        if (m.keywords.any { it.isBlank() }) return "E_KEYWORD_EMPTY"
        // Both keyword lists report the same code, and an empty list passes here; its emptiness is
        // judged later by deadTextCondition.
        if (m.notKeywords.any { it.isBlank() }) return "E_KEYWORD_EMPTY"
        // keywordFields (非空, 枚举成员)
        if (m.keywordFields.isEmpty()) return "E_KEYWORD_FIELD"
        if (m.keywordFields.any { it !in FIELDS }) return "E_KEYWORD_FIELD"
        // 正则模式（3）：非空正则须可编译
        if (m.effectiveTextType == TextModes.REGEX) {
            val text = m.textRegex.orEmpty()
            // An empty regex passes validate and is rejected only on the save path, as
            // E_REGEX_EMPTY.
            if (text.isNotEmpty() && !compiles(text)) return "E_REGEX_INVALID"
        }
        // 高级组合文本（模式 4）：组合模式合法 + 每节点字段与正则合法
        if (m.effectiveTextType == TextModes.ADVANCED) {
            if (m.advancedMatchType.uppercase() !in setOf("ALL", "ANY", "NONE")) {
                return "E_ADVANCED_SYNTAX"
            }
            // all() is true for an empty list, so zero nodes pass here and are caught on save; a
            // bad field and a bad regex share one code.
            val ok = m.advancedNodes.all { it.field in FIELDS && compiles(it.regex) }
            if (!ok) return "E_ADVANCED_SYNTAX"
        }
        // charge mask：CHARGE_STATE_ON 要求掩码低 5 位至少命中一位
        if (m.chargeType == "CHARGE_STATE_ON") {
            // (1 shl 5) - 1 is 31, so a mask of 32 fails while a mask of 5 passes.
            if ((m.chargeMask and ((1 shl 5) - 1)) == 0) return "E_CHARGE_MASK"
        }
        // timeWindow (strict 24h "HH:MM", days ⊂ 1..7, no auto-correct)
        m.timeWindow?.let { tw ->
            if (!TIME.matches(tw.start) || !TIME.matches(tw.end)) return "E_TIME_FORMAT"
            // Only an equal start and end is rejected; a window that crosses midnight, such as
            // 22:00 to 06:00, is accepted.
            if (tw.start == tw.end) return "E_TIME_RANGE_EMPTY"
            // An empty days set passes, because any() on it is false.
            if (tw.days.any { it !in 1..7 }) return "E_DAYS_RANGE"
        }
        // action params: GROUP.groupWindowSec in 10..1800; DEFER → 时长 1..1440 分钟或 deferUntilEnd
        if (rule.action == "GROUP") {
            val w = rule.params.groupWindowSec
            // Bounds are inclusive: 10 and 1800 pass, while 9 or a missing value fail.
            if (w == null || w !in 10..1800) return "E_GROUP_WINDOW"
        }
        if (rule.action == "DEFER") {
            val p = rule.params
            val minutes = p.deferMinutes
            // A set duration takes precedence: 0 minutes fails even when deferUntilEnd is true.
            if (minutes != null) {
                if (minutes !in 1..1440) return "E_DEFER_PARAM"
            } else if (!p.deferUntilEnd) {
                // 既无时长也未设 deferUntilEnd
                return "E_DEFER_PARAM"
            }
            // 两者都有时不算错误。
        }
        return null
    }

    /** 保存路径校验：先 [validate]，通过后再检查 [deadTextCondition]。 */
    fun validateForSave(rule: Rule): String? {
        // Any validate error is returned first, so deadTextCondition only sees rules that already
        // passed it.
        validate(rule)?.let { return it }
        return deadTextCondition(rule)
    }

    /**
     * 按生效的文本模式检查空文本条件：关键词模式（1/5/7）关键词全空、
     * 正则模式（3）正则为空、高级模式（4）无节点时返回错误码。
     */
    fun deadTextCondition(rule: Rule): String? {
        val m = rule.match
        return when (m.effectiveTextType) {
            // all() is true on an empty list; on the save path validate has already rejected blank
            // entries, so only an empty keyword list reaches this error.
            TextModes.CONTAINS_ANY, TextModes.CONTAIN_AND_NOT, TextModes.NOT_CONTAIN_ALL ->
                if (m.keywords.all { it.isBlank() }) "E_KEYWORD_EMPTY" else null
            TextModes.REGEX ->
                if (m.textRegex.orEmpty().isBlank()) "E_REGEX_EMPTY" else null
            TextModes.ADVANCED ->
                if (m.advancedNodes.isEmpty()) "E_ADVANCED_SYNTAX" else null
            else -> null
        }
    }

    /** True when the regex compiles as a Java pattern in MULTILINE mode. */
    fun compiles(regex: String): Boolean = try {
        // Only the syntax matters here: the compiled pattern is discarded, and exceptions other
        // than PatternSyntaxException propagate.
        Pattern.compile(regex, Pattern.MULTILINE)
        true
    } catch (e: PatternSyntaxException) {
        false
    }

    /**
     * 具体度：包名 3 分，文本条件 2 分，时段、充电、屏幕条件各 1 分。
     */
    fun specificity(match: MatchRule): Int = (if (match.packages.isNotEmpty()) 3 else 0) +
        (if (match.hasTextCondition) 2 else 0) +
        (if (match.timeWindow != null) 1 else 0) +
        (if (match.hasChargeCondition) 1 else 0) +
        (if (match.hasScreenCondition) 1 else 0)

    /** 文本条件不做限制时为 true：模式 0，或模式 2/6 的关键词全空。 */
    fun textRestrictsNothing(match: MatchRule): Boolean = when (match.effectiveTextType) {
        TextModes.DEFAULT -> true
        // Empty keywords make these two modes unrestricted, whereas deadTextCondition treats empty
        // keywords in the three keyword modes it checks as an error.
        TextModes.NOT_CONTAIN_ANY, TextModes.CONTAIN_ALL -> match.keywords.all { it.isBlank() }
        else -> false
    }

    /** 无包名、时段、文本、屏幕与充电条件时为 true。 */
    fun isEmptyMatch(rule: Rule): Boolean =
        rule.match.packages.isEmpty() &&
            rule.match.timeWindow == null &&
            textRestrictsNothing(rule.match) &&
            !rule.match.hasScreenCondition &&
            !rule.match.hasChargeCondition
}
