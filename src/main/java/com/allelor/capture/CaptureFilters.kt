package com.allelor.capture

/**
 * Pure, Android-framework-free capture policy.
 */
class CaptureFilters(
    excluded: Collection<AppUnit> = emptySet(),
    private val maxGroups: Int = DEFAULT_MAX_GROUPS,
) {
    enum class Verdict { PASS, EXCLUDED, GROUP_SUMMARY }

    var suppressedExcluded: Long = 0
        private set
    var suppressedGroupSummary: Long = 0
        private set

    private val excludedApps = LinkedHashSet<AppUnit>().apply { addAll(excluded) }

    // groupKey -> accepted children. LinkedHashMap insertion order lets
    // trimGroups() drop the oldest groups to bound memory growth.
    private val groupChildren = LinkedHashMap<String, Int>()

    /** Replace the excluded set. */
    fun setExcludedApps(apps: Collection<AppUnit>) {
        excludedApps.clear()
        excludedApps.addAll(apps)
    }

    fun addExcludedApp(app: AppUnit) { excludedApps.add(app) }
    fun removeExcludedApp(app: AppUnit) { excludedApps.remove(app) }
    /**
     * A copy, so callers cannot change the filter's set.
     */
    fun excludedApps(): Set<AppUnit> = excludedApps.toSet()

    fun isExcluded(raw: RawNotification): Boolean = raw.appUnit in excludedApps

    /**
     * Evaluate one notification.
     */
    fun classify(raw: RawNotification): Verdict {
        if (isExcluded(raw)) {
            suppressedExcluded++
            return Verdict.EXCLUDED
        }

        val group = raw.groupKey
        if (raw.isGroupSummary) {
            val children = if (group == null) 0 else groupChildren[group] ?: 0
            // A grouped summary passes only with visible text and at least two counted children: 2
            // children pass, 1 is suppressed.
            return if (raw.hasVisibleText && (group == null || children > 1)) {
                // Visible summary without a group, or of a group with more than one
                // observed child: worth persisting.
                Verdict.PASS
            } else {
                // No visible text, or a group with at most one observed child:
                // suppress the aggregate.
                suppressedGroupSummary++
                Verdict.GROUP_SUMMARY
            }
        }

        // Only passing non-summary children are counted; excluded ones and summaries returned
        // earlier.
        if (group != null) {
            // Count accepted children per group.
            groupChildren[group] = (groupChildren[group] ?: 0) + 1
            trimGroups()
        }
        return Verdict.PASS
    }

    /** Tell the filter a notification is gone so its group bookkeeping stays accurate. */
    fun onRemoved(raw: RawNotification) {
        val group = raw.groupKey ?: return
        // Summaries were never counted, so removing one must not decrement.
        if (raw.isGroupSummary) return
        val count = groupChildren[group] ?: return
        // The key is removed at one rather than left at zero, freeing its slot.
        if (count <= 1) groupChildren.remove(group) else groupChildren[group] = count - 1
    }

    /** Number of accepted children currently counted for [groupKey] (0 if unknown). */
    fun childCount(groupKey: String): Int = groupChildren[groupKey] ?: 0

    /**
     * Clear group bookkeeping and suppression counters.
     */
    fun reset() {
        // The excluded set is kept.
        groupChildren.clear()
        suppressedExcluded = 0
        suppressedGroupSummary = 0
    }

    private fun trimGroups() {
        // Eviction follows first insertion; incrementing an existing group does not move it, so an
        // evicted group later restarts from zero.
        while (groupChildren.size > maxGroups) {
            val oldest = groupChildren.keys.firstOrNull() ?: break
            groupChildren.remove(oldest)
        }
    }

    companion object {
        const val DEFAULT_MAX_GROUPS = 1024
    }
}
