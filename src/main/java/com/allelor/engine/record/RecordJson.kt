/*
 * Converts NotificationRecord values to and from org.json objects, including nested app identity,
 * ranking, machine-learning data and lists of executed and suppressed actions. encode writes every
 * field and turns Kotlin nulls into JSON null, so keys are present even when empty. decode reads
 * the same keys back, mostly with fallbacks, so partial payloads still decode. The per-action
 * helpers are public and are also applied to each list entry by encode and decode. Missing appUID,
 * key, an app object's packageName or an action's type makes decoding throw JSONException.
 */
package com.allelor.engine.record

import com.allelor.engine.ActionCodes
import com.allelor.engine.ActionOutcome
import com.allelor.engine.ExecutedAction
import com.allelor.engine.QaDecision
import com.allelor.engine.SuppressedAction
import com.allelor.engine.TimeBase
import com.allelor.engine.json.intOrNull
import com.allelor.engine.json.stringOrNull
import com.allelor.engine.model.AppUnit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * JSON encoding and decoding for [NotificationRecord].
 *
 * Reads use optX accessors with defaults, so payloads that lack a key decode with
 * that field's fallback value.
 */
object RecordJson {

    // ── Full records ─────────────────────────────────────────────────────────────

    @Throws(JSONException::class)
    fun encode(record: NotificationRecord): JSONObject = JSONObject().apply {
        put("id", record.id)
        put("appUID", encodeApp(record.appUID))
        // A null originalAppUID is written as JSON null; decode's optJSONObject yields null for
        // it, so the null survives a round trip.
        put("originalAppUID", record.originalAppUID?.let { encodeApp(it) } ?: JSONObject.NULL)
        put("key", record.key)
        put("channel", record.channel ?: JSONObject.NULL)
        put("title", record.title ?: JSONObject.NULL)
        put("text", record.text ?: JSONObject.NULL)
        put("subText", record.subText ?: JSONObject.NULL)
        put("bigText", record.bigText ?: JSONObject.NULL)
        put("shortStyle", record.shortStyle ?: JSONObject.NULL)
        put("textTruncated", record.textTruncated)
        put("postTime", record.postTime)
        put("updateTimestamp", record.updateTimestamp)
        put("dismissTime", record.dismissTime ?: JSONObject.NULL)
        put("type", record.type)
        // The effective dismiss reason is what gets stored, and decode reads it into
        // dismissReason, so a decoded record carries the effective value as its raw one.
        put("dismissReason", record.effectiveDismissReason)
        put("updateTimes", record.updateTimes)
        put("filterRuleIds", JSONArray(record.filterRuleIds))
        put("isOnGoing", record.isOnGoing)
        // Values are put as they are, but decode reads each with optString, so any non-string
        // value comes back as its string form.
        put("extra", JSONObject().apply { record.extra.forEach { (k, v) -> put(k, v) } })
        put("ranking", JSONObject().apply {
            put("rank", record.ranking.rank ?: JSONObject.NULL)
            put("importance", record.ranking.importance ?: JSONObject.NULL)
            put("importanceExplanation", record.ranking.importanceExplanation ?: JSONObject.NULL)
            put("lastAudiblyAlertedMillis", record.ranking.lastAudiblyAlertedMillis ?: JSONObject.NULL)
            put("userSentiment", record.ranking.userSentiment ?: JSONObject.NULL)
        })
        put("machineLearning", JSONObject().apply {
            // The Float score is widened to Double for JSONObject and narrowed back with toFloat
            // on decode; for example, 0.5f is written as 0.5 and read as 0.5f.
            put("score", record.machineLearning.score.toDouble())
            put("filtered", record.machineLearning.filtered)
            put("modelVersion", record.machineLearning.modelVersion)
            put("reason", record.machineLearning.reason)
        })
        // Each action is encoded with the same helpers that decode applies to each array entry, so
        // both directions share one key layout.
        put("executed", JSONArray().apply { record.executed.forEach { put(encodeExecuted(it)) } })
        put("suppressed", JSONArray().apply { record.suppressed.forEach { put(encodeSuppressed(it)) } })
        put("throttled", JSONArray(record.throttled))
        // restoreState is stored by enum name, while timeBase and qaDecision use their wire
        // strings; decode matches each the same way.
        put("restoreState", record.restoreState.name)
        put("evalMs", record.evalMs)
        put("evalLatencyUs", record.evalLatencyUs ?: JSONObject.NULL)
        put("judgmentMs", record.judgmentMs)
        put("timeBase", record.timeBase.wire)
        put("engineVersion", record.engineVersion)
        put("schemaVersion", record.schemaVersion)
        put("qaDecision", record.qaDecision.wire)
    }

