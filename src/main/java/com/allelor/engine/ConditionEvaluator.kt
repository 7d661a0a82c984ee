/*
 * Decides, for one rule and one notification event, which of six condition groups hold: app, text,
 * time, weekday, charging and screen. matches evaluates every group on its own and packs the six
 * booleans into ConditionBits, so a false group never skips another. Time and weekday read the
 * judgment instant and zone from ctx.withEvent(event), while charge and screen read device state
 * from the unmodified context. Text matching branches on a numeric type; advanced filters look up
 * named event fields and apply a multiline regex to each node.
 */
package com.allelor.engine

import com.allelor.engine.model.AdvancedFilter
import com.allelor.engine.model.AdvancedNode
import com.allelor.engine.model.AppCondition
import com.allelor.engine.model.AppMatchMode
import com.allelor.engine.model.AppUnit
import com.allelor.engine.model.ChargeCondition
import com.allelor.engine.model.ChargeState
import com.allelor.engine.model.Rule
import com.allelor.engine.model.ScreenCondition
import com.allelor.engine.model.ScreenState
import com.allelor.engine.model.TextCondition
import com.allelor.engine.model.TimeCondition
import com.allelor.engine.model.WeekCondition

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZonedDateTime
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

/**
 * 条件评估器：判断规则的各个条件是否满足。
 */
object ConditionEvaluator {

    fun matches(rule: Rule, event: NotifyEvent, ctx: EvalContext): ConditionBits =
        ConditionBits(
            app = appMatches(rule.appCondition, event),
            text = textMatches(rule.textCondition, event),
            time = timeMatches(rule.timeCondition, ctx.withEvent(event)),
            week = weekMatches(rule.weekCondition, rule.timeCondition, ctx.withEvent(event)),
            charge = chargeMatches(rule.chargeCondition, ctx),
            screen = screenMatches(rule.screenCondition, ctx),
        )

    // ----- App -----
    fun appMatches(condition: AppCondition, event: NotifyEvent): Boolean = when (condition.matchMode) {
        AppMatchMode.ALL_APPS -> true
        // An empty appUIDs list never matches under CONTAINS but always matches under
        // NOT_CONTAINS, so an empty selection acts as "nothing listed".
        AppMatchMode.CONTAINS -> condition.appUIDs.isNotEmpty() &&
                condition.appUIDs.any { unitMatches(it, event) }
        AppMatchMode.NOT_CONTAINS -> condition.appUIDs.isEmpty() ||
                condition.appUIDs.none { unitMatches(it, event) }
    }

    /**
     * A unit counts if it equals either the event's appUID or its originalAppUID, so naming either
     * one is enough.
     */
    private fun unitMatches(unit: AppUnit, event: NotifyEvent): Boolean =
        unit == event.appUID || unit == event.originalAppUID

    // ----- Text -----
    fun textMatches(condition: TextCondition, event: NotifyEvent): Boolean {
        val text = event.textForMatching
        // Empty keywords are dropped first, so with none left type 1 gives false, types 2 and 6
        // give true, and type 7 gives false.
        val keywords = condition.strArray.filter { it.isNotEmpty() }
        return when (condition.type) {
            0 -> true            // 无限制
            1 -> keywords.any { contains(text, it, condition.ignoreCase) }       // 包含任一
            2 -> keywords.none { contains(text, it, condition.ignoreCase) }      // 不包含任一
            3 -> regexMatches(condition.regex, text)                       // 正则
            4 -> advancedMatches(condition.advancedFilter, event)          // 高级过滤
            // An empty include list never matches, while an empty exclude list excludes nothing;
            // include ["a"] and exclude ["b"] on text "ab" gives false.
            5 -> { // 包含+排除
                val includeKeywords = condition.strArray1.filter { it.isNotEmpty() }
                val excludeKeywords = condition.strArray2.filter { it.isNotEmpty() }
                includeKeywords.any { contains(text, it, condition.ignoreCase) } &&
                        excludeKeywords.none { contains(text, it, condition.ignoreCase) }
            }
            6 -> keywords.all { contains(text, it, condition.ignoreCase) }        // 包含所有
            // True when at least one keyword is missing, e.g. keywords ["a","b"] on text "a" gives
            // true.
            7 -> keywords.any { !contains(text, it, condition.ignoreCase) }       // 不包含所有
            else -> false        // 未知类型视为不匹配
        }
    }

    /**
     * With ignoreCase both sides are lowercased before the substring test; otherwise the
     * comparison is exact.
     */
    fun contains(haystack: String, keyword: String, ignoreCase: Boolean): Boolean =
        if (ignoreCase) haystack.lowercase().contains(keyword.lowercase()) else haystack.contains(keyword)

    /** 正则匹配（多行模式）；空正则或语法错误均视为不匹配。 */
    fun regexMatches(regex: String?, target: String): Boolean {
        if (regex.isNullOrEmpty()) return false
        return try {
            // find() accepts a match anywhere in the target rather than requiring the whole
            // string, and MULTILINE lets ^ and $ anchor at each line; the pattern is compiled
            // again on every call.
            Pattern.compile(regex, Pattern.MULTILINE).matcher(target).find()
        } catch (e: PatternSyntaxException) {
            false
        }
    }

