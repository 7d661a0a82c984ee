package org.allelor.app.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.allelor.app.contract.HitRecord
import org.allelor.app.contract.RestoreState
import org.allelor.app.contract.Rule
import org.allelor.app.data.TimelineFilter
import org.allelor.app.data.TimelineGroup
import org.allelor.app.data.TimelineGroupActions
import org.allelor.app.data.TimelineRow

/**
 * Pure assembly / filter logic for the timeline list.
 *
 * Holds only JVM-pure derivations: which display rows to build, which rule
 * queries a filter turns into, how rows from several queries merge, the sort
 * order they share, and the group header helpers. No Android, no Compose.
 */
object TimelineRows {

    /**
     * Builds the flat display-row list: top-level rows in their given order,
     * with an expanded group's member records spliced in directly beneath its
     * header.
     *
     * @param rows one query page — cards and group headers
     * @param expanded group keys currently expanded
     * @param children loaded member records keyed by group key
     */
    fun displayRows(
        rows: List<TimelineRow>,
        expanded: Set<String>,
        children: Map<String, List<HitRecord>>,
    ): List<TimelineDisplayRow> {
        // Capacity counts every loaded child list, including those of collapsed groups, so it is
        // an upper bound on the final size.
        val out = ArrayList<TimelineDisplayRow>(rows.size + children.values.sumOf { it.size })
        for (row in rows) {
            when (row) {
                is TimelineRow.Card -> out.add(TimelineDisplayRow.Card(row.record))
                is TimelineRow.Group -> {
                    val key = row.group.groupKey
                    val isOpen = key in expanded
                    out.add(TimelineDisplayRow.Header(row.group, isOpen))
                    if (isOpen) {
                        // An expanded group whose children are not loaded yet shows only its
                        // header. Children of collapsed groups are never added.
                        for (child in children[key].orEmpty()) {
                            // Each child row carries its group key so it can be tied back to its
                            // header.
                            out.add(TimelineDisplayRow.Child(key, child))
                        }
                    }
                }
            }
        }
        return out
    }

    /**
     * Keeps only the expanded group keys whose group is still present in
     * [rows], preserving their order.
     */
    fun retainVisibleGroups(
        rows: List<TimelineRow>,
        expanded: Set<String>,
    ): Set<String> {
        // Built as a set once, so each expanded key costs one hash lookup.
        val visibleKeys = rows
            .filterIsInstance<TimelineRow.Group>()
            .mapTo(mutableSetOf()) { it.group.groupKey }
        // The result iterates in the order of expanded. For example, expanded {a, b} with only
        // group b in rows gives {b}.
        return expanded.filterTo(mutableSetOf()) { it in visibleKeys }
    }

    /**
     * Maps the chosen [scope] + the active [filter] to the [TimelineFilter]
     * queries to run.
     *
     * The scope picks a `decisions` string ([TimelineScope.ALL] → no narrowing).
     * With at most one resolved rule it is a single query; a multi-rule
     * selection becomes one query per rule, merged in memory. The package is
     * used only when exactly one is selected.
     *
     * @param excludeOngoing threaded into every returned [TimelineFilter].
     */
    fun queriesOf(
        scope: TimelineScope,
        filter: HistoryFilterState,
        rules: List<Rule>,
        excludeOngoing: Boolean,
    ): List<TimelineFilter> {
        val decisions = when (scope) {
            TimelineScope.ALL -> null
            TimelineScope.FILTERED -> "block,silent"
            TimelineScope.UNFILTERED -> "deliver"
        }
        // When zero or several packages are selected this is null, so the query is not narrowed by
        // package.
        val packageName = filter.packages.singleOrNull()
        // Ids that resolve to nothing are dropped and duplicates collapse. If none resolve, the
        // single query has ruleIntId null, meaning no rule narrowing.
        val ids = filter.ruleIds.mapNotNull { intIdOf(it, rules) }.distinct()
        return if (ids.size <= 1) {
            listOf(
                TimelineFilter(
                    packageName,
                    qaDecision = decisions,
                    ruleId = ids.singleOrNull(),
                    excludeOngoing = excludeOngoing,
                ),
            )
        } else {
            // One query per intId. For example, ids [3, 7] give two filters that share the same
            // package, decisions and excludeOngoing.
            ids.map { ruleIntId ->
                TimelineFilter(packageName, qaDecision = decisions, ruleId = ruleIntId, excludeOngoing = excludeOngoing)
            }
        }
    }

    /**
     * Whether [packageName] passes [filter]'s package constraint (an empty
     * constraint passes everything).
     */
    fun acceptsPackage(filter: HistoryFilterState, packageName: String): Boolean =
        filter.packages.isEmpty() || packageName in filter.packages

