/*
 * Converts rule models to and from org.json objects. encode writes every top-level key: absent
 * conditions become JSON null, while absent action sub-objects are left out. decode is lenient.
 * Missing optional keys fall back to defaults or null, and a missing app or text condition becomes
 * a default-constructed one. Missing required keys such as id, description, action type, time
 * range or webhook url raise JSONException, which decode turns into E_IMPORT_JSON. The extension
 * functions at the end of the file treat JSON null as absent and skip null list entries.
 */
package com.allelor.engine.json

import com.allelor.engine.ValidationException
import com.allelor.engine.model.Action
import com.allelor.engine.model.AdvancedFilter
import com.allelor.engine.model.AdvancedNode
import com.allelor.engine.model.AppCondition
import com.allelor.engine.model.AppMatchMode
import com.allelor.engine.model.AppUnit
import com.allelor.engine.model.ChargeCondition
import com.allelor.engine.model.ChargeMask
import com.allelor.engine.model.ChargeState
import com.allelor.engine.model.HideTemplate
import com.allelor.engine.model.NotifyAction
import com.allelor.engine.model.NotifyActionTypes
import com.allelor.engine.model.Rule
import com.allelor.engine.model.ScreenCondition
import com.allelor.engine.model.ScreenState
import com.allelor.engine.model.TextCondition
import com.allelor.engine.model.TimeCondition
import com.allelor.engine.model.TriggerButtonAction
import com.allelor.engine.model.TtsAction
import com.allelor.engine.model.Webhook
import com.allelor.engine.model.WeekCondition

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 规则 JSON ⇄ 模型编解码（基于 org.json）。
 * decode 将 JSONException 转为 ValidationException(E_IMPORT_JSON)。
 * 可空条件缺失时编码为 JSON null，解码为 null。
 */
object RuleJson {
    /**
     * Error code carried by the ValidationException that decode throws when any JSONException
     * escapes while a rule is being built.
     */
    const val E_IMPORT_JSON = "E_IMPORT_JSON"

    /**
     * Nullable fields are written as JSONObject.NULL rather than a Kotlin null, because org.json's
     * put removes the key when given null. This way the key always appears in the output.
     */
    fun encode(rule: Rule): JSONObject = JSONObject().apply {
        put("id", rule.id)
        put("description", rule.description)
        put("disable", rule.disable)
        put("versionCode", rule.versionCode)
        put("lastModifyTime", rule.lastModifyTime)
        put("priority", rule.priority)
        // The single action and the actions list are written independently, and decode reads them
        // independently too. Neither one is derived from the other.
        put("action", rule.action?.let { encodeAction(it) } ?: JSONObject.NULL)
        put("actions", JSONArray().apply { rule.actions.forEach { put(encodeAction(it)) } })
        // The app and text conditions are non-null in the model, so they are always written as
        // objects, never as JSON null.
        put("appCondition", encodeAppCondition(rule.appCondition))
        put("textCondition", encodeTextCondition(rule.textCondition))
        put("timeCondition", rule.timeCondition?.let { encodeTimeCondition(it) } ?: JSONObject.NULL)
        put("weekCondition", rule.weekCondition?.let { encodeWeekCondition(it) } ?: JSONObject.NULL)
        put("chargeCondition", rule.chargeCondition?.let { encodeChargeCondition(it) } ?: JSONObject.NULL)
        put("screenCondition", rule.screenCondition?.let { encodeScreenCondition(it) } ?: JSONObject.NULL)
    }