    // ----- 高级过滤 -----
    fun advancedMatches(filter: AdvancedFilter?, event: NotifyEvent): Boolean {
        if (filter == null || filter.nodes.isEmpty()) return false
        val results = filter.nodes.map { nodeMatches(it, event) }
        // A single node's result is returned as-is whatever matchType says, so with "NONE" and one
        // matching node the filter still matches.
        if (results.size == 1) return results[0]   // 单节点直接用
        return when (filter.matchType.uppercase()) {
            "ALL" -> results.all { it }
            "ANY" -> results.any { it }
            "NONE" -> results.none { it }
            else -> false   // 未知匹配方式视为不匹配
        }
    }

    private fun nodeMatches(node: AdvancedNode, event: NotifyEvent): Boolean {
        val field = node.field
        if (field.isNullOrEmpty()) return false
        // An unknown field name and a null event value both make the node fail before any regex
        // runs.
        val value = fieldValue(field, event) ?: return false
        return regexMatches(node.regex, value)
    }

    fun fieldValue(field: String, event: NotifyEvent): String? = when (field) {
        "title" -> event.title
        "text" -> event.text?.takeIf { it.isNotEmpty() } ?: event.bigText
        "sub_text", "subText" -> event.subText
        "big_text", "bigText" -> event.bigText
        "summary_text", "summaryText" -> event.summaryText
        "app", "appLabel" -> event.appLabel
        "package", "packageName" -> event.packageName
        "channel", "channelId" -> event.channelId
        "category" -> event.category
        "key" -> event.key
        else -> null   // 未知字段返回 null
    }

    // ----- 时间 -----
    fun timeMatches(condition: TimeCondition?, ctx: EvalContext): Boolean {
        if (condition == null || condition.isAllDay) return true
        val minute = minuteOfDay(ctx)
        // Example with start 1320 (22:00) and end 360 (06:00): minute 30 matches, minute 720 does
        // not.
        return if (condition.crossesDay) {
            // 跨天 [start,24:00) ∪ [00:00,end)，start == end 即全 24h
            (minute >= condition.rangeStart || minute < condition.rangeEnd)
        } else {
            // Half-open range, so a non-crossing condition with rangeStart equal to rangeEnd
            // matches no minute.
            minute in condition.rangeStart until condition.rangeEnd   // [start,end)
        }
    }

    // ----- 星期 -----
    fun weekMatches(condition: WeekCondition?, time: TimeCondition?, ctx: EvalContext): Boolean {
        if (condition == null || condition.days.isEmpty()) return true   // 未设置星期视为不限制
        val now = zoned(ctx)
        var dayDate = now.toLocalDate()

        // 星期+时段 协同：跨天时间且已过午夜，则使用“昨天”的calendarDay
        if (time != null && !time.isAllDay && time.crossesDay) {
            val minute = now.hour * 60 + now.minute
            if (minute < time.rangeEnd) dayDate = dayDate.minusDays(1)
        }
        return condition.days.contains(calendarDayOf(dayDate))
    }

    /** Java DayOfWeek → 日历星期(1=周日..7=周六)，与 Android Calendar 一致。 */
    fun calendarDayOf(date: LocalDate): Int {
        // DayOfWeek: MON=1..SUN=7 → 周日对应日历值 1，周一=2..周六=7
        val dow = date.dayOfWeek
        // MONDAY (1) becomes 2, SATURDAY (6) becomes 7, and SUNDAY becomes 1.
        return if (dow == DayOfWeek.SUNDAY) 1 else dow.value + 1
    }

    // ----- 充电 -----
    fun chargeMatches(condition: ChargeCondition?, ctx: EvalContext): Boolean {
        if (condition == null) return true
        return when (condition.type) {
            ChargeState.BOTH -> true
            // ON needs charging plus at least one shared bit between the condition's typeMask and
            // the context's plugged mask, so a zero typeMask never matches.
            ChargeState.ON -> ctx.charging && (condition.typeMask and ctx.pluggedTypeMask) != 0
            ChargeState.OFF -> !ctx.charging
        }
    }

    // ----- 屏幕 -----
    fun screenMatches(condition: ScreenCondition?, ctx: EvalContext): Boolean {
        if (condition == null) return true
        return when (condition.state) {
            ScreenState.BOTH -> true
            ScreenState.ON -> ctx.screenOn
            ScreenState.OFF -> !ctx.screenOn
        }
    }

    // ----- 时间工具 -----
    fun minuteOfDay(ctx: EvalContext): Int {
        val z = zoned(ctx)
        return z.hour * 60 + z.minute
    }

    /**
     * Local hour, minute and date all come from judgmentMs placed in judgmentZoneId, so time and
     * weekday checks share one clock and zone.
     */
    private fun zoned(ctx: EvalContext): ZonedDateTime =
        Instant.ofEpochMilli(ctx.judgmentMs).atZone(ctx.judgmentZoneId)
}
