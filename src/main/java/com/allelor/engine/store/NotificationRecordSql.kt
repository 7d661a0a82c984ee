/*
 * Maps NotificationRecord objects to rows of the notification_records table and back. On write,
 * INSERT binds args(record) by position, so args must list its values in exactly the COLUMNS
 * order. Nested parts (ranking, ML info, executed and suppressed actions, rule ids, extras) become
 * JSON text through the *Json helpers, and booleans become 1 or 0. On read, fromColumns takes a
 * lookup from column name to raw value and coerces each value with stringOf, longOf and intOf. It
 * re-parses the JSON columns leniently, putting defaults in place of missing or malformed data.
 */
package com.allelor.engine.store

import com.allelor.engine.ActionOutcome
import com.allelor.engine.ExecutedAction
import com.allelor.engine.QaDecision
import com.allelor.engine.SuppressedAction
import com.allelor.engine.TimeBase
import com.allelor.engine.model.AppUnit
import com.allelor.engine.record.MachineLearningInfo
import com.allelor.engine.record.NotificationRecord
import com.allelor.engine.record.RankingInfo
import com.allelor.engine.record.RecordJson
import com.allelor.engine.record.RestoreState
import org.json.JSONArray
import org.json.JSONObject

/** Row mapping for the 32-column `notification_records` table. */
internal object NotificationRecordSql {
    /**
     * Column order matters. INSERT names these columns in this order, and args supplies values by
     * position. Adding, removing or reordering a name means changing args in the same way.
     */
    val COLUMNS = listOf(
        "app_pkg", "app_user", "original_pkg", "original_user", "key", "channel",
        "title", "text", "sub_text", "big_text", "short_style", "text_truncated",
        "post_time", "update_timestamp", "dismiss_time", "type", "dismiss_reason",
        "update_times", "filter_rule_ids", "is_ongoing", "extra_json", "ranking_json",
        "ml_json", "executed_json", "suppressed_json", "throttled_json", "restore_state",
        "qa_decision", "eval_ms", "eval_latency_us", "engine_version", "schema_version",
    )
    /**
     * Builds one "?" placeholder per column, so the statement always has as many parameters as
     * COLUMNS has names.
     */
    val INSERT =
        "INSERT INTO notification_records(${COLUMNS.joinToString(", ")}) VALUES(${COLUMNS.joinToString(", ") { "?" }})"

    /**
     * Produces exactly 32 values lined up with COLUMNS. Booleans are written as 1/0 integers, and
     * fromColumns reads them back as true only when the stored value equals 1. Null fields such as
     * originalAppUID stay null.
     */
    fun args(record: NotificationRecord): List<Any?> = listOf(
        record.appUID.packageName, record.appUID.userId,
        record.originalAppUID?.packageName, record.originalAppUID?.userId,
        record.key, record.channel, record.title, record.text, record.subText,
        record.bigText, record.shortStyle, if (record.textTruncated) 1 else 0,
        record.postTime, record.updateTimestamp, record.dismissTime, record.type,
        // Store the merged effective reason.
        record.effectiveDismissReason, record.updateTimes,
        filterRuleIdsJson(record), if (record.isOnGoing) 1 else 0,
        extraJson(record), rankingJson(record), mlJson(record),
        executedJson(record), suppressedJson(record), throttledJson(record),
        restoreState(record), record.qaDecision.wire, record.evalMs, record.evalLatencyUs,
        record.engineVersion, record.schemaVersion,
    )

