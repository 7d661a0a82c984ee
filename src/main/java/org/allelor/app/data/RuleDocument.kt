/*
 * Converts rules between the Rule model and JSON objects, and inspects raw JSON text before
 * import. encode and decode are inverses in layout: the screen and charge conditions sit at the
 * top level, outside "match", and decode reads them from there first. Absent values are written as
 * JSON null, and decode maps null or missing keys back to null or to defaults. isEngineDocument
 * and enumWarnings work on raw text. They let a caller tell the engine export format apart and
 * list charge and screen values that decode would treat as unrestricted.
 */
package org.allelor.app.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import org.allelor.app.contract.AdvancedTextNode
import org.allelor.app.contract.ChargeMasks
import org.allelor.app.contract.ChargeStates
import org.allelor.app.contract.MatchRule
import org.allelor.app.contract.Rule
import org.allelor.app.contract.RuleParams
import org.allelor.app.contract.ScreenStates
import org.allelor.app.contract.TextModes
import org.allelor.app.contract.TimeWindow
import org.allelor.app.contract.ValidationException

/**
 * Rule 与 JSON 对象的互转。
 */
object RuleDocument {
    /**
     * Each nullable field is written as JSONObject.NULL rather than omitted, so the key is always
     * present. decode checks isNull on it to restore null.
     */
    fun encode(rule: Rule): JSONObject = JSONObject().apply {
        put("id", rule.id)
        put("int_id", rule.intId ?: JSONObject.NULL)
        put("name", rule.name)
        put("enabled", rule.enabled)
        put("action", rule.action)
        // lockedActionsJson 原样作为 JSON 数组写出；没有时写 null。
        put(
            "locked_actions",
            rule.lockedActionsJson?.let { JSONArray(it) } ?: JSONObject.NULL,
        )
        put("priority", rule.priority)
        put("match", JSONObject().apply {
            put("packages", JSONArray(rule.match.packages))
            put("app_exclude", rule.match.appExclude)
            put("keywords", JSONArray(rule.match.keywords))
            put("keyword_fields", JSONArray(rule.match.keywordFields))
            put("text_type", rule.match.textType)
            put("not_keywords", JSONArray(rule.match.notKeywords))
            put("text_regex", rule.match.textRegex ?: JSONObject.NULL)
            put("text_ignore_case", rule.match.textIgnoreCase)
            put("advanced_match_type", rule.match.advancedMatchType)
            put("advanced_nodes", JSONArray().apply {
                rule.match.advancedNodes.forEach {
                    // JSONObject.put returns the same object, so one node's field and regex are
                    // chained into a single element.
                    put(JSONObject().put("field", it.field).put("regex", it.regex))
                }
            })
            put(
                "time_window",
                rule.match.timeWindow?.let { w ->
                    JSONObject().apply {
                        put("days", JSONArray(w.days))
                        put("start", w.start)
                        put("end", w.end)
                        put("tz", w.tz)
                    }
                } ?: JSONObject.NULL,
            )
        })
        put("params", JSONObject().apply {
            put("group_window_sec", rule.params.groupWindowSec ?: JSONObject.NULL)
            put("defer_minutes", rule.params.deferMinutes ?: JSONObject.NULL)
            put("defer_until_end", rule.params.deferUntilEnd)
            put("mute_summary", rule.params.muteSummary)
        })
        // The screen state and the charge type and mask come from match but are written under
        // top-level keys. These are the keys screenStateOf, chargeStateOf and chargeMaskOf read
        // back.
        put("screenCondition", JSONObject().put("state", rule.match.screenState))
        put("chargeCondition", JSONObject().put("type", rule.match.chargeType).put("typeMask", rule.match.chargeMask))
        put("note", rule.note)
        put("created_at_ms", rule.createdAtMs)
        put("updated_at_ms", rule.updatedAtMs)
    }

