/*
 * Checks one rule in a fixed order (name, priority, app list, text, time and week, charge, then
 * each action) and stops at the first broken rule by throwing a ValidationException that carries
 * that check's error code. Soft warnings are collected only for a rule that passes every check.
 * validate creates one warnings list and passes it to each validateAction call, so a warning can
 * be added once for the whole rule. W_MATCH_ALL is added last, after all actions.
 */
package com.allelor.engine

import com.allelor.engine.model.Action
import com.allelor.engine.model.AdvancedFilter
import com.allelor.engine.model.AdvancedNode
import com.allelor.engine.model.AppMatchMode
import com.allelor.engine.model.ChargeCondition
import com.allelor.engine.model.ChargeMask
import com.allelor.engine.model.ChargeState
import com.allelor.engine.model.NotifyActionTypes
import com.allelor.engine.model.Rule
import com.allelor.engine.model.TextTypes
import com.allelor.engine.model.WeekCondition
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

/**
 * 规则校验。命中 Fail 条时抛出带对应错误码的 [ValidationException]；否则返回软警告码列表。
 */
object RuleValidator {

    // --- Fail 错误码 ---
    const val E_NAME_EMPTY = "E_NAME_EMPTY"
    const val E_NAME_TOO_LONG = "E_NAME_TOO_LONG"
    const val E_PRIORITY_RANGE = "E_PRIORITY_RANGE"
    const val E_APP_UIDS_EMPTY = "E_APP_UIDS_EMPTY"
    const val E_APP_MODE = "E_APP_MODE"
    const val E_TEXT_TYPE = "E_TEXT_TYPE"
    const val E_REGEX_EMPTY = "E_REGEX_EMPTY"
    const val E_REGEX_INVALID = "E_REGEX_INVALID"
    const val E_TIME_RANGE = "E_TIME_RANGE"
    const val E_WEEK_DAYS = "E_WEEK_DAYS"
    const val E_CHARGE_MASK = "E_CHARGE_MASK"
    const val E_ADVANCED_SYNTAX = "E_ADVANCED_SYNTAX"
    const val E_ACTION_TYPE = "E_ACTION_TYPE"
    const val E_ACTION_PARAM = "E_ACTION_PARAM"
    const val E_DELAY_RANGE = "E_DELAY_RANGE"

    // --- 软警告码 ---
    const val W_FROM_FUTURE = "W_FROM_FUTURE"
    const val W_LAST_MODIFY_MISSING = "W_LAST_MODIFY_MISSING"
    const val W_MATCH_ALL = "W_MATCH_ALL"
    const val W_NOTIFY_ACTION_DOWNGRADED = "W_NOTIFY_ACTION_DOWNGRADED"
    const val W_PRIORITY_IGNORED = "W_PRIORITY_IGNORED"

    private const val MAX_DESCRIPTION = 80
    private const val MAX_DELAY_MS = 86_400_000L // 上限 24h；0 允许

    /** 校验单条规则；返回软警告码列表（命中 Fail 抛 [ValidationException]）。 */
    @Throws(ValidationException::class)
    fun validate(rule: Rule): List<String> {
        // name：非空白 + ≤80
        if (rule.description.isBlank()) fail(E_NAME_EMPTY)
        // Length counts UTF-16 chars, so 80 passes and 81 fails.
        if (rule.description.length > MAX_DESCRIPTION) fail(E_NAME_TOO_LONG)

        // priority 0..1000
        if (rule.priority !in 0..1000) fail(E_PRIORITY_RANGE)

        // CONTAINS 模式 appUIDs 非空
        val app = rule.appCondition
        if (app.matchMode == AppMatchMode.CONTAINS && app.appUIDs.isEmpty()) {
            fail(E_APP_UIDS_EMPTY)
        }

        val warnings = mutableListOf<String>()
        validateText(rule)
        validateTimeAndWeek(rule)
        rule.chargeCondition?.let { validateCharge(it) }
        // Actions are checked in list order; the first bad action throws, and the shared list
        // keeps warnings unique across actions.
        rule.effectiveActions.forEach { validateAction(it, warnings) }

        // 规则匹配一切时警告
        if (rule.matchesEverything()) warnings += W_MATCH_ALL

        return warnings
    }

    // --- 文本 ---

    private fun validateText(rule: Rule) {
        val text = rule.textCondition
        // The type is checked against TextTypes.ALL first; only types 3 and 4 get further checks.
        if (text.type !in TextTypes.ALL) fail(E_TEXT_TYPE)
        when (text.type) {
            // 正则
            3 -> {
                // Null or empty fails here; a blank pattern such as " " reaches compileOrFail.
                if (text.regex.isNullOrEmpty()) fail(E_REGEX_EMPTY)
                compileOrFail(text.regex, E_REGEX_INVALID)
            }
            // 高级过滤
            4 -> validateAdvanced(text.advancedFilter)
            else -> Unit
        }
    }