    /**
     * The value function returns the raw column value, or null for an absent column. An "id" is
     * read here even though INSERT never writes one; if it is absent, id becomes 0.
     */
    fun fromColumns(value: (String) -> Any?): NotificationRecord {
        // The extras object is flattened to string values with optString, so a non-string value
        // that was written comes back as its string form.
        val extra = parseObject(value("extra_json"))?.let { obj ->
            obj.keys().asSequence().associateWith { obj.optString(it) }
        } ?: emptyMap()
        val ranking = parseObject(value("ranking_json"))
        val ml = parseObject(value("ml_json"))
        // Non-integer array elements are dropped. For example, stored text [1,"x",3] becomes
        // ["1","x","3"] and then [1, 3].
        val filterRuleIds = parseJsonArray(value("filter_rule_ids")).mapNotNull { it.toIntOrNull() }
        // Each element is re-parsed as a JSON object and decoded. Any element that fails to parse
        // or decode is skipped, so one bad entry does not lose the rest.
        val executed = parseJsonArray(value("executed_json")).mapNotNull { runCatching { RecordJson.decodeExecuted(JSONObject(it)) }.getOrNull() }
        val suppressed = parseJsonArray(value("suppressed_json")).mapNotNull { runCatching { RecordJson.decodeSuppressed(JSONObject(it)) }.getOrNull() }
        val throttled = parseJsonArray(value("throttled_json"))
        val postTime = longOf(value("post_time")) ?: 0L
        val evalMs = longOf(value("eval_ms")) ?: 0L
        // A post time of zero or less counts as missing, and the record is then judged by receipt
        // time. For example, post_time 0 and eval_ms 500 give judgmentMs 500 with
        // TimeBase.RECEIPT, while post_time 900 gives judgmentMs 900 with POST_TIME.
        val receipt = postTime <= 0L
        val restoreStateValue = stringOf(value("restore_state")) ?: RestoreState.NONE.name
        // Missing scalars fall back to 0, "", or null. An unknown restore_state name maps to NONE,
        // and an unknown or missing qa_decision maps to DELIVER. A missing ML object yields score
        // -1 and reason "ml_disabled". Ranking fields are null unless present and non-null in the
        // JSON.
        return NotificationRecord(
            id = longOf(value("id")) ?: 0L,
            appUID = AppUnit(stringOf(value("app_pkg")) ?: "", intOf(value("app_user")) ?: 0),
            originalAppUID = stringOf(value("original_pkg"))?.let { AppUnit(it, intOf(value("original_user")) ?: 0) },
            key = stringOf(value("key")) ?: "",
            channel = stringOf(value("channel")),
            title = stringOf(value("title")),
            text = stringOf(value("text")),
            subText = stringOf(value("sub_text")),
            bigText = stringOf(value("big_text")),
            shortStyle = stringOf(value("short_style")),
            textTruncated = intOf(value("text_truncated")) == 1,
            postTime = postTime,
            updateTimestamp = longOf(value("update_timestamp")) ?: 0L,
            dismissTime = longOf(value("dismiss_time")),
            type = intOf(value("type")) ?: 0,
            dismissReason = intOf(value("dismiss_reason")) ?: 0,
            updateTimes = intOf(value("update_times")) ?: 0,
            filterRuleIds = filterRuleIds,
            isOnGoing = intOf(value("is_ongoing")) == 1,
            extra = extra,
            ranking = RankingInfo(
                rank = ranking?.intOrNull("rank"),
                importance = ranking?.intOrNull("importance"),
                importanceExplanation = ranking?.stringOrNull("importanceExplanation"),
                lastAudiblyAlertedMillis = ranking?.longOrNull("lastAudiblyAlertedMillis"),
                userSentiment = ranking?.intOrNull("userSentiment"),
            ),
            machineLearning = MachineLearningInfo(
                score = ml?.optDouble("score", -1.0)?.toFloat() ?: -1f,
                filtered = ml?.optBoolean("filtered", false) ?: false,
                modelVersion = ml?.optLong("modelVersion", 0L) ?: 0L,
                reason = ml?.optString("reason", "ml_disabled") ?: "ml_disabled",
            ),
            restoreState = RestoreState.values().firstOrNull { it.name == restoreStateValue } ?: RestoreState.NONE,
            executed = executed,
            suppressed = suppressed,
            throttled = throttled,
            evalMs = evalMs,
            evalLatencyUs = longOf(value("eval_latency_us")),
            judgmentMs = if (receipt) evalMs else postTime,
            timeBase = if (receipt) TimeBase.RECEIPT else TimeBase.POST_TIME,
            engineVersion = stringOf(value("engine_version")) ?: "1.0.0",
            schemaVersion = intOf(value("schema_version")) ?: 1,
            qaDecision = QaDecision.values().firstOrNull { it.wire == stringOf(value("qa_decision")) } ?: QaDecision.DELIVER,
        )
    }

    fun executedJson(record: NotificationRecord): String = JSONArray().apply {
        record.executed.forEach { put(encodeExecuted(it)) }
    }.toString()

    fun suppressedJson(record: NotificationRecord): String = JSONArray().apply {
        record.suppressed.forEach { put(encodeSuppressed(it)) }
    }.toString()

    fun filterRuleIdsJson(record: NotificationRecord): String = JSONArray(record.filterRuleIds).toString()

    fun throttledJson(record: NotificationRecord): String = JSONArray(record.throttled).toString()

    fun restoreState(record: NotificationRecord): String = record.restoreState.name.ifEmpty { RestoreState.NONE.name }

    /**
     * Each extras entry becomes a JSON property, so keys are unique by construction.
     */
    fun extraJson(record: NotificationRecord): String = JSONObject().apply {
        record.extra.forEach { (k, v) -> put(k, v) }
    }.toString()

    /**
     * Null ranking fields are written as JSON null rather than left out, so every key is present.
     * The reader treats null and absent the same way.
     */
    fun rankingJson(record: NotificationRecord): String = JSONObject().apply {
        put("rank", record.ranking.rank ?: JSONObject.NULL)
        put("importance", record.ranking.importance ?: JSONObject.NULL)
        put("importanceExplanation", record.ranking.importanceExplanation ?: JSONObject.NULL)
        put("lastAudiblyAlertedMillis", record.ranking.lastAudiblyAlertedMillis ?: JSONObject.NULL)
        put("userSentiment", record.ranking.userSentiment ?: JSONObject.NULL)
    }.toString()