    @Throws(JSONException::class, ValidationException::class)
    fun decode(o: JSONObject): Rule {
        // Only id, name and action are required. Every other field falls back to a default further
        // down.
        if (!o.has("id") || !o.has("name") || !o.has("action")) {
            throw ValidationException("E_IMPORT_JSON")
        }
        // A missing match or params object becomes an empty object, so each field read from it
        // takes its default instead of failing.
        val match = o.optJSONObject("match") ?: JSONObject()
        val twObj = match.optJSONObject("time_window")
        val params = o.optJSONObject("params") ?: JSONObject()
        // 屏幕/充电条件：规则顶层的 screenCondition/chargeCondition 优先，没有时回落 match 里的同名字段。
        val screenCond = o.opt("screenCondition") ?: match.opt("screenCondition")
        val chargeCond = o.opt("chargeCondition") ?: match.opt("chargeCondition")
        // Read once, so a rule with neither timestamp gets equal created and updated times.
        val now = System.currentTimeMillis()
        return Rule(
            id = o.getString("id"),
            intId = if (o.has("int_id") && !o.isNull("int_id")) o.optInt("int_id") else null,
            name = o.optString("name"),
            enabled = o.optBoolean("enabled", true),
            action = o.getString("action"),
            lockedActionsJson = if (o.has("locked_actions") && !o.isNull("locked_actions")) {
                // Keeps the raw JSON text, the form encode turns back into an array.
                o.opt("locked_actions")?.toString()
            } else {
                null
            },
            priority = o.optInt("priority", 500),
            match = MatchRule(
                packages = stringList(match.optJSONArray("packages")),
                appExclude = match.optBoolean("app_exclude", false),
                keywords = stringList(match.optJSONArray("keywords")),
                keywordFields = match.optJSONArray("keyword_fields")
                    ?.let { stringList(it) } ?: listOf("title", "text", "big_text"),
                timeWindow = twObj?.let {
                    // a!! is only reached when the array exists, because a null array gives size
                    // 0. A non-integer day makes getInt throw JSONException.
                    TimeWindow(
                        it.optJSONArray("days").let { a -> List(a?.length() ?: 0) { i -> a!!.getInt(i) } },
                        it.optString("start", "00:00"), it.optString("end", "00:00"), it.optString("tz", "device"),
                    )
                },
                textType = match.optInt("text_type", TextModes.DEFAULT),
                notKeywords = stringList(match.optJSONArray("not_keywords")),
                textRegex = if (match.has("text_regex") && !match.isNull("text_regex")) {
                    // Both an absent key and an explicit null give null. Any other value is read
                    // as its string form.
                    match.optString("text_regex")
                } else {
                    null
                },
                textIgnoreCase = match.optBoolean("text_ignore_case", false),
                advancedMatchType = match.optString("advanced_match_type", "ANY"),
                advancedNodes = (0 until (match.optJSONArray("advanced_nodes")?.length() ?: 0)).mapNotNull { i ->
                    val n = match.getJSONArray("advanced_nodes").optJSONObject(i) ?: return@mapNotNull null
                    AdvancedTextNode(field = n.optString("field"), regex = n.optString("regex"))
                },
                // 经 ScreenStates/ChargeStates.normalize 规范到统一枚举常量；没有这两个条件时落到「不限」。
                screenState = screenStateOf(screenCond),
                chargeType = chargeStateOf(chargeCond),
                chargeMask = chargeMaskOf(chargeCond),
            ),
            params = RuleParams(
                groupWindowSec = if (params.has("group_window_sec") && !params.isNull("group_window_sec")) {
                    params.optInt("group_window_sec")
                } else {
                    null
                },
                deferMinutes = if (params.has("defer_minutes") && !params.isNull("defer_minutes")) {
                    params.optInt("defer_minutes")
                } else {
                    null
                },
                deferUntilEnd = params.optBoolean("defer_until_end", false),
                muteSummary = params.optBoolean("mute_summary", true),
            ),
            note = o.optString("note", ""),
            createdAtMs = o.optLong("created_at_ms", now),
            updatedAtMs = o.optLong("updated_at_ms", now),
        )
    }

    /**
     * 判别是不是引擎规则文档：顶层是数组，或顶层对象的 rules 数组首条带 description 或 appCondition。
     * 解析失败时返回 false。
     */
    fun isEngineDocument(json: String): Boolean {
        val t = json.trim()
        // Any text starting with a bracket counts as an engine document without being parsed.
        if (t.startsWith("[")) return true
        return runCatching {
            val arr = JSONObject(t).optJSONArray("rules") ?: return@runCatching false
            // An empty or missing rules array, or a first entry that is not an object, gives
            // false.
            val first = arr.optJSONObject(0) ?: return@runCatching false
            first.has("description") || first.has("appCondition")
        }.getOrDefault(false)
    }

