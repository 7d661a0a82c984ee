/*
 * Runs named maintenance and notification commands against injected ports, a lazily fetched
 * EngineStore and an optional RestorePort, and turns each outcome into a typed result. Every
 * public command goes through invoke, which times the body, turns any thrown exception into an
 * INTERNAL failure result and appends one JSON line to logFile. dispatch is the string entry
 * point: it parses the raw argument map into typed parameters and wraps the result in a
 * CommandReply. The recent-list, counts and excluded-app caches and the shown counter live in this
 * object and are only touched inside synchronized(lock). Commands that change notification state
 * clear the caches, so the next getRecentNotifications reads the store again.
 */
package com.allelor.capture.command

import com.allelor.capture.store.EngineStore
import com.allelor.capture.store.HistoryFilter
import com.allelor.capture.store.RestorePort
import com.allelor.engine.model.AppUnit
import java.io.File
import org.json.JSONObject

/**
 * 内部命令入口。每次调用都同步写一行命令日志（JSONL）。
 *
 * 读写能力通过 [CommandPorts] / [RestorePort] 注入，调用方负责把底层 service / store 适配进来。
 *
 * 支持的命令：
 *   ClearRuleCache / ClearHistoryCache / ClearExcludedCache /
 *   SnoozeNotification / UnsnoozeNotification /
 *   GetSnoozed / GetRecentNotifications /
 *   DismissNotification / RestoreCopy / RefreshNotifications /
 *   ReportShown / Status
 */
