/*
 * Turns engine enums, reason codes, tie-break keys and rule settings into Chinese display strings,
 * colours, times and sizes for lists and rule cards. It keeps no state except two shared date
 * formatters. Card summaries are built from smaller helpers: actionSummary uses action, and
 * conditionSummary takes its text part from textCondition. conditionSummary shows a plain keyword
 * count only when textCondition returns null. hitTags combines decision, outcome and restore
 * labels, then caps the list at three.
 */
package org.allelor.app.ui

import android.content.Context
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.allelor.app.R
import org.allelor.app.contract.Decision
import org.allelor.app.contract.HitRecord
import org.allelor.app.contract.Outcome
import org.allelor.app.contract.Reason
import org.allelor.app.contract.RestoreState
import org.allelor.app.contract.Rule
import org.allelor.app.contract.TextModes
import org.allelor.app.host.EngineRuleBridge

/**
 * Chinese display mapping. The abstract trace keys (action_rank / created_at / id / priority /
 * specificity) stay as they are; only the DISPLAY is Chinese.
 */
object Texts {

    /**
     * Shared by time, fullTime and clock, and they format in the device's default time zone.
     */
    private val timeOfDay = SimpleDateFormat("HH:mm", Locale.CHINA)
    private val fullTime = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)

    /**
     * Unknown action strings are returned unchanged. BLOCK gets a different label here than
     * decision(Decision.BLOCK) gives.
     */
    fun action(action: String): String = when (action) {
        "DEFER" -> "稍后提醒"
        "GROUP" -> "合并分组"
        "BLOCK" -> "清除"
        "MUTE" -> "静音"
        "ALLOW" -> "放行"
        else -> action
    }

    /**
     * This when covers every Decision with no else branch, so a new Decision constant will not
     * compile until it is mapped here and in decisionColor.
     */
    fun decision(decision: Decision): String = when (decision) {
        Decision.PASS -> "放行"
        Decision.GROUP -> "合并分组"
        Decision.MUTE -> "静音"
        Decision.BLOCK -> "拦截"
        Decision.DEFER -> "延后投递"
    }

    fun decisionColor(context: Context, decision: Decision): Int {
        val res = when (decision) {
            Decision.BLOCK -> R.color.decision_block
            Decision.MUTE -> R.color.decision_mute
            Decision.DEFER -> R.color.decision_defer
            Decision.GROUP -> R.color.decision_group
            Decision.PASS -> R.color.decision_pass
        }
        return ContextCompat.getColor(context, res)
    }

    /** Chinese reason text plus the referenced rule or allowlist name. */
    fun reason(hit: HitRecord, ruleName: String?, allowlistName: String?): String = when (hit.reason) {
        // The name falls back in order: the resolved name, then the raw matchedRuleId, then a
        // placeholder. The allowlist line below uses matchedRuleId the same way.
        Reason.RULE_MATCH -> "命中规则 ${ruleName ?: hit.matchedRuleId ?: "（未知规则）"}"
        Reason.ALLOWLIST_MATCH -> "在免打扰名单中：${allowlistName ?: hit.matchedRuleId ?: "（未知名单）"}"
        Reason.SAFETY_EXEMPT -> "重要通知，已保护放行"
        Reason.SYSTEM_EXEMPT -> "系统通知，不参与过滤"
        Reason.QUIET_HOURS_DEFAULT -> "免打扰时段，按默认动作处理"
        Reason.DEFAULT_PASS -> "没有规则命中，放行"
        Reason.QUEUE_OVERFLOW -> "负载过高，已跳过过滤"
        Reason.DUPLICATE -> "重复上报，已忽略"
    }

    fun outcome(outcome: Outcome): String = when (outcome) {
        Outcome.APPLIED -> "已生效"
        Outcome.DEGRADED -> "已降级"
        Outcome.SKIPPED -> "已跳过"
        Outcome.EXPIRED -> "已过期未投递"
        Outcome.DROPPED -> "已丢弃"
    }

    /**
     * Null and empty both show the "none" label. One known code gets a full sentence, and any
     * other code is shown raw.
     */
    fun degrade(reason: String?): String = when (reason) {
        null, "" -> "无"
        "no_post_permission" -> "缺少通知权限，静音副本未投递，效果退化为拦截"
        else -> reason
    }

    /** Abstract tie-break key -> Chinese explanation for the K1->K5 trace. */
    fun eliminatedBy(key: String?): String = when (key) {
        // Null means the rule was never eliminated, so it is the winner. Unknown keys are shown
        // with the raw key.
        null -> "胜出"
        "K1_priority" -> "淘汰于 K1 优先级"
        "K2_specificity" -> "淘汰于 K2 条件具体度"
        "K3_action_rank" -> "淘汰于 K3 动作顺位"
        "K4_created_at" -> "淘汰于 K4 创建时间"
        "K5_id" -> "淘汰于 K5 规则 id"
        else -> "淘汰于 $key"
    }

    /** A compact time for lists: HH:mm today, MM-dd HH:mm otherwise. */
    fun time(ms: Long?): String {
        if (ms == null) return "—"
        // "Same day" compares year and day-of-year in the default calendar. For example, a time of
        // 23:50 yesterday prints as MM-dd HH:mm.
        val now = Calendar.getInstance()
        val then = Calendar.getInstance().apply { timeInMillis = ms }
        val sameDay = now.get(Calendar.YEAR) == then.get(Calendar.YEAR) &&
            now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)
        return if (sameDay) timeOfDay.format(Date(ms)) else fullTime.format(Date(ms))
    }

    /**
     * Always shows the date, even for times from today.
     */
    fun fullTime(ms: Long?): String = if (ms == null) "—" else fullTime.format(Date(ms))
    fun clock(ms: Long): String = timeOfDay.format(Date(ms))

    /** One-line action summary for a rule card (GROUP shows its window). */
    fun actionSummary(rule: Rule): String {
        // A non-null engine label returns early, so the rule's own action and params are ignored.
        EngineRuleBridge.lockedActionLabel(rule)?.let { return "$it · 只读（引擎动作）" }
        val base = StringBuilder(action(rule.action))
        // GROUP adds a window only when groupWindowSec is set; 60 gives "合并分组 · 窗口 60 秒". For
        // DEFER, deferUntilEnd wins over deferMinutes. With neither set, only the base label
        // remains.
        when (rule.action) {
            "GROUP" -> rule.params.groupWindowSec?.let { base.append(" · 窗口 ").append(it).append(" 秒") }
            "DEFER" -> when {
                rule.params.deferUntilEnd -> base.append(" · 到时间段结束")
                rule.params.deferMinutes != null -> base.append(" · ").append(rule.params.deferMinutes).append(" 分钟后")
            }
        }
        return base.toString()
    }

    fun conditionSummary(rule: Rule): String {
        val parts = mutableListOf<String>()
        // Blank entries are dropped before counting, so ["", "com.a"] takes the single-package
        // branch.
        val pkgs = rule.match.packages.filter { it.isNotBlank() }
        val exclude = rule.match.appExclude
        when {
            pkgs.isEmpty() -> parts += "所有应用"
            pkgs.size == 1 -> parts += (if (exclude) "不含 " else "") + pkgs.first()
            else -> parts += (if (exclude) "不含指定应用 " else "指定应用 ") + pkgs.size + " 个"
        }
        val keywords = rule.match.keywords.filter { it.isNotBlank() }
        val textRule = textCondition(rule)
        // When a text mode produced a description, the keyword count is skipped so the keywords
        // are not described twice.
        if (keywords.isNotEmpty() && textRule == null) {
            parts += if (keywords.size == 1) "关键词「${keywords.first()}」" else "关键词 ${keywords.size} 个"
        }
        textRule?.let { parts += it }
        rule.match.timeWindow?.let { parts += "${it.start}–${it.end}" }
        // The package branch always adds a part, so the result is never empty.
        return parts.joinToString(" · ")
    }

    fun textCondition(rule: Rule): String? {
        val m = rule.match
        val include = m.keywords.filter { it.isNotBlank() }
        val exclude = m.notKeywords.filter { it.isNotBlank() }
        // Only CONTAINS_ANY with no keywords, or a mode not listed, returns null. The other modes
        // report counts even when a count is zero.
        return when (m.effectiveTextType) {
            TextModes.CONTAINS_ANY -> include.takeIf { it.isNotEmpty() }?.let {
                if (it.size == 1) "包含「${it.first()}」" else "包含任一 ${it.size} 个关键词"
            }
            TextModes.NOT_CONTAIN_ANY -> "不含任一 ${exclude.size} 个关键词"
            TextModes.CONTAIN_ALL -> "包含全部 ${include.size} 个关键词"
            TextModes.NOT_CONTAIN_ALL -> "不含全部 ${exclude.size} 个关键词"
            TextModes.CONTAIN_AND_NOT ->
                "包含 ${include.size} 个且不含 ${exclude.size} 个关键词"
            TextModes.ADVANCED -> "高级表达式 ${m.advancedNodes.size} 行（${m.advancedMatchType}）"
            TextModes.REGEX -> "正则「${m.textRegex.orEmpty()}」"
            else -> null
        }
    }

    fun hitTags(hit: HitRecord): List<String> {
        val tags = mutableListOf<String>()
        tags += decision(hit.decision)
        if (hit.isOngoing) tags += "常驻"
        if (hit.mlReason == "ml_type_chat") tags += "跳过：会话类"
        when (hit.restoreState) {
            RestoreState.SNOOZED -> tags += "延后中"
            RestoreState.RESTORED -> tags += "已恢复"
            RestoreState.RESTORED_COPY -> tags += "副本"
            else -> {}
        }
        if (hit.outcome != Outcome.APPLIED) tags += outcome(hit.outcome)
        if (hit.textTruncated) tags += "已截断"
        // Tags are kept in insertion order and cut to three, so the decision always comes first.
        // For example, decision + ongoing + SNOOZED drops any outcome and truncation tags.
        return tags.take(3)
    }

    /** A middle-truncated package name. */
    fun packageShort(packageName: String, max: Int = 40): String {
        if (packageName.length <= max) return packageName
        // Keeps max/2 characters from each end around an ellipsis. With max 40, a 50-character
        // name becomes 20 + … + 20, which is 41 characters.
        val keep = (max / 2)
        return packageName.take(keep) + "…" + packageName.takeLast(keep)
    }

    /** Human byte size, e.g. "312.4 KB". */
    fun bytes(value: Long): String = when {
        // Negative values mean unknown, and the thresholds use 1024. For example, 319898 bytes
        // gives 312.4 KB.
        value < 0 -> "未知"
        value < 1024 -> "$value B"
        value < 1024 * 1024 -> String.format(Locale.CHINA, "%.1f KB", value / 1024.0)
        else -> String.format(Locale.CHINA, "%.1f MB", value / 1024.0 / 1024.0)
    }
}