    /**
     * Accepts either an object with a state key or a bare string. A blank state, as in
     * {"state":""}, is passed to normalize as null.
     */
    private fun screenStateOf(o: Any?): String = when (o) {
        is JSONObject -> ScreenStates.normalize(o.optString("state").ifBlank { null })
        is String -> ScreenStates.normalize(o)
        else -> "SCREEN_STATE_BOTH"
    }

    private fun chargeStateOf(o: Any?): String = when (o) {
        is JSONObject -> ChargeStates.normalize(o.optString("type").ifBlank { null })
        is String -> ChargeStates.normalize(o)
        else -> "CHARGE_STATE_BOTH"
    }

    /**
     * 充电条件的 typeMask 位掩码。不是 JSON 对象、没有 typeMask 或不是数字时按 31 处理；负数截到 0。
     */
    private fun chargeMaskOf(o: Any?): Int {
        // A bare string charge condition also gets the full mask, because only an object can carry
        // typeMask.
        if (o !is JSONObject) return ChargeMasks.ALL
        // Only a real number counts. A string such as "7" falls back to the full mask.
        val m = o.opt("typeMask") as? Number ?: return ChargeMasks.ALL
        // toInt truncates, so 7.9 gives 7 and -4 gives 0.
        return m.toInt().coerceAtLeast(0)
    }

    /**
     * optString turns non-string elements into their text, and a null array gives an empty list.
     */
    fun stringList(a: JSONArray?): List<String> =
        if (a == null) emptyList() else List(a.length()) { a.optString(it) }

    /**
     * 引擎规则导出里充电/屏幕条件是字符串枚举。认不出的值会按「不限」处理，这里生成提醒用户的说明；
     * typeMask 存在但不是数字时也提醒（按 31 处理）。
     */
    fun enumWarnings(json: String): List<String> {
        // JSONTokener accepts either a top-level array or a top-level object. Unparsable text, or
        // an object without a rules array, yields no warnings.
        val root = runCatching { JSONTokener(json).nextValue() }.getOrNull() ?: return emptyList()
        val rules = when (root) {
            is JSONArray -> root
            is JSONObject -> root.optJSONArray("rules") ?: return emptyList()
            else -> return emptyList()
        }
        return buildList {
            for (index in 0 until rules.length()) {
                val rule = rules.optJSONObject(index) ?: continue
                // A missing or non-integer id is shown as -1.
                val id = rule.optInt("id", -1)
                // The label uses description, then name. For id 3 described as night, it reads
                // rule 3 followed by night in full-width parentheses.
                val description = rule.optString("description").ifBlank { rule.optString("name") }
                val label = if (description.isBlank()) "规则 $id" else "规则 $id（$description）"
                rule.optJSONObject("chargeCondition")?.let {
                    val type = it.optString("type")
                    // The check is exact and case-sensitive against CHARGE_STATES. A blank or
                    // missing type produces no warning.
                    if (type.isNotBlank() && type !in CHARGE_STATES) {
                        add("$label 的充电状态「$type」不是规格枚举，已按「不限」处理（这一维不再限制）")
                    }
                    val mask = it.opt("typeMask")
                    // A missing key gives null and is skipped. An explicit JSON null is
                    // JSONObject.NULL, which is not a Number, so it is reported.
                    if (mask != null && mask !is Number) {
                        add("$label 的充电插头掩码「$mask」不是整数位掩码，已按 31 处理")
                    }
                }
                rule.optJSONObject("screenCondition")?.let {
                    val state = it.optString("state")
                    if (state.isNotBlank() && state !in SCREEN_STATES) {
                        add("$label 的屏幕状态「$state」不是规格枚举，已按「不限」处理（这一维不再限制）")
                    }
                }
            }
        }
    }

    /**
     * These sets list the only values that pass without a warning. They include the defaults
     * screenStateOf and chargeStateOf return when no condition is present.
     */
    private val CHARGE_STATES = setOf("CHARGE_STATE_BOTH", "CHARGE_STATE_ON", "CHARGE_STATE_OFF")
    private val SCREEN_STATES = setOf("SCREEN_STATE_BOTH", "SCREEN_STATE_ON", "SCREEN_STATE_OFF")
}