    /**
     * The rule_intId a chip selection resolves to: the matching rule's intId,
     * else the id's trailing number, else null.
     */
    fun intIdOf(ruleId: String, rules: List<Rule>): Int? {
        // A matching rule whose intId is null falls through to the trailing-number fallback.
        rules.firstOrNull { it.id == ruleId }?.intId?.let { return it }
        // Fallback for a [ruleId] with no matching rule or no intId: its
        // trailing number after the last '_'.
        return ruleId.substringAfterLast('_').toIntOrNull()
    }

    /**
     * The RESTORED_COPY records among [hits] that match both the active
     * [scope] and [filter].
     */
    fun copyCards(
        hits: List<HitRecord>,
        scope: TimelineScope,
        filter: HistoryFilterState,
    ): List<HitRecord> = hits.filter {
        // Only restored copies qualify, and both the scope and the filter must accept them.
        it.restoreState == RestoreState.RESTORED_COPY &&
            scope.matches(it) &&
            filter.matches(it)
    }

    /**
     * Merges the rows of several queries. Cards dedup by their record id;
     * groups with the same key sum [TimelineGroup.count] and re-pick their
     * representative (the newest row). Counts are not deduped.
     */
    fun merge(results: List<List<TimelineRow>>): List<TimelineRow> {
        // With zero or one result there is nothing to merge, so the page is returned unsorted and
        // unchanged.
        if (results.size <= 1) return results.firstOrNull().orEmpty()
        // putIfAbsent keeps the first copy of a card, so the flatten order decides which duplicate
        // survives.
        val cards = LinkedHashMap<Long, TimelineRow.Card>()
        val groups = LinkedHashMap<String, TimelineGroup>()
        for (row in results.flatten()) {
            when (row) {
                is TimelineRow.Card -> cards.putIfAbsent(row.record.id, row)
                is TimelineRow.Group -> {
                    val key = row.group.groupKey
                    val existing = groups[key]
                    // Counts sum even when the same record matched two rule queries. For example,
                    // count 3 in one query and 2 in another gives 5.
                    groups[key] = if (existing == null) row.group else mergeGroup(existing, row.group)
                }
            }
        }
        // Cards are concatenated before groups, which breaks newest-first order, so the combined
        // list must be re-sorted.
        return sortRows(cards.values.toList() + groups.values.map { TimelineRow.Group(it) })
    }

    /** Folds two copies of a group into one (counts sum, keep the newer rep). */
    private fun mergeGroup(a: TimelineGroup, b: TimelineGroup): TimelineGroup {
        // The later postTimeMs wins. Equal times fall back to the higher id, so the pick does not
        // depend on query order.
        val representative = if (b.representative.postTimeMs > a.representative.postTimeMs ||
            (b.representative.postTimeMs == a.representative.postTimeMs && b.representative.id > a.representative.id)
        ) b.representative else a.representative
        // copy keeps a's other fields, such as groupKey, which matches b's because both come from
        // the same map key.
        return a.copy(
            count = a.count + b.count,
            firstPostTimeMs = minOf(a.firstPostTimeMs, b.firstPostTimeMs),
            lastPostTimeMs = maxOf(a.lastPostTimeMs, b.lastPostTimeMs),
            representative = representative,
            // Per-chip counts add across queries.
            actions = a.actions + b.actions,
        )
    }

    /**
     * Orders rows newest-first by [TimelineRow.sortTimeMs], ties broken by
     * [TimelineRow.tieKey] for a total, deterministic order.
     */
    fun sortRows(rows: List<TimelineRow>): List<TimelineRow> =
        rows.sortedWith(
            compareByDescending<TimelineRow> { it.sortTimeMs }.thenBy { it.tieKey },
        )

    /**
     * The group header's time range: `"09:00–10:07"`, or a single time when
     * both ends fall in the same minute. Short HH:mm in the default timezone.
     */
    fun timeRange(firstMs: Long, lastMs: Long): String {
        // Seconds are dropped, so 09:00:10 and 09:00:50 both give "09:00". An hour apart gives
        // "09:00–10:00".
        val first = timeOfDay.format(Date(firstMs))
        val last = timeOfDay.format(Date(lastMs))
        return if (first == last) first else "$first–$last"
    }

    /**
     * The group header's composition chips in fixed order
     * (BLOCK, LATER, MUTE, DELIVER), zero buckets omitted.
     */
    fun actionChips(actions: TimelineGroupActions): List<Pair<ActionBucket, Int>> =
        listOfNotNull(
            (ActionBucket.BLOCK to actions.block).takeIf { actions.block > 0 },
            (ActionBucket.LATER to actions.later).takeIf { actions.later > 0 },
            (ActionBucket.MUTE to actions.mute).takeIf { actions.mute > 0 },
            (ActionBucket.DELIVER to actions.deliver).takeIf { actions.deliver > 0 },
        )

    /** True when a group's bucket counts reconcile with its total. */
    fun actionsConsistent(group: TimelineGroup): Boolean =
        group.actions.total == group.count

    // HH:mm in the device default locale and timezone.
    private val timeOfDay = SimpleDateFormat("HH:mm", Locale.getDefault())
}
