/*
 * Backs the app's repository interfaces with one EngineStore. Rules go to the engine rule table
 * when the bridge can express them, and otherwise to a JSON array of drafts kept in settings. The
 * allowlist is a JSON array in settings, and hits are mapped to and from history records. Each
 * inner store shares the outer store, the DefaultRuleEngine and the revision counter. Writes bump
 * revision; rule and allowlist observers re-read on each bump, while settings, hit and
 * excluded-app observers poll. Construction seeds default rules, then may migrate an earlier seed,
 * then reloads the engine, and that order matters.
 */
package org.allelor.app.data

import android.util.Log
import com.allelor.capture.store.EngineStore
import com.allelor.capture.store.GroupActions
import com.allelor.capture.store.HistoryCursor
import com.allelor.capture.store.HistoryFilter
import com.allelor.capture.store.RecordGroup
import com.allelor.capture.store.RestorePort
import com.allelor.engine.ActionCodes
import com.allelor.engine.DefaultRuleEngine
import com.allelor.engine.QaDecision
import com.allelor.engine.json.RuleImport
import com.allelor.engine.record.DismissReasons
import com.allelor.engine.record.NotificationRecord
import com.allelor.engine.record.RecordFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject
import org.allelor.app.contract.AllowlistEntry
import org.allelor.app.contract.AllowlistStore
import org.allelor.app.contract.ConflictPolicy
import org.allelor.app.contract.CopyPort
import org.allelor.app.contract.Decision
import org.allelor.app.contract.FilterDecision
import org.allelor.app.contract.FilterEngine
import org.allelor.app.contract.HitFilter
import org.allelor.app.contract.HitRecord
import org.allelor.app.contract.HitStore
import org.allelor.app.contract.ImportResult
import org.allelor.app.contract.NotificationEvent
import org.allelor.app.contract.RestoreOutcome
import org.allelor.app.contract.RestoreState
import org.allelor.app.contract.Rule as AppRule
import org.allelor.app.contract.RuleStore
import org.allelor.app.contract.SettingsStore
import org.allelor.app.contract.ValidationException
import org.allelor.app.data.engine.EngineRecordMap
import org.allelor.app.host.EngineRuleBridge

/**
 * 基于 [EngineStore] 的 `Repository` 实现：
 * - [RuleStore] → `store.rules` 与设置键 `ui_rules_v1`（引擎无法表达的规则以 UI 草稿保存）
 * - [AllowlistStore] → 设置键 `dnd_allowlist`（JSON 数组）
 * - [SettingsStore] → `store.settings`（缺键时返回 UI 默认值）
 * - [HitStore] → `store.history`（`HitRecord` ↔ `NotificationRecord` 映射）
 * - [TimelineGroupStore] → 分组时间线与组内展开
 *
 * 写操作后 `revision` 自增，驱动观察流刷新。
 */
