/*
 * Stores Rule objects in the rules table. The whole rule is encoded by RuleJson into the json
 * column, and copies of its scalar fields are kept for sorting. Reads always decode the json
 * column, and rows that fail to decode are dropped. Every write goes through upsert, so the scalar
 * columns and the JSON come from the same Rule value.
 */
package com.allelor.capture.store

import com.allelor.engine.json.RuleJson
import com.allelor.engine.model.AppMatchMode
import com.allelor.engine.model.ChargeState
import com.allelor.engine.model.Rule
import com.allelor.engine.model.ScreenState
import org.json.JSONObject

/**
 * 基于 [SqlSession] 的 SQL 版 [RuleStore]。
 *
 * 规则以 JSON 文档存于 `rules.json`（保留 [com.allelor.engine.json.RuleJson] 的
 * 嵌套结构），其余标量列（priority、disable、lastModifyTime…）冗余出来以便按这些列查询/排序，
 * 不用解析 JSON 就能按优先级取规则。
 */
class SqlRuleStore(private val session: SqlSession) : RuleStore {

    /**
     * Sorted by priority, highest first, then by id. mapNotNull drops rows whose JSON is null or
     * fails to decode.
     */
    override fun all(): List<Rule> =
        session.query("SELECT json FROM rules ORDER BY priority DESC, id ASC")
            .mapNotNull { row -> row.string("json")?.let(::decode) }

    override fun get(id: Int): Rule? =
        session.query("SELECT json FROM rules WHERE id = ?", listOf(id))
            .firstOrNull()?.string("json")?.let(::decode)

    /**
     * Built from the decoded rules, so it shows the same rows as all(). Action types are
     * de-duplicated and sorted, so types [2, 1, 2] become [1, 2].
     */
    override fun listItems(): List<RuleListItem> = all().map { rule ->
        RuleListItem(
            id = rule.id,
            description = rule.description,
            enabled = !rule.disable,
            lastModifyTime = rule.lastModifyTime,
            priority = rule.priority,
            actionTypes = rule.effectiveActions.map { it.type }.distinct().sorted(),
            conditionSummary = summaryOf(rule),
        )
    }

    /**
     * On an id conflict every column except id is overwritten. disable is stored as 1 or 0, which
     * matches SqlRow.boolean treating only 1 as true.
     */
    override fun upsert(rule: Rule) {
        session.execute(
            """
            INSERT INTO rules(id, description, disable, priority, lastModifyTime, versionCode, json)
            VALUES(?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT(id) DO UPDATE SET
              description = excluded.description,
              disable = excluded.disable,
              priority = excluded.priority,
              lastModifyTime = excluded.lastModifyTime,
              versionCode = excluded.versionCode,
              json = excluded.json
            """.trimIndent(),
            listOf(
                rule.id,
                rule.description,
                if (rule.disable) 1 else 0,
                rule.priority,
                rule.lastModifyTime,
                rule.versionCode,
                RuleJson.encode(rule).toString(),
            ),
        )
    }

    override fun setDisabled(id: Int, disabled: Boolean) {
        // This is a read-modify-write. A missing or undecodable rule makes it a no-op.
        val current = get(id) ?: return
        upsert(current.copy(disable = disabled))
    }

    override fun delete(id: Int) {
        session.execute("DELETE FROM rules WHERE id = ?", listOf(id))
    }

    /**
     * Returns the largest id plus one, or 1 for an empty table. For example, ids 3 and 7 give 8.
     */
    override fun nextId(): Int =
        session.query("SELECT COALESCE(MAX(id), 0) + 1 AS n FROM rules")
            .firstOrNull()?.int("n") ?: 1

    override fun count(): Int =
        session.query("SELECT COUNT(*) AS n FROM rules").firstOrNull()?.int("n") ?: 0

    /**
     * Any parse or decode failure becomes null instead of throwing.
     */
    private fun decode(json: String): Rule? =
        runCatching { RuleJson.decode(JSONObject(json)) }.getOrNull()

    /** 规则摘要：列出启用的主要条件维度。 */
    private fun summaryOf(rule: Rule): String {
        val parts = ArrayList<String>(6)
        // Match modes other than the three listed add no part.
        when (rule.appCondition.matchMode) {
            AppMatchMode.ALL_APPS -> parts.add("全部应用")
            AppMatchMode.CONTAINS -> parts.add("应用 ${rule.appCondition.appUIDs.size} 个")
            AppMatchMode.NOT_CONTAINS -> parts.add("排除应用 ${rule.appCondition.appUIDs.size} 个")
            else -> Unit
        }
        if (rule.textCondition.type != 0) parts.add("文本条件")
        // A time condition only counts when it is not all-day.
        if (rule.timeCondition != null && !rule.timeCondition!!.isAllDay) parts.add("时间段")
        val weekDays = rule.weekCondition?.days.orEmpty()
        if (weekDays.isNotEmpty()) parts.add("星期 ${weekDays.size} 天")
        if (rule.chargeCondition != null && rule.chargeCondition!!.type != ChargeState.BOTH) parts.add("充电")
        if (rule.screenCondition != null && rule.screenCondition!!.state != ScreenState.BOTH) parts.add("屏幕")
        // For example, CONTAINS with 3 apps plus a text condition gives "应用 3 个 · 文本条件".
        return parts.joinToString(" · ")
    }
}