class CommandBus(
    private val store: () -> EngineStore?,
    private val ports: CommandPorts,
    private val restorePort: () -> RestorePort?,
    private val logFile: File,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** 缓存：最近通知列表。`clearHistoryCache` / 任何写入路径会把它置空。 */
    private var recentCache: RecentList? = null

    /** [recentCache] 对应的 limit。 */
    private var recentCacheLimit: Int = 0

    /** `ReportShown` 累计上报的 key 数。 */
    private var shownTotal: Long = 0

    /** 缓存：统计计数；写入路径会把它置空。 */
    private var countsCache: Map<String, Int>? = null

    /** 缓存：排除应用列表；`clearExcludedCache` 会把它置空。 */
    private var excludedCache: List<AppUnit>? = null

    /**
     * Guards the cache fields, recentCacheLimit and shownTotal. Port and store calls run outside
     * it, so a slow port never blocks cache access.
     */
    private val lock = Any()

    /* ---------- 核心命令 ---------- */

    fun clearRuleCache(): CacheAck = invoke("ClearRuleCache", "", onError = { code, msg -> CacheAck(false, 0, "$code:$msg") }) {
        // If the port reports failure without an error text, the ack falls back to NOT_CONNECTED.
        // On failure the rule count is ignored and reported as 0.
        val r = ports.reloadRules()
        // clearRuleCache == 通知规则引擎重新读取规则集；ok=true 时返回规则数。
        if (!r.ok) CacheAck(false, 0, r.error ?: "NOT_CONNECTED")
        else CacheAck(true, r.ruleCount)
    }

    fun clearHistoryCache(): CacheAck = invoke("ClearHistoryCache", "", onError = { code, msg -> CacheAck(false, 0, "$code:$msg") }) {
        val cleared = synchronized(lock) {
            // Counts how many of the two history caches were filled, from 0 to 2. For example, a
            // cached recent list with no counts gives 1. The excluded-app cache is not touched
            // here.
            val n = (if (recentCache != null) 1 else 0) + (if (countsCache != null) 1 else 0)
            recentCache = null
            countsCache = null
            n
        }
        CacheAck(true, cleared)
    }

    fun clearExcludedCache(): CacheAck = invoke("ClearExcludedCache", "", onError = { code, msg -> CacheAck(false, 0, "$code:$msg") }) {
        // The port refresh runs before the cache is dropped. If it throws, invoke returns the
        // error ack and excludedCache keeps its old value.
        val refreshed = ports.refreshExcludedApps()
        synchronized(lock) { excludedCache = null }
        CacheAck(true, refreshed)
    }

    fun snoozeNotification(key: String, minutes: Int = DEFAULT_SNOOZE_MINUTES): SnoozeAck {
        val args = "key=${summary(key)} minutes=$minutes"
        return invoke("SnoozeNotification", args, onError = { code, msg -> SnoozeAck(false, key, 0, "$code:$msg") }) {
            // Returning early from the invoke lambda still goes through record, so rejected
            // arguments are logged too.
            if (key.isBlank() || minutes <= 0) return@invoke SnoozeAck(false, key, 0, "INVALID_ARGUMENT")
            val ok = ports.snooze(key, minutes)
            // The caches are dropped as soon as the port accepts the snooze, even if the store
            // later finds no history row.
            if (ok) invalidateCaches()
            if (!ok) SnoozeAck(false, key, 0, "NOT_CONNECTED")
            else {
                val now = clock()
                // The multiplication is done in Long, so large minute counts cannot overflow Int.
                // For example, now=1_000_000 and minutes=10 give 1_600_000. The store receives
                // now, not the expiry.
                val expires = now + minutes * 60_000L
                // Mark the history row as snoozed.
                val rowsUpdated = runCatching { store()?.markSnoozed(key, now) ?: 0 }.getOrDefault(0)
                if (rowsUpdated <= 0) SnoozeAck(false, key, expires, "NOT_FOUND")
                else SnoozeAck(true, key, expires)
            }
        }
    }

    fun unsnoozeNotification(key: String): UnsnoozeAck {
        val args = "key=${summary(key)}"
        return invoke("UnsnoozeNotification", args, onError = { code, msg -> UnsnoozeAck(false, key, "", 0, "$code:$msg") }) {
            if (key.isBlank()) return@invoke UnsnoozeAck(false, key, "", 0, "INVALID_ARGUMENT")
            val ok = ports.unsnooze(key)
            if (ok) invalidateCaches()
            if (!ok) UnsnoozeAck(false, key, "", 0, "NOT_CONNECTED")
            else {
                val now = clock()
                val store = store()
                // Restore the originally silenced notification:
                // 1. Look up the recorded original notification.
                // 2. Call RestorePort.repostCopy() when available.
                // 3. markRestored() in store regardless.
                val histRow = store?.let { runCatching { it.history.latest(key) }.getOrNull() }
                // A repost is only tried when the latest history row for the key could be read. A
                // missing port or any failure counts as false.
                val repostOk = if (histRow != null) {
                    runCatching { restorePort()?.repostCopy(histRow) ?: false }.getOrDefault(false)
                } else {
                    false
                }
                // Mark the notification as restored in the history store.
                val rowsUpdated = runCatching { store?.markRestored(key, now) ?: 0 }.getOrDefault(0)
                // Success depends only on markRestored, never on repostOk. A successful repost
                // with zero updated rows still returns ok=false with NOT_FOUND and repostOk=true.
                if (rowsUpdated <= 0) {
                    UnsnoozeAck(false, key, "", 0, "NOT_FOUND", repostOk)
                } else {
                    UnsnoozeAck(true, key, "RESTORED", rowsUpdated, null, repostOk)
                }
            }
        }
    }

    fun getSnoozed(limit: Int = DEFAULT_LIMIT): SnoozedList {
        val args = "limit=$limit"
        return invoke("GetSnoozed", args, onError = { code, msg -> SnoozedList(false, clock(), emptyList(), "$code:$msg") }) {
            // Limits outside 1..MAX_LIMIT are rejected, so 0 and 501 both fail. Unlike the recent
            // list, snoozed results are never cached.
            if (limit !in 1..MAX_LIMIT) SnoozedList(false, clock(), emptyList(), "INVALID_ARGUMENT")
            else {
                val store = store() ?: return@invoke SnoozedList(false, clock(), emptyList(), "STORE_UNAVAILABLE")
                val now = clock()
                SnoozedList(true, now, store.snoozed(now, limit))
            }
        }
    }

    /* ---------- 扩展命令 ---------- */

    fun dismissNotification(key: String): DismissAck {
        val args = "key=${summary(key)}"
        return invoke("DismissNotification", args, onError = { code, msg -> DismissAck(false, key, "$code:$msg") }) {
            if (key.isBlank()) return@invoke DismissAck(false, key, "INVALID_ARGUMENT")
            val ok = ports.dismiss(key)
            if (ok) invalidateCaches()
            if (!ok) DismissAck(false, key, "NOT_CONNECTED") else DismissAck(true, key)
        }
    }

    /**
     * Confirm-restore: asks the store to restore a copy of the record with
     * [recordId] through the injected [RestorePort].
     */
    fun restoreCopy(recordId: Long): RestoreCopyAck {
        val args = "recordId=$recordId"
        return invoke("RestoreCopy", args, onError = { code, msg -> RestoreCopyAck(false, recordId, "", code, null, "$code:$msg") }) {
            // Store and port are checked before recordId, so an id of 0 with no store reports
            // STORE_UNAVAILABLE rather than INVALID_ARGUMENT.
            val store = store() ?: return@invoke RestoreCopyAck(false, recordId, "", "STORE_UNAVAILABLE", null, "STORE_UNAVAILABLE")
            val port = restorePort() ?: return@invoke RestoreCopyAck(false, recordId, "", "STORE_UNAVAILABLE", null, "STORE_UNAVAILABLE")
            if (recordId <= 0) {
                return@invoke RestoreCopyAck(false, recordId, "", "INVALID_ARGUMENT", null, "INVALID_ARGUMENT")
            }
            // The caches are cleared whatever the store's outcome. On failure the ack's error
            // repeats result.code.
            val result = store.restoreCopy(recordId, port, clock())
            // Drop the caches so the next read returns a fresh snapshot.
            invalidateCaches()
            RestoreCopyAck(
                ok = result.ok,
                recordId = recordId,
                state = result.state,
                code = result.code,
                message = result.message,
                error = if (result.ok) null else result.code,
            )
        }
    }

    fun getRecentNotifications(limit: Int = DEFAULT_LIMIT): RecentList {
        val args = "limit=$limit"
        return invoke("GetRecentNotifications", args, onError = { code, msg -> RecentList(false, emptyList(), "$code:$msg") }) {
            if (limit !in 1..MAX_LIMIT) return@invoke RecentList(false, emptyList(), "INVALID_ARGUMENT")
            // 有同一 limit 的缓存时直接返回缓存；否则读 store 并写入缓存。
            val cached = synchronized(lock) { recentCache?.takeIf { recentCacheLimit == limit } }
            if (cached != null) return@invoke cached
            val store = store() ?: return@invoke RecentList(false, emptyList(), "STORE_UNAVAILABLE")
            // Only the items of a single page with a default filter are used, capped by limit. A
            // record with no "reason" extra maps to an empty string.
            val rows = store.history.page(HistoryFilter(), limit, null).items
                .map { rec ->
                    RecentNotification(
                        recordId = rec.id,
                        key = rec.key,
                        packageName = rec.appUID.packageName,
                        userId = rec.appUID.userId,
                        title = rec.title,
                        text = rec.text,
                        postTimeMs = rec.postTime,
                        evalMs = rec.evalMs,
                        qaDecision = rec.qaDecision.wire,
                        reason = rec.extra["reason"].orEmpty(),
                        restoreState = rec.restoreState.name,
                    )
                }
            val data = RecentList(true, rows)
            synchronized(lock) {
                recentCache = data
                recentCacheLimit = limit
            }
            data
        }
    }

    fun refreshNotifications(): RefreshAck {
        val args = ""
        return invoke("RefreshNotifications", args, onError = { code, msg -> RefreshAck(false, 0, 0, 0, 0, "$code:$msg") }) {
            // Both port calls run before the caches are cleared. A throw from either skips the
            // clearing, because invoke takes over.
            val reload = ports.reloadRules()
            val expired = ports.expireOverdueQueue()
            synchronized(lock) {
                recentCache = null
                countsCache = null
            }
            // When the store is missing, the ack still carries the rule count and expired count
            // the ports returned.
            val store = store() ?: return@invoke RefreshAck(false, reload.ruleCount, expired, 0, 0, "STORE_UNAVAILABLE")
            // ok reflects only the rule reload. The snoozed and record counts fall back to 0 on
            // their own errors. The snoozed count can never exceed EngineStore.MAX_LIMIT, because
            // the list is fetched with that limit.
            RefreshAck(
                ok = reload.ok,
                ruleCount = reload.ruleCount,
                expiredQueue = expired,
                snoozed = runCatching { store.snoozed(clock(), limit = EngineStore.MAX_LIMIT).size }.getOrDefault(0),
                records = runCatching {
                    store.history.count(HistoryFilter())
                }.getOrDefault(0),
                error = if (reload.ok) null else reload.error ?: "NOT_CONNECTED",
            )
        }
    }

    /**
     * `ReportShown(keys)` 不修改 store——只在内存中累加调用侧报告"已被 UI 渲染"的 key 数量。
     *
     * 命令日志只写 key 数与首个 key 的摘要（截断至 64 字符）；空 keys 会被拒绝。
     */
    fun reportShown(keys: List<String>): ShownAck {
        val n = keys.size
        val sample = keys.firstOrNull().orEmpty()
        // Only the key count and a summary of the first key reach the log, never the full list.
        val args = "keys=$n first=${summary(sample)}"
        return invoke("ReportShown", args, onError = { code, msg -> ShownAck(false, 0, shownTotal, "$code:$msg") }) {
            if (keys.isEmpty()) return@invoke ShownAck(false, 0, shownTotal, "INVALID_ARGUMENT")
            // Adds and reads the counter under one lock, so the returned total includes this call.
            // For example, a prior total of 5 plus 3 keys returns 8.
            val total = synchronized(lock) {
                shownTotal += keys.size.toLong()
                shownTotal
            }
            ShownAck(true, keys.size, total)
        }
    }

    fun status(): StatusReport {
        val args = ""
        return invoke("Status", args, onError = { code, msg -> StatusReport(false, false, false, 0, 0, 0, null, null, 0, 0, 0, "", "", "$code:$msg") }) {
            // The capture snapshot is taken before the store check, so a missing store still
            // reports the capture fields, with ok=false.
            val cap = ports.captureSnapshot()
            val store = store() ?: return@invoke StatusReport(
                ok = false,
                accessGranted = cap.accessGranted,
                serviceConnected = cap.serviceConnected,
                buffered = cap.buffered,
                dropped = cap.dropped,
                suppressed = cap.suppressed,
                lastConnectedMs = cap.lastConnectedMs,
                lastDisconnectedMs = cap.lastDisconnectedMs,
                error = "STORE_UNAVAILABLE",
            )
            // If the version lookup fails, the map is empty and both version fields become empty
            // strings. Each count below falls back to 0 on its own.
            val meta = runCatching { store.schemaVersions() }.getOrElse { emptyMap() }
            StatusReport(
                ok = true,
                accessGranted = cap.accessGranted,
                serviceConnected = cap.serviceConnected,
                buffered = cap.buffered,
                dropped = cap.dropped,
                suppressed = cap.suppressed,
                lastConnectedMs = cap.lastConnectedMs,
                lastDisconnectedMs = cap.lastDisconnectedMs,
                records = runCatching { store.history.count(HistoryFilter()) }.getOrDefault(0),
                snoozed = runCatching { store.snoozed(clock(), limit = EngineStore.MAX_LIMIT).size }.getOrDefault(0),
                rules = runCatching { store.rules.count() }.getOrDefault(0),
                schemaVersion = meta["schema_version"].orEmpty(),
                engineVersion = meta["engine_version"].orEmpty(),
            )
        }
    }

    /* ---------- 命令分发 ---------- */

    /**
     * 内部命令分发表。无效命令写日志后返回 ok=false 的结构。
     */
    fun dispatch(cmd: String, args: Map<String, String>): CommandReply {
        // A CacheAck stands in as the result type for unknown commands. The toJson output of each
        // result becomes the reply payload.
        val result: CommandResult = when (cmd) {
            "ClearRuleCache" -> clearRuleCache()
            "ClearHistoryCache" -> clearHistoryCache()
            "ClearExcludedCache" -> clearExcludedCache()
            "SnoozeNotification" -> {
                val key = args["key"].orEmpty()
                // A missing or non-numeric minutes value becomes the default of 10. Zero or
                // negative values are passed through and then rejected by snoozeNotification.
                val minutes = args["minutes"]?.toIntOrNull() ?: DEFAULT_SNOOZE_MINUTES
                snoozeNotification(key, minutes)
            }
            "UnsnoozeNotification" -> unsnoozeNotification(args["key"].orEmpty())
            "GetSnoozed" -> {
                val raw = args["limit"]
                val limit = parseLimit(raw)
                // An unparseable limit is logged here and never reaches getSnoozed. A parsed but
                // out-of-range limit is rejected inside getSnoozed instead.
                if (limit == null) invalidLimit("GetSnoozed", raw) { SnoozedList(false, clock(), emptyList(), "INVALID_ARGUMENT") }
                else getSnoozed(limit)
            }
            "GetRecentNotifications" -> {
                val raw = args["limit"]
                val limit = parseLimit(raw)
                if (limit == null) invalidLimit("GetRecentNotifications", raw) { RecentList(false, emptyList(), "INVALID_ARGUMENT") }
                else getRecentNotifications(limit)
            }

            "DismissNotification" -> dismissNotification(args["key"].orEmpty())
            "RestoreCopy" -> restoreCopy(recordId = args["recordId"]?.toLongOrNull() ?: 0L)
            "RefreshNotifications" -> refreshNotifications()
            "ReportShown" -> {
                // Uses "keys" and falls back to "key". The value is split on commas, trimmed, and
                // blank entries are dropped, so "a, ,b" gives [a, b] and an empty result is
                // rejected by reportShown.
                val keys = (args["keys"] ?: args["key"]).orEmpty()
                    .split(',').map { it.trim() }.filter { it.isNotEmpty() }
                reportShown(keys)
            }
            "Status" -> status()

            else -> {
                // Unknown commands bypass invoke and are logged with the summarized argument map.
                // Elapsed time is about zero because started is read just before the record.
                record(cmd, summary(args.toString()), ok = false, error = "INVALID_ARGUMENT", started = clock())
                CacheAck(false, 0, "INVALID_ARGUMENT")
            }
        }
        return CommandReply(cmd, result.ok, result.error, result.toJson())
    }

    /* ---------- 内部 ---------- */

    /** 仅 GetRecentNotifications / GetSnoozed 共用。缺省为 [DEFAULT_LIMIT]；无法解析时返回 null。 */
    private fun parseLimit(raw: String?): Int? {
        // A missing value becomes DEFAULT_LIMIT (50) and "abc" gives null. A parseable but
        // out-of-range value such as "0" is returned as is, and the command checks the range.
        if (raw == null) return DEFAULT_LIMIT
        return raw.trim().toIntOrNull()
    }

    private fun invalidateCaches() {
        synchronized(lock) {
            recentCache = null
            countsCache = null
        }
    }

    /** 记录一次 limit 无法解析的调用，并返回 [reply] 给出的结果。 */
    private fun <T : CommandResult> invalidLimit(cmd: String, raw: String?, reply: () -> T): T {
        val out = reply()
        record(cmd, "limit=${summary(raw.orEmpty())}", out.ok, out.error, clock())
        return out
    }

    /**
     * Wraps one command so that it always returns a T and always logs exactly one line, even when
     * the body throws.
     */
    private fun <T : CommandResult> invoke(
        cmd: String,
        args: String,
        onError: (code: String, message: String) -> T,
        body: () -> T,
    ): T {
        val started = clock()
        val out = try {
            body()
        } catch (e: Throwable) {
            // Catches Throwable, including Errors. Only the exception's simple class name reaches
            // the result and the log, not its message.
            onError("INTERNAL", "${e::class.java.simpleName}")
        }
        record(cmd, args, out.ok, out.error, started)
        return out
    }

    private fun record(cmd: String, args: String, ok: Boolean, error: String?, started: Long) {
        // A null error is written as JSON null. The elapsed time is clamped at 0 in case the clock
        // moves backwards, and at_ms comes from a second clock read.
        val rec = JSONObject()
            .put("cmd", cmd)
            .put("args", args)
            .put("ok", ok)
            .put("error", error ?: JSONObject.NULL)
            .put("elapsed_ms", (clock() - started).coerceAtLeast(0))
            .put("at_ms", clock())
            .toString()
        // Failures to create the directory or write the file are swallowed, so logging can never
        // change a command's result.
        runCatching {
            logFile.parentFile?.mkdirs()
            logFile.appendText(rec + "\n")
        }
    }

    private fun summary(raw: String): String {
        // Line breaks become spaces, so each record stays on one JSONL line. A 70-character input
        // is cut to its first 64 characters plus an ellipsis.
        val stripped = raw.replace('\n', ' ').replace('\r', ' ').trim()
        return if (stripped.length <= MAX_ARG_CHARS) stripped
        else stripped.take(MAX_ARG_CHARS) + "…"
    }

    companion object {
        const val DEFAULT_SNOOZE_MINUTES = 10
        const val DEFAULT_LIMIT = 50
        /**
         * Upper bound on limits for the recent and snoozed lists. The counts in
         * refreshNotifications and status use EngineStore.MAX_LIMIT instead.
         */
        const val MAX_LIMIT = 500
        const val MAX_ARG_CHARS = 64
        const val LOG_FILE_NAME = "command_calls.jsonl"

        const val OK = "OK"
    }
}