    /**
     * Nullable longs such as dismissTime, evalLatencyUs and lastAudiblyAlertedMillis are checked
     * with has and isNull first, so a missing key or JSON null gives null rather than optLong's 0.
     * Unrecognised enum strings fall back to NONE, RECEIPT or DELIVER. A missing ranking object
     * yields all-null ranking fields, and a missing machineLearning object yields score -1,
     * filtered false, modelVersion 0 and reason ml_disabled.
     */
    @Throws(JSONException::class)
    fun decode(obj: JSONObject): NotificationRecord {
        // Example: a payload with evalMs 12 and no judgmentMs decodes with judgmentMs 12, and
        // restoreState "X" becomes NONE. Entries of filterRuleIds that are not numbers become 0
        // through optInt.
        return NotificationRecord(
            id = obj.optLong("id", 0),
            appUID = obj.getJSONObject("appUID").let {
                AppUnit(it.getString("packageName"), it.optInt("userId", 0))
            },
            originalAppUID = obj.optJSONObject("originalAppUID")?.let {
                AppUnit(it.getString("packageName"), it.optInt("userId", 0))
            },
            key = obj.getString("key"),
            channel = obj.stringOrNull("channel"),
            title = obj.stringOrNull("title"),
            text = obj.stringOrNull("text"),
            subText = obj.stringOrNull("subText"),
            bigText = obj.stringOrNull("bigText"),
            shortStyle = obj.stringOrNull("shortStyle"),
            textTruncated = obj.optBoolean("textTruncated", false),
            postTime = obj.optLong("postTime", 0),
            updateTimestamp = obj.optLong("updateTimestamp", 0),
            dismissTime = if (obj.has("dismissTime") && !obj.isNull("dismissTime")) obj.optLong("dismissTime") else null,
            type = obj.optInt("type", 0),
            dismissReason = obj.optInt("dismissReason", 0),
            updateTimes = obj.optInt("updateTimes", 0),
            filterRuleIds = obj.optJSONArray("filterRuleIds")?.let { a ->
                (0 until a.length()).map { a.optInt(it) }
            } ?: emptyList(),
            isOnGoing = obj.optBoolean("isOnGoing", false),
            extra = obj.optJSONObject("extra")?.let { e ->
                buildMap { e.keys().forEach { k -> put(k, e.optString(k)) } }
            } ?: emptyMap(),
            ranking = obj.optJSONObject("ranking").let { r ->
                RankingInfo(
                    rank = r?.intOrNull("rank"),
                    importance = r?.intOrNull("importance"),
                    importanceExplanation = r?.stringOrNull("importanceExplanation"),
                    lastAudiblyAlertedMillis = if (r != null && r.has("lastAudiblyAlertedMillis") &&
                        !r.isNull("lastAudiblyAlertedMillis")) r.optLong("lastAudiblyAlertedMillis") else null,
                    userSentiment = r?.intOrNull("userSentiment")
                )
            },
            machineLearning = obj.optJSONObject("machineLearning").let { m ->
                MachineLearningInfo(
                    score = m?.optDouble("score", -1.0)?.toFloat() ?: -1f,
                    filtered = m?.optBoolean("filtered", false) ?: false,
                    modelVersion = m?.optLong("modelVersion", 0) ?: 0,
                    reason = m?.optString("reason", "ml_disabled") ?: "ml_disabled"
                )
            },
            // A missing "executed" array decodes as an empty list; non-object entries are skipped.
            executed = obj.optJSONArray("executed")?.let { a ->
                (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(::decodeExecuted) }
            } ?: emptyList(),
            suppressed = obj.optJSONArray("suppressed")?.let { a ->
                (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(::decodeSuppressed) }
            } ?: emptyList(),
            throttled = obj.optJSONArray("throttled")?.let { a ->
                (0 until a.length()).map { a.optString(it) }
            } ?: emptyList(),
            restoreState = obj.optString("restoreState", RestoreState.NONE.name).let { v ->
                RestoreState.values().firstOrNull { it.name == v } ?: RestoreState.NONE
            },
            evalMs = obj.optLong("evalMs", 0),
            evalLatencyUs = if (obj.has("evalLatencyUs") && !obj.isNull("evalLatencyUs")) obj.optLong("evalLatencyUs") else null,
            // Missing fields fall back to defaults: judgmentMs to evalMs, timeBase to RECEIPT.
            judgmentMs = obj.optLong("judgmentMs", obj.optLong("evalMs", 0)),
            timeBase = obj.optString("timeBase", TimeBase.RECEIPT.wire).let { v ->
                TimeBase.values().firstOrNull { it.wire == v } ?: TimeBase.RECEIPT
            },
            engineVersion = obj.optString("engineVersion", "1.0.0"),
            schemaVersion = obj.optInt("schemaVersion", 1),
            qaDecision = obj.optString("qaDecision", QaDecision.DELIVER.wire).let { v ->
                QaDecision.values().firstOrNull { it.wire == v } ?: QaDecision.DELIVER
            }
        )
    }