    private fun validateAdvanced(filter: AdvancedFilter?) {
        // fail returns Nothing, so after this line filter is smart-cast to non-null.
        if (filter == null) fail(E_ADVANCED_SYNTAX)
        val f = filter
        if (f.nodes.isEmpty()) fail(E_ADVANCED_SYNTAX)
        // Uppercasing makes the check case-insensitive, so "any" is accepted.
        val mt = f.matchType.uppercase()
        if (mt !in setOf("ALL", "ANY", "NONE")) {
            fail(E_ADVANCED_SYNTAX)
        }
        // Each node needs a non-blank field and a non-empty regex that compiles; any bad node
        // fails with E_ADVANCED_SYNTAX.
        f.nodes.forEach { node: AdvancedNode ->
            if (node.field.isNullOrBlank()) fail(E_ADVANCED_SYNTAX)
            if (node.regex.isNullOrEmpty()) fail(E_ADVANCED_SYNTAX)
            compileOrFail(node.regex, E_ADVANCED_SYNTAX)
        }
    }

    // --- 时间段 / 星期 ---

    private fun validateTimeAndWeek(rule: Rule) {
        rule.timeCondition?.let { t ->
            if (t.rangeStart !in 0..1439) fail(E_TIME_RANGE)
            if (t.rangeEnd !in 0..1439) fail(E_TIME_RANGE)
        }
        rule.weekCondition?.let { w: WeekCondition ->
            if (w.days.any { it < 1 || it > 7 }) fail(E_WEEK_DAYS)
        }
    }

    // --- 充电总开关 ---

    private fun validateCharge(c: ChargeCondition) {
        val mask = c.typeMask
        // The mask must be non-zero and set no bits outside ChargeMask.ALL.
        if (mask == 0 || mask and ChargeMask.ALL.inv() != 0) fail(E_CHARGE_MASK)
        // ON 时 typeMask 必须含有效位
        if (c.type == ChargeState.ON && (mask and ChargeMask.ALL) == 0) fail(E_CHARGE_MASK)
    }

    // --- 动作 ---

    private fun validateAction(action: Action, warnings: MutableList<String>) {
        if (!ActionCodes.isKnown(action.type)) fail(E_ACTION_TYPE)
        val delay = action.actionDelayTime
        // The delay is in milliseconds; the range is inclusive, so 0 and exactly 24h pass and
        // negative values fail.
        if (delay !in 0..MAX_DELAY_MS) fail(E_DELAY_RANGE)

        when (action.type) {
            // webhook：url 必填
            ActionCodes.WEBHOOK -> {
                if (action.webhook?.url.isNullOrBlank()) fail(E_ACTION_PARAM)
            }
            // 通知动作
            ActionCodes.NOTIFY -> {
                // A missing notifyAction fails; the elvis with fail leaves na non-null.
                val na = action.notifyAction ?: fail(E_ACTION_PARAM)
                // action ∈ {0, 1} → 警告一次
                if ((na.action == NotifyActionTypes.CALL || na.action == NotifyActionTypes.OPEN) &&
                    W_NOTIFY_ACTION_DOWNGRADED !in warnings
                ) {
                    warnings += W_NOTIFY_ACTION_DOWNGRADED
                }
            }
            // 稍后提醒
            ActionCodes.LATER -> {
                // laterTime/laterTimeOfDays 至少其一非空
                val hasLaterTime = action.laterTimeOfDay != null
                // A null or empty list both count as absent.
                val hasLaterDays = !action.laterTimeOfDays.isNullOrEmpty()
                // LATER passes if either laterTimeOfDay is set or laterTimeOfDays has at least one
                // entry.
                if (!hasLaterTime && !hasLaterDays) fail(E_ACTION_PARAM)
            }
            // 自定义声音
            ActionCodes.CHANGE_SOUND -> {
                if (action.soundUri.isNullOrBlank()) fail(E_ACTION_PARAM)
            }
            else -> Unit
        }
    }

    // --- 内部 ---

    private fun compileOrFail(regex: String?, errorCode: String) {
        try {
            // The compiled pattern is thrown away; only the syntax with the MULTILINE flag is
            // checked.
            Pattern.compile(regex, Pattern.MULTILINE)
        } catch (e: PatternSyntaxException) {
            fail(errorCode)
        } catch (e: NullPointerException) {
            fail(errorCode)
        }
    }

    /**
     * The Nothing return type lets callers use fail in elvis expressions and relies on it for
     * smart casts.
     */
    private fun fail(code: String): Nothing = throw ValidationException(code)
}