    fun mlJson(record: NotificationRecord): String = JSONObject().apply {
        put("score", record.machineLearning.score)
        put("filtered", record.machineLearning.filtered)
        put("modelVersion", record.machineLearning.modelVersion)
        put("reason", record.machineLearning.reason)
    }.toString()

    /**
     * The outcome is stored by enum name and read back by matching that name. Null optional fields
     * are written as explicit JSON null, which decodeExecuted checks with isNull.
     */
    fun encodeExecuted(action: ExecutedAction): JSONObject = JSONObject().apply {
        put("type", action.type)
        put("domain", action.domain)
        put("rule_id", action.ruleId)
        put("execute_at_ms", action.executeAtMs)
        put("appended", action.appended)
        put("source", action.source)
        put("outcome", action.outcome?.name ?: JSONObject.NULL)
        put("degrade_reason", action.degradeReason ?: JSONObject.NULL)
        put("applied_at_ms", action.appliedAtMs ?: JSONObject.NULL)
    }

    fun encodeSuppressed(action: SuppressedAction): JSONObject = JSONObject().apply {
        put("type", action.type)
        put("rule_id", action.ruleId)
        put("eliminated_by", action.eliminatedBy)
    }

    /**
     * An outcome string that matches no ActionOutcome name decodes to null. A missing source
     * defaults to "rule", and missing numbers default to 0 through optInt and optLong.
     */
    fun decodeExecuted(obj: JSONObject): ExecutedAction = ExecutedAction(
        type = obj.optInt("type"),
        domain = obj.optString("domain"),
        ruleId = obj.optInt("rule_id"),
        executeAtMs = obj.optLong("execute_at_ms"),
        outcome = obj.optString("outcome").let { n -> ActionOutcome.values().firstOrNull { it.name == n } },
        degradeReason = if (obj.isNull("degrade_reason")) null else obj.optString("degrade_reason"),
        appliedAtMs = if (obj.isNull("applied_at_ms")) null else obj.optLong("applied_at_ms"),
        source = obj.optString("source", "rule"),
    )

    fun decodeSuppressed(obj: JSONObject): SuppressedAction = SuppressedAction(
        type = obj.optInt("type"),
        ruleId = obj.optInt("rule_id"),
        eliminatedBy = obj.optString("eliminated_by"),
    )

    /**
     * Returns null for a null, blank, or literal "null" value, or for text that is not a valid
     * JSON object. Callers then use their defaults.
     */
    private fun parseObject(value: Any?): JSONObject? = stringOf(value)?.let { if (it.isBlank() || it == "null") null else runCatching { JSONObject(it) }.getOrNull() }

    /**
     * Returns each array element as a string: nested objects as their JSON text and numbers as
     * their decimal text. A null, blank, "null", or unparseable value gives an empty list.
     */
    private fun parseJsonArray(value: Any?): List<String> = stringOf(value)?.let { raw ->
        if (raw.isBlank() || raw == "null") {
            null
        } else {
            runCatching { JSONArray(raw) }.getOrNull()?.let { array ->
                buildList { for (i in 0 until array.length()) add(array.get(i).toString()) }
            }
        }
    } ?: emptyList()

    /**
     * Values that are not strings, such as numbers read from an integer column, are turned into
     * text with toString.
     */
    fun stringOf(value: Any?): String? = when (value) {
        null -> null
        is String -> value
        else -> value.toString()
    }

    /**
     * Numbers are truncated toward zero, so a value of 3.9 gives 3. Strings must be whole
     * integers, so "3.5" gives null. Booleans map to 1/0, and any other type gives null.
     */
    fun longOf(value: Any?): Long? = when (value) {
        null -> null
        is Number -> value.toLong()
        is String -> value.toLongOrNull()
        is Boolean -> if (value) 1L else 0L
        else -> null
    }

    /**
     * Long.toInt keeps only the low 32 bits, so stored values outside the Int range wrap around.
     */
    fun intOf(value: Any?): Int? = longOf(value)?.toInt()

    /**
     * Each helper returns null when the key is absent or explicitly JSON null. These cases match
     * what rankingJson writes for null fields.
     */
    private fun JSONObject.intOrNull(key: String): Int? = if (has(key) && !isNull(key)) getInt(key) else null
    private fun JSONObject.longOrNull(key: String): Long? = if (has(key) && !isNull(key)) getLong(key) else null
    private fun JSONObject.stringOrNull(key: String): String? = if (has(key) && !isNull(key)) getString(key) else null
}
