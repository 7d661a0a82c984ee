/*
 * Holds an immutable filter for hit records by package name and rule id, where each toggle returns
 * a new copy that the caller must keep. A record passes if it matches any selected member of a
 * set, and it must pass both sets. An empty set lets every record through. Chip labels show the
 * first selected entry plus a count of the others.
 */
package org.allelor.app.ui

import org.allelor.app.contract.HitRecord

// 命中记录过滤状态 — 按应用 / 规则过滤
// 同类内多选 OR，跨类 AND
data class HistoryFilterState(
    val packages: Set<String> = emptySet(),
    val ruleIds: Set<String> = emptySet(),
) {
    /**
     * Only when both sets are empty does filter return the input list itself instead of a filtered
     * copy.
     */
    val isEmpty: Boolean
        get() = packages.isEmpty() && ruleIds.isEmpty()

    /**
     * Adds the name if absent and removes it if present, so toggling twice gives an equal state.
     */
    fun togglePackage(packageName: String): HistoryFilterState =
        copy(packages = if (packageName in packages) packages - packageName else packages + packageName)

    fun toggleRule(ruleId: String): HistoryFilterState =
        copy(ruleIds = if (ruleId in ruleIds) ruleIds - ruleId else ruleIds + ruleId)

    fun cleared(): HistoryFilterState = HistoryFilterState()

    // 命中记录是否通过过滤 — 空状态恒真
    fun matches(hit: HitRecord): Boolean {
        val pkgOk = packages.isEmpty() || hit.packageName in packages
        // matchedRuleId 为 null（无规则命中）只在 ruleIds 为空时通过
        val ruleOk = ruleIds.isEmpty() || (hit.matchedRuleId != null && hit.matchedRuleId in ruleIds)
        return pkgOk && ruleOk
    }

    // 过滤命中列表 — 空状态直接透传原列表
    fun filter(hits: List<HitRecord>): List<HitRecord> =
        if (isEmpty) hits else hits.filter { matches(it) }

    // 标签展示 — 单选取显示名，多选追加 +N（N = 总数-1）
    fun appChipLabel(labelOf: (String) -> String): String? = when (packages.size) {
        0 -> null
        1 -> labelOf(packages.first())
        else -> "${labelOf(packages.first())} +${packages.size - 1}"
    }

    fun ruleChipLabel(nameOf: (String) -> String): String? = when (ruleIds.size) {
        0 -> null
        // With three rule ids this gives the first id's name followed by " +2".
        1 -> nameOf(ruleIds.first())
        else -> "${nameOf(ruleIds.first())} +${ruleIds.size - 1}"
    }
}