    /**
     * Produces the packageName and userId pair that decode expects for both appUID and
     * originalAppUID.
     */
    @Throws(JSONException::class)
    private fun encodeApp(app: AppUnit): JSONObject =
        JSONObject().put("packageName", app.packageName).put("userId", app.userId)

    // ── ExecutedAction / SuppressedAction inline ─────────────────────────────────

    /**
     * Absent `outcome`, `degrade_reason` and `applied_at_ms` values are written as JSON null.
     */
    @Throws(JSONException::class)
    fun encodeExecuted(e: ExecutedAction): JSONObject = JSONObject().apply {
        // decodeExecuted reads type with getInt, so a missing type throws. It also calls
        // ActionCodes.domainOf for the default domain on every decode, because the argument is
        // evaluated even when domain is present.
        put("type", e.type)
        put("domain", e.domain)
        // Action entries use snake_case keys, unlike the camelCase keys of the record itself; both
        // sides must keep the same spelling.
        put("rule_id", e.ruleId)
        put("execute_at_ms", e.executeAtMs)
        put("appended", e.appended)
        // The outcome is stored by enum name; on decode, a name that matches no ActionOutcome
        // constant becomes null rather than failing.
        put("outcome", e.outcome?.name ?: JSONObject.NULL)
        put("degrade_reason", e.degradeReason ?: JSONObject.NULL)
        // decodeExecuted turns a missing or JSON-null applied_at_ms back into null instead of 0.
        put("applied_at_ms", e.appliedAtMs ?: JSONObject.NULL)
        // When source is absent, decodeExecuted uses "rule"; rule_id, execute_at_ms and appended
        // default to 0, 0 and false.
        put("source", e.source)
    }

    /**
     * A missing `domain` is derived from the action type via ActionCodes.domainOf.
     */
    @Throws(JSONException::class)
    fun decodeExecuted(o: JSONObject): ExecutedAction = ExecutedAction(
        type = o.getInt("type"),
        domain = o.optString("domain", ActionCodes.domainOf(o.getInt("type"))),
        ruleId = o.optInt("rule_id", 0),
        executeAtMs = o.optLong("execute_at_ms", 0),
        appended = o.optBoolean("appended", false),
        outcome = o.stringOrNull("outcome")?.let { name -> ActionOutcome.values().firstOrNull { it.name == name } },
        degradeReason = o.stringOrNull("degrade_reason"),
        appliedAtMs = if (o.has("applied_at_ms") && !o.isNull("applied_at_ms")) o.optLong("applied_at_ms") else null,
        source = o.optString("source", "rule"),
    )

    /**
     * Writes only the three suppression fields, matching what decodeSuppressed reads.
     */
    @Throws(JSONException::class)
    fun encodeSuppressed(s: SuppressedAction): JSONObject = JSONObject().apply {
        put("type", s.type)
        put("rule_id", s.ruleId)
        put("eliminated_by", s.eliminatedBy)
    }

    /**
     * type is required and getInt throws JSONException when it is missing or not numeric. rule_id
     * defaults to 0 and eliminated_by to K1_priority. The record decoder skips only non-object
     * array entries, so a malformed object entry still throws through here.
     */
    @Throws(JSONException::class)
    fun decodeSuppressed(o: JSONObject): SuppressedAction = SuppressedAction(
        type = o.getInt("type"),
        ruleId = o.optInt("rule_id", 0),
        eliminatedBy = o.optString("eliminated_by", "K1_priority")
    )
}