    fun decode(obj: JSONObject): Rule {
        try {
            // priority is 500 when the key is missing or explicitly null; optInt also yields 500
            // for a non-numeric value. Entries in actions that are not objects are skipped
            // silently, so [{...}, 3] decodes to a single action.
            return Rule(
                id = obj.getInt("id"),
                description = obj.getString("description"),
                disable = obj.optBoolean("disable", false),
                versionCode = obj.optInt("versionCode", 1),
                lastModifyTime = obj.optLong("lastModifyTime", 0L),
                priority = if (obj.has("priority") && !obj.isNull("priority"))
                    obj.optInt("priority", 500) else 500,
                action = obj.optJSONObject("action")?.let { decodeAction(it) },
                actions = obj.optJSONArray("actions")?.let { arr ->
                    (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::decodeAction) }
                } ?: emptyList(),
                appCondition = obj.optJSONObject("appCondition")?.let { decodeAppCondition(it) } ?: AppCondition(),
                textCondition = obj.optJSONObject("textCondition")?.let { decodeTextCondition(it) } ?: TextCondition(),
                timeCondition = obj.optJSONObject("timeCondition")?.let { decodeTimeCondition(it) },
                weekCondition = obj.optJSONObject("weekCondition")?.let { decodeWeekCondition(it) },
                chargeCondition = obj.optJSONObject("chargeCondition")?.let { decodeChargeCondition(it) },
                screenCondition = obj.optJSONObject("screenCondition")?.let { decodeScreenCondition(it) },
            )
        } catch (e: JSONException) {
            // Every JSONException from this block ends up as this one code, including those thrown
            // inside the nested decoders (for example a missing packageName or rangeStart).
            throw ValidationException(E_IMPORT_JSON)
        }
    }

    // ── 应用条件 ──────────────────────────────────────────────────────────────
    fun encodeAppCondition(condition: AppCondition): JSONObject = JSONObject().apply {
        // Because matchMode is always written, re-decoding encoded data never falls back to
        // ALL_APPS. The fallback only applies to JSON written without the key.
        put("matchMode", condition.matchMode.wireName)  // 键恒存在
        put("appUIDs", JSONArray().apply {
            condition.appUIDs.forEach { put(JSONObject().put("packageName", it.packageName).put("userId", it.userId)) }
        })
    }

    /**
     * Only a missing matchMode key defaults. A key that is present but not recognised by
     * AppMatchMode.fromWire is rejected with E_APP_MODE rather than being defaulted.
     */
    fun decodeAppCondition(obj: JSONObject): AppCondition {
        // 缺 matchMode → allApps；存在但无法识别 → 抛 E_APP_MODE
        val mode = if (obj.has("matchMode")) {
            AppMatchMode.fromWire(obj.optString("matchMode")) ?: throw ValidationException("E_APP_MODE")
        } else {
            AppMatchMode.ALL_APPS
        }
        // Array entries that are not objects are dropped. userId defaults to 0, but packageName is
        // required: getString throws JSONException if it is missing.
        val uids = obj.optJSONArray("appUIDs")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { o ->
                AppUnit(o.getString("packageName"), o.optInt("userId", 0))
            } }
        } ?: emptyList()
        return AppCondition(mode, uids)
    }

    // ── 文本条件 ──────────────────────────────────────────────────────────────
    fun encodeTextCondition(condition: TextCondition): JSONObject = JSONObject().apply {
        put("type", condition.type)
        put("strArray", JSONArray(condition.strArray))
        put("strArray1", JSONArray(condition.strArray1))
        put("strArray2", JSONArray(condition.strArray2))
        // A null regex is kept as an explicit JSON null key. On decode, stringOrNull maps it back
        // to null.
        put("regex", condition.regex ?: JSONObject.NULL)
        put("ignoreCase", condition.ignoreCase)
        put("advancedFilter", condition.advancedFilter?.let { encodeAdvanced(it) } ?: JSONObject.NULL)
    }

    /**
     * Missing string arrays decode as empty lists and type defaults to 0. A missing or null
     * advancedFilter becomes null.
     */
    fun decodeTextCondition(obj: JSONObject): TextCondition = TextCondition(
        type = obj.optInt("type", 0),
        strArray = obj.stringList("strArray"),
        strArray1 = obj.stringList("strArray1"),
        strArray2 = obj.stringList("strArray2"),
        regex = obj.stringOrNull("regex"),
        ignoreCase = obj.optBoolean("ignoreCase", false),
        advancedFilter = obj.optJSONObject("advancedFilter")?.let { decodeAdvanced(it) },
    )

    private fun encodeAdvanced(f: AdvancedFilter): JSONObject = JSONObject().apply {
        put("matchType", f.matchType)
        put("nodes", JSONArray().apply {
            // Null field or regex values are written as JSON null, so each node always has both
            // keys. decodeAdvanced reads them back as null through stringOrNull.
            f.nodes.forEach { put(JSONObject().put("field", it.field ?: JSONObject.NULL).put("regex", it.regex ?: JSONObject.NULL)) }
        })
    }
    private fun decodeAdvanced(obj: JSONObject): AdvancedFilter {
        val nodes = obj.optJSONArray("nodes")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { n ->
                AdvancedNode(n.stringOrNull("field"), n.stringOrNull("regex"))
            } }
        } ?: emptyList()
        // matchType falls back to "ANY" when the key is missing. Node entries that are not objects
        // are skipped.
        return AdvancedFilter(matchType = obj.optString("matchType", "ANY"), nodes = nodes)
    }

    // ── 时间 / 星期 / 充电 / 屏幕 条件 ───────────────────────────────────────
    fun encodeTimeCondition(condition: TimeCondition): JSONObject = JSONObject().apply {
        put("rangeStart", condition.rangeStart); put("rangeEnd", condition.rangeEnd)
    }
    /**
     * Both bounds are required. A missing bound makes getInt throw JSONException, so inside decode
     * the whole rule is rejected with E_IMPORT_JSON.
     */
    fun decodeTimeCondition(obj: JSONObject) = TimeCondition(obj.getInt("rangeStart"), obj.getInt("rangeEnd"))

    fun encodeWeekCondition(condition: WeekCondition): JSONObject = JSONObject().apply {
        put("days", JSONArray(condition.days))
    }
    /**
     * Entries that are not numbers decode as 0 through optInt, so days [1,"x",3] becomes [1,0,3].
     */
    fun decodeWeekCondition(obj: JSONObject) = WeekCondition(obj.intList("days"))

    fun encodeChargeCondition(condition: ChargeCondition): JSONObject = JSONObject().apply {
        put("type", condition.type.wireName)     // 恒存 wire 串
        put("typeMask", condition.typeMask)      // 恒写（含 0）
    }
    fun decodeChargeCondition(obj: JSONObject): ChargeCondition {
        // type 缺/非法 → BOTH；typeMask 缺失 → 31
        val state = ChargeState.fromWire(obj.optString("type")) ?: ChargeState.BOTH
        // If typeMask is present but null or non-numeric, optInt also returns ChargeMask.ALL. So
        // only a numeric value, including 0, overrides the default.
        val mask = if (obj.has("typeMask")) obj.optInt("typeMask", ChargeMask.ALL) else ChargeMask.ALL
        return ChargeCondition(state, mask)
    }

    fun encodeScreenCondition(condition: ScreenCondition): JSONObject = JSONObject().apply {
        put("state", condition.state.wireName)
    }
    fun decodeScreenCondition(obj: JSONObject): ScreenCondition =
        // 缺键/非法 → BOTH
        ScreenCondition(ScreenState.fromWire(obj.optString("state")) ?: ScreenState.BOTH)

    // ── 动作 ──────────────────────────────────────────────────────────────────
    fun encodeAction(action: Action): JSONObject = JSONObject().apply {
        put("type", action.type)
        put("actionDelayTime", action.actionDelayTime)
        put("forceMute", action.forceMute)
        put("includeOngoing", action.includeOngoing)
        put("dismissedNotify", action.dismissedNotify)
        action.hideTemplate?.let {
            put("hideTemplate", JSONObject().put("id", it.id).put("title", it.title).put("message", it.message))
        }
        action.laterTimeOfDay?.let { put("laterTimeOfDay", it) }
        action.laterTimeOfDays?.let { put("laterTimeOfDays", JSONArray(it)) }
        action.notifyAction?.let {
            put("notifyAction", JSONObject()
                .put("action", it.action).put("notifyScreenOn", it.notifyScreenOn)
                .put("notifyScreenOff", it.notifyScreenOff))
        }
        action.soundUri?.let { put("soundUri", it) }
        action.triggerButtonAction?.let {
            put("triggerButtonAction", JSONObject()
                .put("actionNames", JSONArray(it.actionNames))
                .put("enabled", it.enabled).put("semantic", it.semantic ?: JSONObject.NULL))
        }
        action.ttsAction?.let {
            put("ttsAction", JSONObject()
                .put("template", it.template ?: JSONObject.NULL)
                .put("distinctDuration", it.distinctDuration).put("bypassDND", it.bypassDND))
        }
        action.webhook?.let {
            put("webhook", JSONObject()
                .put("url", it.url).put("method", it.method)
                .put("headers", it.headers ?: JSONObject.NULL)
                .put("body", it.body ?: JSONObject.NULL)
                .put("distinct", it.distinct))
        }
    }

    /**
     * type is the only required key; every other field has a default or decodes to null when
     * absent.
     */
    fun decodeAction(obj: JSONObject): Action = Action(
        type = obj.getInt("type"),
        actionDelayTime = obj.optLong("actionDelayTime", 0L),
        forceMute = obj.optBoolean("forceMute", false),
        includeOngoing = obj.optBoolean("includeOngoing", false),
        dismissedNotify = obj.optBoolean("dismissedNotify", false),
        hideTemplate = obj.optJSONObject("hideTemplate")?.let {
            // A present hideTemplate object with missing members gets id 0 and empty title and
            // message strings.
            HideTemplate(it.optInt("id", 0), it.optString("title", ""), it.optString("message", ""))
        },
        laterTimeOfDay = obj.intOrNull("laterTimeOfDay"),
        laterTimeOfDays = obj.optJSONArray("laterTimeOfDays")?.let { arr ->
            (0 until arr.length()).map { arr.optInt(it) }
        },
        notifyAction = obj.optJSONObject("notifyAction")?.let {
            // Both screen flags default to true when missing, so a notifyAction object containing
            // only "action" fires with the screen on and with the screen off.
            NotifyAction(decodeNotifyActionType(it), it.optBoolean("notifyScreenOn", true),
                         it.optBoolean("notifyScreenOff", true))
        },
        soundUri = obj.stringOrNull("soundUri"),
        triggerButtonAction = obj.optJSONObject("triggerButtonAction")?.let {
            // enabled defaults to true. Non-string entries in actionNames are converted by
            // stringList, and null entries are dropped.
            TriggerButtonAction(it.stringList("actionNames"), it.optBoolean("enabled", true),
                                it.stringOrNull("semantic"))
        },
        ttsAction = obj.optJSONObject("ttsAction")?.let {
            TtsAction(it.stringOrNull("template"), it.optLong("distinctDuration", 0L),
                      it.optBoolean("bypassDND", false))
        },
        webhook = obj.optJSONObject("webhook")?.let {
            // url is required and method defaults to Webhook.METHOD_POST. Because stringOrNull
            // calls toString, a headers value given as a JSON object is kept as its JSON text.
            Webhook(it.getString("url"), it.optInt("method", Webhook.METHOD_POST), it.stringOrNull("headers"),
                    it.stringOrNull("body"), it.optBoolean("distinct", false))
        },
    )

    /** 解析 notifyAction.action：缺失或 null → -1；数字直接取值；字符串按 wire 名映射；其余交由 RuleJsonDiagnostics 处理。 */
    fun decodeNotifyActionType(notify: JSONObject): Int {
        if (!notify.has("action") || notify.isNull("action")) return NotifyActionTypes.NOTHING
        // get is only called after the has and isNull checks, so it cannot fail on a missing key
        // here.
        val raw = notify.get("action")
        // A numeric action is truncated by toInt, so 2.7 becomes 2. A string goes through the
        // wire-name lookup, and anything still unmatched is passed to RuleJsonDiagnostics.
        return when (raw) {
            is Number -> raw.toInt()
            is String -> NotifyActionTypes.fromWireName(raw) ?: RuleJsonDiagnostics.unknownNotifyAction(raw)
            else -> RuleJsonDiagnostics.unknownNotifyAction(raw)
        }
    }
}

/** JSON null 以 [JSONObject.NULL] 表示；这里统一归一为缺失。*/
internal fun JSONObject.stringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) get(key).toString() else null

/**
 * A present but non-numeric value yields 0 through optInt, not null. For example, "abc" gives 0.
 */
internal fun JSONObject.intOrNull(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key) else null

internal fun JSONObject.stringList(key: String): List<String> {
    val arr: JSONArray = optJSONArray(key) ?: return emptyList()
    // JSON null entries are dropped, and other non-string values are converted by optString. For
    // example, ["a", null, 5] becomes ["a", "5"].
    return List(arr.length()) { i -> if (arr.isNull(i)) null else arr.optString(i, null) }.filterNotNull()
}

internal fun JSONObject.intList(key: String): List<Int> {
    // Unlike stringList, nothing is dropped here: null or non-numeric entries become 0 through
    // optInt, so the list always keeps the array's length.
    val arr: JSONArray = optJSONArray(key) ?: return emptyList()
    return List(arr.length()) { i -> arr.optInt(i) }
}