class StoreRepository(
    internal val store: EngineStore,
    private val restorePort: RestorePort? = null,
    /** 默认规则种子文档。 */
    private val seedDocument: () -> String? = { null },
) : Repository, DemoAdapter {

    // Keys here are settings keys in the same store, so the marker, the draft array and the
    // allowlist sit alongside user settings and are read and written through store.settings.
    companion object {
        const val ALLOWLIST_KEY = "dnd_allowlist"
        /** UI 草稿规则（JSON 数组）。 */
        const val UI_RULES_KEY = "ui_rules_v1"
        /**
         * 默认规则已播种标记；仅在无引擎规则且无 UI 草稿的首次启动时播种。
         */
        const val SEED_MARKER = "ui_seed_rules_v1"
        /** 种子日志标签。 */
        private const val TAG = "NotifyZenSeed"

        /**
         * Caps the hit observer query, the snoozed listing and the snoozed search in markRestored
         * at 500 records. Anything past that cap is not seen by those calls.
         */
        private const val OBSERVE_LIMIT = 500
        /**
         * History is always fetched 100 records per page, both by query and by findRecordByKey.
         */
        private const val PAGE_SIZE = 100
        /**
         * With PAGE_SIZE 100, explain looks at no more than 500 history records in page order
         * before giving up with null.
         */
        private const val MAX_EXPLAIN_PAGES = 5
        /**
         * Delay between reads in the polling observers for settings, hits and excluded apps. Their
         * changes reach collectors up to 1.5 s late even though the writes also bump revision.
         */
        private const val POLL_INTERVAL_MS = 1_500L

        /**
         * UI 设置键 → 默认 JSON 字符串；存储中无该键时返回。
         */
        private val UI_SETTING_DEFAULTS: Map<String, String> = mapOf(
            "capture_state" to "{\"access\":\"UNKNOWN\",\"connection\":\"DISCONNECTED\",\"source\":\"unset\"}",
            "quiet_hours" to "{\"enabled\":false,\"days\":[1,2,3,4,5,6,7],\"start\":\"23:00\",\"end\":\"07:00\",\"default_action\":\"DEFER\",\"tz\":\"device\"}",
            "important_sources" to "[]",
            "safety_optout" to "[]",
            "system_packages" to "[\"android\",\"com.android.systemui\",\"com.notifyfilter\"]",
            "defer_max_minutes" to "480",
            "group_window_sec_default" to "60",
        )
    }

    /** 规则引擎：从 store 读取规则与历史记录。 */
    private val ruleEngine = DefaultRuleEngine(
        rulesProvider = { store.rules.all() },
        recordLookup = { key, postTime -> store.history.find(key, postTime) },
    )

    /** 持久层写后自增，驱动观察流。 */
    internal val revision = MutableStateFlow(0L)

    // Each store below is an inner class, so they all read and write through the same store,
    // ruleEngine and revision as this repository.
    override val rules: RuleStore = StoreRuleStore()

    override val allowlist: AllowlistStore = StoreAllowlistStore()

    override val settings: SettingsStore = StoreSettingsStore()

    override val hits: HitStore = StoreHitStore()

    override val timeline: TimelineGroupStore = StoreTimelineGroupStore()

    override val excludedApps: ExcludedAppStore = StoreExcludedAppStore()

    // Evaluation runs against the engine's last loaded rule set. Rule writes call
    // ruleEngine.reload so later evaluations see them.
    override val engine: FilterEngine = StoreEngineApi()

    // The three steps must run in this order. migrateDraftSeedOnce returns early unless seedOnce
    // has already written SEED_MARKER, and the final reload picks up whatever rules either step
    // left behind, because the rule lambdas read store.rules only on reload.
    init {
        seedOnce()
        migrateDraftSeedOnce()
        ruleEngine.reload()
    }

    /**
     * 首启播种一次：仅在无引擎规则且无 UI 草稿时播种；否则只写入标记。
     */
    private fun seedOnce() {
        // Once the marker exists this never runs again, even if every rule is later deleted.
        if (store.settings.get(SEED_MARKER) != null) return
        // A user who already has engine rules or drafts is treated as seeded: the marker is
        // written and no default pack is imported.
        if (!(store.rules.count() == 0 && uiRules().isEmpty())) {
            store.settings.put(SEED_MARKER, "1")
            return
        }
        // Ids present before seeding are captured so the rollback below deletes only what this run
        // added.
        val existedIds = store.rules.all().map { it.id }.toSet()
        // SeedRules drives the attempt through four callbacks: import a document and report the
        // resulting rule count, roll back, mark as seeded with a pack id, and log. The import
        // callback uses runBlocking because importJson is suspend and this runs from init.
        SeedRules.seedOnce(
            seedDocument(),
            { document ->
                runBlocking { rules.importJson(document, ConflictPolicy.SKIP) }
                // Reported count is engine rules plus drafts after import, e.g. 12 engine rules
                // and 2 drafts give 14.
                store.rules.count() + uiRules().size
            },
            {
                // 仅回滚本轮播种新增的引擎规则；已有规则保留。
                for (rule in store.rules.all().filter { it.id !in existedIds }) {
                    // Deleting by id leaves rules that existed before seeding untouched, so a
                    // failed seed never removes user rules.
                    store.rules.delete(rule.id)
                }
                // Drafts are cleared outright; seedOnce only runs when there were no drafts to
                // begin with, so nothing older is lost.
                putUiRules(emptyList())
            },
            { packId, _ -> markSeeded(packId) },
            SeedOnceLogger,
        )
    }

    // Records that seeding happened, when it happened, which pack was used, and resets rules_rev
    // to 1. A null pack id falls back to the fixed default pack id.
    private fun markSeeded(packId: String?) {
        store.settings.put(SEED_MARKER, "1")
        store.settings.put("ui_seed_rules_at", System.currentTimeMillis().toString())
        store.settings.put("rules_pack_id", packId ?: "nf-default-20261019-v1")
        store.settings.put("rules_rev", "1")
    }

    // Runs at most once, and only for installs that were already seeded. An install whose recorded
    // pack is the default pack gets a skipped marker and is never checked again.
    private fun migrateDraftSeedOnce() {
        if (store.settings.get("ui_seed_rules_migration") != null) return
        if (store.settings.get(SEED_MARKER) == null) return
        if (store.settings.get("rules_pack_id") == "nf-default-20261019-v1") {
            store.settings.put("ui_seed_rules_migration", "skipped:nf-default-20261019-v1")
            return
        }
        // Snapshots of engine rules and drafts are taken before any change so the restore callback
        // can put both back exactly.
        val snapshot = store.rules.all()
        val snapshotUi = uiRules()
        val excludedCount = store.excludedApps.all().size
        // Logs the counts and the SeedRules fingerprint of the current rules next to a fixed
        // expected value, for comparing against a known seeded state.
        Log.i(
            TAG,
            "seed migrate check: rules=${snapshot.size} ui=${snapshotUi.size} excluded=$excludedCount" +
                " fp=${SeedRules.fingerprint(snapshot)}" +
                " expect=338b7a95b8bfcccbf33aa40c79204b171c1c2824c0e7c1ea8edd49cb4c9d7be1",
        )
        // SeedRules decides from the snapshot, draft count and excluded-app count whether to
        // migrate, and calls back to migrate, to restore, to record a marker, and to log.
        SeedRules.migrateDraftSeed(
            snapshot,
            snapshotUi.size,
            excludedCount,
            seedDocument(),
            { document -> migrateDraftSeed(snapshot, document) },
            { restoreSeedRules(snapshot, snapshotUi) },
            { marker ->
                store.settings.put("ui_seed_rules_migration", marker)
                // The migration marker is always stored, but only a marker of the form
                // "migrated:<pack>" updates pack id, revision and seed time; "migrated:abc" stores
                // "abc" as rules_pack_id.
                if (marker.startsWith("migrated:")) {
                    store.settings.put("rules_pack_id", marker.substringAfterLast(':'))
                    store.settings.put("rules_rev", "1")
                    store.settings.put("ui_seed_rules_at", System.currentTimeMillis().toString())
                }
            },
            MigrateDraftSeedLogger,
        )
    }

    // Rolls rules back to the snapshot taken in migrateDraftSeedOnce. It does not reload the
    // engine; init reloads afterwards.
    private fun restoreSeedRules(
        snapshot: List<com.allelor.engine.model.Rule>,
        snapshotUi: List<AppRule>,
    ) {
        // 回滚：清空后还原引擎规则快照与 UI 草稿快照。
        runCatching {
            // Every engine rule is deleted first so that rules added by a partial migration do not
            // survive next to the restored snapshot.
            for (rule in store.rules.all()) store.rules.delete(rule.id)
            putUiRules(emptyList())
        }
        // upsert puts each snapshot rule back under its original id.
        for (rule in snapshot) store.rules.upsert(rule)
        runCatching { putUiRules(snapshotUi) }
    }

    // ── UI 草稿（ui_rules_v1）──

    /**
     * 读 UI 草稿规则；无法解析的条目跳过。
     */
    internal fun uiRules(): List<AppRule> {
        // A missing key means no drafts, and text that is not a JSON array is also read as no
        // drafts rather than failing.
        val raw = store.settings.get(UI_RULES_KEY) ?: return emptyList()
        // Parsing happens on every call; callers that call uiRules twice, as persistRule does,
        // parse the array twice.
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        // Entries that are not objects, or that RuleDocument cannot decode, are dropped, so one
        // bad entry never hides the rest.
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { runCatching { RuleDocument.decode(it) }.getOrNull() }
        }
    }

    // Replaces the whole draft array; callers build the full new list from uiRules first. It does
    // not bump revision, so callers do that themselves.
    internal fun putUiRules(rules: List<AppRule>) {
        val arr = JSONArray()
        for (r in rules) arr.put(RuleDocument.encode(r))
        store.settings.put(UI_RULES_KEY, arr.toString())
    }

    /** 引擎规则与 UI 草稿合并后排序。 */
    internal fun currentRules(): List<AppRule> {
        // Engine rules are converted to app rules so that both sources share one type and one
        // sort.
        val engineRules = store.rules.all().map(EngineRuleBridge::toAppRule)
        return sortRules(engineRules + uiRules())
    }

    // Highest priority first; ties go to the most recently updated, then the most recently
    // created. E.g. two priority-5 rules updated at 200 and 100 list as 200 then 100.
    private fun sortRules(all: List<AppRule>): List<AppRule> =
        all.sortedWith(
            compareByDescending<AppRule> { it.priority }
                .thenByDescending { it.updatedAtMs }
                .thenByDescending { it.createdAtMs },
        )

    // Takes the digits after the last underscore: "rule_12" gives 12, "12" gives 12, while "abc"
    // or null give null.
    private fun intIdOf(ruleId: String?): Int? =
        ruleId?.trim().orEmpty().substringAfterLast('_').toIntOrNull()

    /** 读引擎中某 id 规则当前的 action。 */
    internal fun ruleActionOf(ruleId: Int): String? =
        store.rules.get(ruleId)?.let { EngineRuleBridge.toAppRule(it).action }

    /** 引擎可表达的规则写入 store.rules，否则存为 UI 草稿；二者只保留其一。 */
    private fun persistRule(rule: AppRule) {
        // A non-null result means the engine can express the rule; the rule then lives only in
        // store.rules and any draft with the same id is removed.
        val engineRule = EngineRuleBridge.toEngineRule(rule)
        if (engineRule != null) {
            store.rules.upsert(engineRule)
            if (uiRules().any { it.id == rule.id }) {
                putUiRules(uiRules().filterNot { it.id == rule.id })
            }
        } else {
            // Otherwise any engine copy under the rule's numeric id is deleted and the draft
            // replaces one with the same id, so a rule is never stored in both places.
            rule.intId?.let { store.rules.delete(it) }
            putUiRules(uiRules().filterNot { it.id == rule.id } + rule)
        }
        // 规则变更后重载引擎。
        ruleEngine.reload()
        // Bumped after reload, so observers re-reading currentRules see the stored state.
        revision.value++
    }

    // A missing key or unparsable text yields an empty list. Missing fields default to empty
    // strings, enabled true and a creation time of 0.
    internal fun readAllowlist(): List<AllowlistEntry> =
        (store.settings.get(ALLOWLIST_KEY)
            ?.let { raw -> runCatching { JSONArray(raw) }.getOrNull() }
            ?: JSONArray()).let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let {
                    AllowlistEntry(
                        id = it.optString("id"),
                        name = it.optString("name"),
                        kind = it.optString("kind"),
                        value = it.optString("value"),
                        enabled = it.optBoolean("enabled", true),
                        createdAtMs = it.optLong("created_at_ms", 0L),
                    )
                }
            }
        }

    // Always writes the full list and bumps revision, which refreshes allowlist observers.
    private fun putAllowlist(entries: List<AllowlistEntry>) {
        val arr = JSONArray()
        entries.forEach { e ->
            val obj = JSONObject()
            obj.put("id", e.id)
            obj.put("name", e.name)
            obj.put("kind", e.kind)
            obj.put("value", e.value)
            obj.put("enabled", e.enabled)
            obj.put("created_at_ms", e.createdAtMs)
            arr.put(obj)
        }
        store.settings.put(ALLOWLIST_KEY, arr.toString())
        revision.value++
    }

    // Copies the timeline filter field by field into the store's history filter.
    internal fun storeFilterOf(filter: TimelineFilter): HistoryFilter =
        HistoryFilter(
            packageName = filter.packageName,
            userId = filter.userId,
            qaDecision = filter.qaDecision,
            ruleId = filter.ruleId,
            restoreState = filter.restoreState,
        )

    private fun actionsOf(actions: GroupActions): TimelineGroupActions =
        TimelineGroupActions(
            actions.block,
            actions.later,
            actions.mute,
            actions.deliver,
        )

    // Builds one timeline row from a record group, using its representative history record for the
    // shown hit. Returns null when that record is no longer in history.
    internal fun groupRowOf(group: RecordGroup): TimelineRow? {
        val repr = store.history.get(group.representativeRecordId) ?: return null
        return TimelineRow.Group(
            TimelineGroup(
                group.groupKey,
                group.appPkg,
                group.appUser,
                group.bucketStart,
                group.count,
                group.firstPostTime,
                group.lastPostTime,
                toHit(repr),
                actionsOf(group.actions),
            ),
        )
    }

    // The lookup lets the mapping resolve a matched numeric rule id to that rule's current action,
    // or null when the rule is gone.
    internal fun toHit(record: NotificationRecord): HitRecord =
        EngineRecordMap.toHit(record) { ruleActionOf(it) }

    // ── RuleStore ──

    private inner class StoreRuleStore : RuleStore {
        /**
         * Reads go through currentRules each time, so engine rules and drafts are always merged
         * and sorted the same way.
         */
        override suspend fun listRules(): List<AppRule> = currentRules()

        /**
         * Re-reads on every revision bump, including allowlist, settings and hit writes, and
         * distinctUntilChanged drops emissions where the merged list is unchanged.
         */
        override fun observeRules(): Flow<List<AppRule>> =
            revision.map { currentRules() }.distinctUntilChanged()

        override suspend fun getRule(id: String): AppRule? = currentRules().find { it.id == id }

        /**
         * Throws ValidationException before anything is written if the rule fails validation or
         * cannot be stored anywhere.
         */
        override suspend fun upsertRule(rule: AppRule): String {
            RuleValidator.validateForSave(rule)?.let { throw ValidationException(it) }
            val previous = currentRules().find { it.id == rule.id }
            // Numeric id comes from the stored rule with the same string id, then from the
            // incoming rule, and only then from store.rules.nextId, so an edit never changes a
            // rule's numeric id.
            val intId = previous?.intId
                ?: rule.intId
                ?: store.rules.nextId()
            // Creation time is kept from the stored rule when one exists; the update time is
            // always set to now.
            val finalized = rule.copy(
                intId = intId,
                createdAtMs = previous?.createdAtMs ?: rule.createdAtMs,
                updatedAtMs = System.currentTimeMillis(),
            )
            // Converted again here only to choose which id to return and to reject actions no
            // store can keep; persistRule makes its own conversion.
            val engineRule = EngineRuleBridge.toEngineRule(finalized)
            if (engineRule == null) {
                // 引擎无法表达时，仅 GROUP/ALLOW 可作为 UI 草稿保存。
                val kind = finalized.action
                if (kind != "GROUP" && kind != "ALLOW") {
                    throw ValidationException("E_ACTION_UNKNOWN")
                }
            }
            // Engine rules come back under the id built from the numeric id, drafts under their
            // own id.
            persistRule(finalized)
            // An engine rule is read back under its numeric id, a UI draft under its own.
            return if (engineRule != null) EngineRuleBridge.ruleIdOfInt(intId) else finalized.id
        }

        /**
         * Unknown ids are ignored. A known rule is removed from both places because its current
         * location is not checked.
         */
        override suspend fun deleteRule(id: String) {
            val rule = currentRules().find { it.id == id } ?: return
            rule.intId?.let { store.rules.delete(it) }
            putUiRules(uiRules().filterNot { it.id == id })
            ruleEngine.reload()
            revision.value++
        }

        /**
         * Goes through persistRule so the engine is reloaded and observers refresh; unknown ids
         * are ignored.
         */
        override suspend fun setEnabled(id: String, enabled: Boolean) {
            val rule = currentRules().find { it.id == id } ?: return
            persistRule(rule.copy(enabled = enabled, updatedAtMs = System.currentTimeMillis()))
        }

        /**
         * Emits rules, allowlist and selected settings as indented JSON with schema_version 1, the
         * version importAppDocument requires. The includeText flag is only written into the
         * document.
         */
        override suspend fun exportJson(includeText: Boolean): String {
            val root = JSONObject()
            root.put("schema_version", 1)
            root.put("exported_at_ms", System.currentTimeMillis())
            root.put("app_id", "com.allelor")
            root.put("engine_version", "1.0.0")
            root.put("include_text", includeText)
            val rulesArr = JSONArray()
            currentRules().forEach { rulesArr.put(RuleDocument.encode(it)) }
            root.put("rules", rulesArr)
            val allowlistArr = JSONArray()
            readAllowlist().forEach { e ->
                val obj = JSONObject()
                obj.put("id", e.id)
                obj.put("name", e.name)
                obj.put("kind", e.kind)
                obj.put("value", e.value)
                obj.put("enabled", e.enabled)
                obj.put("created_at_ms", e.createdAtMs)
                allowlistArr.put(obj)
            }
            root.put("dnd_allowlist", allowlistArr)
            val settingsMap = JSONObject()
            // Only settings actually stored are exported; UI defaults for missing keys are not
            // written.
            listOf(
                "quiet_hours",
                "important_sources",
                "safety_optout",
                "defer_max_minutes",
                "hit_record_mode",
            ).forEach { key ->
                store.settings.get(key)?.let { settingsMap.put(key, it) }
            }
            root.put("settings", settingsMap)
            return root.toString(2)
        }

        /**
         * Both branches return counts of added, skipped and overwritten items. Any failure is
         * thrown as ValidationException with an error code.
         */
        override suspend fun importJson(json: String, onConflict: ConflictPolicy): ImportResult {
            // 引擎导出格式走 RuleImport，其余按应用导出格式解析。
            return if (RuleDocument.isEngineDocument(json)) {
                importEngineDocument(json, onConflict)
            } else {
                importAppDocument(json, onConflict)
            }.let { result ->
                // 枚举值被规范化时附带警告。
                val warnings = RuleDocument.enumWarnings(json)
                // Normalization warnings replace the result's warning list, which both branches
                // return empty.
                if (warnings.isNotEmpty()) result.copy(warnings = warnings) else result
            }
        }

        /** 引擎导出 → 解析并逐条校验 → 与 currentRules 合并 → 逐条 persistRule。 */
        private fun importEngineDocument(json: String, onConflict: ConflictPolicy): ImportResult {
            // Engine validation errors keep their own error code; any other parse failure becomes
            // E_IMPORT_JSON.
            val parsed = try {
                RuleImport.parse(json)
            } catch (e: com.allelor.engine.ValidationException) {
                // 沿用引擎错误码。
                throw ValidationException(e.errorCode)
            } catch (e: Exception) {
                throw ValidationException("E_IMPORT_JSON")
            }
            // Every rule is validated before any write, so one invalid rule aborts the import with
            // nothing stored.
            val imported = EngineRuleBridge.toAppRules(parsed.rules)
            imported.forEach { rule ->
                RuleValidator.validate(rule)?.let { throw ValidationException(it) }
            }
            val current = currentRules().toMutableList()
            var importedCount = 0
            var skipped = 0
            var overwritten = 0
            for (rule in imported) {
                // Engine documents are matched to existing rules by numeric id, not string id.
                val idx = current.indexOfFirst { it.intId == rule.intId }
                when {
                    idx >= 0 -> when {
                        // An exact copy counts as skipped under every policy, including OVERWRITE.
                        current[idx] == rule -> skipped++
                        onConflict == ConflictPolicy.OVERWRITE -> {
                            // Overwriting keeps the existing rule's creation time.
                            current[idx] = rule.copy(createdAtMs = current[idx].createdAtMs)
                            overwritten++
                        }
                        onConflict == ConflictPolicy.SKIP -> skipped++
                        // 其余策略：以新 id 另存，名称加 _2
                        else -> {
                            // Any policy other than OVERWRITE and SKIP keeps both: the copy gets a
                            // fresh numeric id, a matching string id and "_2" appended to its
                            // name.
                            val intId = store.rules.nextId()
                            current.add(rule.copy(id = EngineRuleBridge.ruleIdOfInt(intId), intId = intId, name = "${rule.name}_2"))
                            importedCount++
                        }
                    }
                    else -> {
                        current.add(rule)
                        importedCount++
                    }
                }
            }
            // The whole merged list is persisted, unchanged rules included; each persistRule call
            // reloads the engine and bumps revision.
            current.forEach(::persistRule)
            return ImportResult(importedCount, skipped, overwritten, emptyList())
        }

        private fun importAppDocument(json: String, onConflict: ConflictPolicy): ImportResult {
            val root = try {
                JSONObject(json)
            } catch (_: Exception) {
                throw ValidationException("E_IMPORT_JSON")
            }
            // A missing or different schema_version is rejected; exportJson writes 1.
            if (root.optInt("schema_version", -1) != 1) {
                throw ValidationException("E_SCHEMA_VERSION")
            }
            // The rules array is required, and every element must be an object; each is decoded
            // and validated before any write.
            val rulesArr = root.optJSONArray("rules") ?: throw ValidationException("E_IMPORT_JSON")
            val imported = ArrayList<AppRule>(rulesArr.length())
            for (i in 0 until rulesArr.length()) {
                val o = rulesArr.optJSONObject(i) ?: throw ValidationException("E_IMPORT_JSON")
                val rule = RuleDocument.decode(o)
                RuleValidator.validate(rule)?.let { throw ValidationException(it) }
                imported.add(rule)
            }
            val current = currentRules().toMutableList()
            var importedCount = 0
            var skipped = 0
            var overwritten = 0
            for (incoming in imported) {
                // 数字 id 已被其他规则占用时丢弃。
                val rule = incoming.copy(
                    intId = incoming.intId?.takeIf { candidate -> current.none { it.id != incoming.id && it.intId == candidate } }
                )
                // App documents are matched by string id.
                val idx = current.indexOfFirst { it.id == rule.id }
                when {
                    idx >= 0 -> {
                        if (current[idx] == rule) {
                            skipped++
                        } else when (onConflict) {
                            ConflictPolicy.OVERWRITE -> {
                                // Overwrite keeps the existing numeric id when the incoming one
                                // was cleared, and always keeps the existing creation time.
                                current[idx] = rule.copy(intId = rule.intId ?: current[idx].intId, createdAtMs = current[idx].createdAtMs)
                                overwritten++
                            }
                            ConflictPolicy.SKIP -> skipped++
                            else -> {
                                // Picks the first free suffix starting at _2: if "r" and "r_2"
                                // exist, the copy becomes "r_3".
                                var newId = "${rule.id}_2"
                                var n = 2
                                while (current.any { it.id == newId }) newId = "${rule.id}_${++n}"
                                current.add(rule.copy(id = newId, intId = store.rules.nextId()))
                                importedCount++
                            }
                        }
                    }
                    else -> {
                        current.add(rule)
                        importedCount++
                    }
                }
            }
            // As for engine documents, every rule in the merged list is written back through
            // persistRule.
            current.forEach(::persistRule)
            val importedAllowlist = ArrayList<AllowlistEntry>()
            root.optJSONArray("dnd_allowlist")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Allowlist entries are optional, but a non-object element aborts with
                    // E_IMPORT_JSON.
                    val o = arr.optJSONObject(i) ?: throw ValidationException("E_IMPORT_JSON")
                    // A blank id is replaced with one built from System.nanoTime; missing name,
                    // kind, enabled and creation time get fixed defaults.
                    importedAllowlist.add(
                        AllowlistEntry(
                            id = o.optString("id").ifBlank { "a_${System.nanoTime()}" },
                            name = o.optString("name", "导入名单"),
                            kind = o.optString("kind", "keyword"),
                            value = o.optString("value"),
                            enabled = o.optBoolean("enabled", true),
                            createdAtMs = o.optLong("created_at_ms", System.currentTimeMillis()),
                        ),
                    )
                }
            }
            // DND 名单按 id 合并：已存在的条目跳过。
            val mergedAllowlist = readAllowlist().toMutableList()
            // Allowlist additions and skips are added to the same counters as rules.
            importedAllowlist.forEach { entry ->
                if (mergedAllowlist.none { it.id == entry.id }) {
                    mergedAllowlist.add(entry)
                    importedCount++
                } else skipped++
            }
            // Written even when nothing was imported, which still bumps revision.
            putAllowlist(mergedAllowlist)
            return ImportResult(importedCount, skipped, overwritten, emptyList())
        }
    }

    // ── AllowlistStore（设置键 dnd_allowlist）──

    private inner class StoreAllowlistStore : AllowlistStore {
        /**
         * Every call reads and parses the JSON array from settings again.
         */
        override suspend fun list(): List<AllowlistEntry> = readAllowlist()

        /**
         * Refreshes on every revision bump and emits only when the parsed list changes.
         */
        override fun observe(): Flow<List<AllowlistEntry>> =
            revision.map { readAllowlist() }.distinctUntilChanged()

        /**
         * Replacing by id moves an updated entry to the end of the list.
         */
        override suspend fun upsert(entry: AllowlistEntry) {
            // The whole list is rewritten, which also bumps revision through putAllowlist.
            putAllowlist(readAllowlist().filterNot { it.id == entry.id } + entry)
        }

        /**
         * Deleting an id that does not exist still rewrites the list and bumps revision.
         */
        override suspend fun delete(id: String) {
            putAllowlist(readAllowlist().filterNot { it.id == id })
        }
    }

    // ── SettingsStore（store.settings；put 后 revision 自增）──

    internal inner class StoreSettingsStore : SettingsStore {
        /**
         * Falls back to the UI default for known keys; other missing keys return null.
         */
        override suspend fun get(key: String): String? = store.settings.get(key) ?: UI_SETTING_DEFAULTS[key]

        /**
         * Polls the store rather than following revision, so writes made directly to
         * store.settings are also seen, up to 1.5 s late.
         */
        override fun observe(key: String): Flow<String> =
            flow {
                var last: String? = null
                while (true) {
                    // With neither a stored value nor a default, the flow emits an empty string
                    // instead of null.
                    val current = store.settings.get(key) ?: UI_SETTING_DEFAULTS[key] ?: ""
                    if (current != last) {
                        last = current
                        emit(current)
                    }
                    // Runs until the collector cancels; flowOn moves the polling reads to the IO
                    // dispatcher.
                    kotlinx.coroutines.delay(POLL_INTERVAL_MS)
                }
            }.flowOn(Dispatchers.IO).distinctUntilChanged()

        /**
         * Stores the value as given with no check that it is valid JSON.
         */
        override suspend fun put(key: String, valueJson: String) {
            store.settings.put(key, valueJson)
            revision.value++
        }
    }

    // ── HitStore（HitRecord ↔ NotificationRecord）──

    private fun recordOf(hit: HitRecord): NotificationRecord {
        // The package name is turned into the store's app unit and stored as appUID.
        val appUnit = EngineRecordMap.appUnitOf(hit.packageName)
        // 无 sbnKey 时以 eventId 作键。
        val key = hit.sbnKey ?: hit.eventId
        return NotificationRecord(
            appUID = appUnit,
            key = key,
            title = hit.title,
            text = hit.text,
            textTruncated = hit.textTruncated,
            postTime = hit.postTimeMs,
            updateTimestamp = hit.evalMs,
            dismissReason = when (hit.decision) {
                // Only BLOCK and DEFER hits record a rule dismissal reason; every other decision
                // stores NONE.
                Decision.BLOCK -> DismissReasons.RULE_DISMISS
                Decision.DEFER -> DismissReasons.RULE_LATER
                else -> DismissReasons.NONE
            },
            filterRuleIds = intIdOf(hit.matchedRuleId)?.let(::listOf) ?: emptyList(),
            extra = buildMap {
                hit.appLabel?.let { put("app_label", it) }
                hit.category?.let { put("category", it) }
                put("reason", EngineRecordMap.reasonWireOf(hit.reason))
            },
            restoreState = when (hit.restoreState) {
                RestoreState.SNOOZED -> com.allelor.engine.record.RestoreState.SNOOZED
                RestoreState.RESTORED -> com.allelor.engine.record.RestoreState.RESTORED
                RestoreState.RESTORED_COPY -> com.allelor.engine.record.RestoreState.RESTORED_COPY
                RestoreState.UNAVAILABLE -> com.allelor.engine.record.RestoreState.UNAVAILABLE
                RestoreState.NONE -> com.allelor.engine.record.RestoreState.NONE
            },
            evalMs = hit.evalMs,
            evalLatencyUs = hit.evalLatencyUs,
            engineVersion = if (hit.engineVersion.isNotBlank()) hit.engineVersion else "1.0.0",
            qaDecision = when (hit.decision) {
                // MUTE is stored as SILENT, and every decision other than BLOCK and MUTE, DEFER
                // included, is stored as DELIVER.
                Decision.BLOCK -> QaDecision.BLOCK
                Decision.MUTE -> QaDecision.SILENT
                else -> QaDecision.DELIVER
            },
        )
    }

    private inner class StoreHitStore : HitStore {
        /**
         * Each insert converts the hit with recordOf and bumps revision.
         */
        override suspend fun insert(hit: HitRecord) {
            store.history.insert(recordOf(hit))
            revision.value++
        }

        override suspend fun list(filter: HitFilter, limit: Int, offset: Int): List<HitRecord> =
            query(filter, limit, offset)

        /**
         * Polls the first 500 matching hits and emits only when that list changes.
         */
        override fun observe(filter: HitFilter): Flow<List<HitRecord>> =
            flow {
                var last: List<HitRecord> = emptyList()
                while (true) {
                    val current = query(filter, OBSERVE_LIMIT, 0)
                    if (current != last) {
                        last = current
                        emit(current)
                    }
                    kotlinx.coroutines.delay(POLL_INTERVAL_MS)
                }
            }.flowOn(Dispatchers.IO).distinctUntilChanged()

        /**
         * Maps the store's wire keys to decisions; a key missing from the store result is missing
         * from the map, not zero.
         */
        override suspend fun count24h(): Map<Decision, Int> {
            val raw = store.history.count24h()
            return buildMap {
                raw["block"]?.let { this[Decision.BLOCK] = it }
                raw["silent"]?.let { this[Decision.MUTE] = it }
                raw["deliver"]?.let { this[Decision.PASS] = it }
            }
        }

        /**
         * Returns the number of records removed, and bumps revision even when that number is zero.
         */
        override suspend fun clearBefore(evalMs: Long): Int =
            store.history.clearBefore(evalMs).also { revision.value++ }

        override suspend fun listSnoozed(): List<HitRecord> =
            store.snoozed(limit = OBSERVE_LIMIT).map { EngineRecordMap.toHit(it) }

        /**
         * Only SNOOZED records among the first 500 snoozed are searched, matched by record key.
         */
        override suspend fun markRestored(eventId: String, state: RestoreState): Boolean {
            // 找不到 SNOOZED 记录或恢复失败时返回 false。
            val snoozed = store.snoozed(limit = OBSERVE_LIMIT)
                .firstOrNull { it.key == eventId && it.restoreState == com.allelor.engine.record.RestoreState.SNOOZED.name }
                ?: return false
            // A copy restore needs the port passed to the constructor and fails without one; every
            // other state marks the record restored and succeeds only if a row changed.
            val ok = when (state) {
                RestoreState.RESTORED_COPY -> {
                    val port = restorePort
                    if (port != null) store.restoreCopy(snoozed.recordId, port).ok else false
                }
                else -> store.markRestored(eventId) > 0
            }
            if (ok) revision.value++
            return ok
        }

        /**
         * Looks the record up by key with the latest history entry, and reposts a copy through the
         * given port or the constructor's port.
         */
        override suspend fun restoreCopy(eventId: String, port: CopyPort?): RestoreOutcome {
            if (eventId.isBlank()) return RestoreOutcome.NOT_FOUND
            val record = runCatching { store.history.latest(eventId) }.getOrNull()
                ?: return RestoreOutcome.NOT_FOUND
            // A caller's CopyPort is wrapped as a RestorePort that posts the record's key, id,
            // title and text. Without either port the result is REPOST_FAILED.
            val copyPort = port?.let { p -> object : RestorePort { override fun repostCopy(record: NotificationRecord) = p.post(record.key, record.id, record.title, record.text) } }
                ?: restorePort
                ?: return RestoreOutcome.REPOST_FAILED
            // Exceptions from the store become REPOST_FAILED; revision is bumped only on success.
            val res = runCatching { store.restoreCopy(record.id, copyPort) }
                .getOrElse { return RestoreOutcome.REPOST_FAILED }
            if (res.ok) revision.value++
            return when (res.code) {
                "OK" -> RestoreOutcome.RESTORED_COPY
                "ALREADY_RESTORED" -> RestoreOutcome.ALREADY_RESTORED
                "NOT_FOUND" -> RestoreOutcome.NOT_FOUND
                "EXPIRED" -> RestoreOutcome.EXPIRED
                else -> RestoreOutcome.REPOST_FAILED
            }
        }
    }

    // Reads history one page at a time until limit hits are collected or no page remains. Some
    // filtering happens only in memory, so offset counts matching hits, not raw records.
    internal fun query(filter: HitFilter, limit: Int, offset: Int): List<HitRecord> {
        val wantDecisions = filter.decisions
        val storeFilter = EngineRecordMap.toStoreFilter(filter)
        val out = ArrayList<HitRecord>(minOf(limit, 128))
        var cur: HistoryCursor? = null
        var skipped = 0
        while (out.size < limit) {
            val page = store.history.page(storeFilter, PAGE_SIZE, cur)
            for (r in page.items) {
                val h = toHit(r)
                // 多选决策与原因在内存中过滤。
                if (wantDecisions != null && wantDecisions.size > 1 && h.decision !in wantDecisions) continue
                if (filter.reason != null && h.reason != filter.reason) continue
                // E.g. offset 5 and limit 10 drop the first five hits that pass the filters and
                // return the next ten.
                if (skipped < offset) { skipped++; continue }
                out.add(h)
                if (out.size == limit) break
            }
            // A page without more results, or without a next cursor, ends the scan even if fewer
            // than limit hits were found.
            if (!page.hasMore) break
            cur = page.next ?: break
        }
        return out
    }

    // ── ExcludedAppStore（store.excludedApps）──

    internal inner class StoreExcludedAppStore : ExcludedAppStore {
        /**
         * Returns package names only; user or profile data in the stored entries is dropped.
         */
        override suspend fun list(): List<String> =
            store.excludedApps.all().map { it.packageName }

        /**
         * Polls the list every 1.5 s and emits when it changes, starting with the first read.
         */
        override fun observe(): Flow<List<String>> =
            flow {
                var last: List<String>? = null
                while (true) {
                    val current = list()
                    if (current != last) {
                        last = current
                        emit(current)
                    }
                    kotlinx.coroutines.delay(POLL_INTERVAL_MS)
                }
            }.flowOn(Dispatchers.IO).distinctUntilChanged()

        /**
         * Add and remove convert the package name to the same app unit used for history records,
         * and bump revision.
         */
        override suspend fun add(packageName: String) {
            store.excludedApps.add(EngineRecordMap.appUnitOf(packageName))
            revision.value++
        }

        override suspend fun remove(packageName: String) {
            store.excludedApps.remove(EngineRecordMap.appUnitOf(packageName))
            revision.value++
        }
    }

    // ── FilterEngine（规则引擎）──

    private inner class StoreEngineApi : FilterEngine {
        /**
         * Evaluates against rules loaded by the last reload and does not write history; simulate
         * is the variant that records a result.
         */
        override fun evaluate(event: NotificationEvent): FilterDecision =
            EngineRecordMap.toDecision(ruleEngine.evaluate(EngineRecordMap.toEngineEvent(event)), event)

        /**
         * A rule the engine cannot express yields no decisions. Samples are numbered from 1, and
         * each engine decision is paired back with the sample at the same index.
         */
        override suspend fun preview(rule: AppRule, samples: List<NotificationEvent>): List<FilterDecision> {
            val draft = EngineRuleBridge.toPreviewEngineRule(rule) ?: return emptyList()
            val engineSamples = samples.mapIndexed { i, event -> EngineRecordMap.toEngineEvent(event, i + 1L) }
            val engineDecisions = ruleEngine.preview(draft, engineSamples)
            return engineDecisions.mapIndexed { i, d -> EngineRecordMap.toDecision(d, samples[i]) }
        }

        /**
         * Returns null when no record with this key is found within the scanned pages; without a
         * stored trace the plain record is returned.
         */
        override suspend fun explain(eventId: String): HitRecord? {
            val rec = findRecordByKey(eventId) ?: return null
            val trace = store.history.explain(rec.id)
            return if (trace == null) toHit(rec) else EngineRecordMap.toHit(trace) { ruleActionOf(it) }
        }

        override suspend fun reload() {
            ruleEngine.reload()
        }

        /** 按 key 扫描历史分页（最多 MAX_EXPLAIN_PAGES 页）查找记录。 */
        private fun findRecordByKey(eventId: String): NotificationRecord? {
            var cur: HistoryCursor? = null
            repeat(MAX_EXPLAIN_PAGES) {
                val page = store.history.page(HistoryFilter(), PAGE_SIZE, cur)
                page.items.find { it.key == eventId }?.let { return it }
                cur = page.next ?: return null
            }
            return null
        }
    }

    // ── TimelineGroupStore（分组时间线 + 组内展开）──

    private inner class StoreTimelineGroupStore : TimelineGroupStore {
        /**
         * Both calls run on the IO dispatcher because they read history synchronously.
         */
        override suspend fun rows(
            dayStart: Long,
            dayEnd: Long,
            filter: TimelineFilter,
            limit: Int,
            offset: Int,
        ): List<TimelineRow> = withContext(Dispatchers.IO) {
            timelineRows(filter, dayStart, dayEnd, limit, offset)
        }

        override suspend fun children(group: TimelineGroup, filter: TimelineFilter): List<HitRecord> =
            withContext(Dispatchers.IO) {
                groupChildren(group, filter)
            }
    }

    // Returns the fixed sample events from Samples.
    override fun sampleEvents(): List<NotificationEvent> = Samples.all()

    // Evaluates an event and also writes the result to history, unlike evaluate.
    override suspend fun simulate(event: NotificationEvent): FilterDecision {
        val engineEvent = EngineRecordMap.toEngineEvent(event)
        val decision = ruleEngine.evaluate(engineEvent)
        val record = RecordFactory.fromDecision(engineEvent, decision)
        // 存在 type == -1 的已执行动作时记为 SNOOZED。
        val snoozed = decision.executed.any { it.type == ActionCodes.LATER }
        val toInsert = if (snoozed) {
            record.copy(restoreState = com.allelor.engine.record.RestoreState.SNOOZED)
        } else {
            record
        }
        // The insert bumps revision, so rule and allowlist observers re-read; hit observers pick
        // it up on their next poll.
        store.history.insert(toInsert)
        revision.value++
        return EngineRecordMap.toDecision(decision, event)
    }

    // Closes the underlying store; the observers and stores above keep using it, so nothing should
    // be called after this.
    fun close() = store.close()
}
