package com.allelor.engine.json

import com.allelor.engine.model.AppUnit
import com.allelor.engine.model.Rule
import org.json.JSONArray
import org.json.JSONObject

/**
 * Exports the current rules as a versioned document, importable back via RuleImport.
 *
 * Top level is an object, not a top-level array; the top-level-array form is accepted on import
 * only as a legacy shape.
 */
object RuleExport {

    /**
     * @param rules    all rules (enabled or not); fields preserved per-rule by [RuleJson].
     * @param exportedAtMs epoch millis stamped into the header.
     * @param versionCode/engineVersion app identity stamped into `app.*`, supplied by the caller.
     */
    fun export(
        rules: List<Rule>,
        excludedApps: List<AppUnit> = emptyList(),
        settings: Map<String, String> = emptyMap(),
        versionCode: Int = 1,
        engineVersion: String = "1.0.0",
        exportedAtMs: Long = System.currentTimeMillis(),
    ): String {
        val root = JSONObject()
        // Version 1 is the only schema_version RuleImport accepts, so changing it here makes the
        // output unimportable.
        root.put("schema_version", 1)
        root.put("exported_at_ms", exportedAtMs)

        val app = JSONObject()
        app.put("packageName", "com.allelor")
        app.put("versionCode", versionCode)
        app.put("engine_version", engineVersion)
        root.put("app", app)

        val rulesArr = JSONArray()
        // Rules are written in list order, and RuleImport rebuilds them in the same order.
        for (r in rules) rulesArr.put(RuleJson.encode(r))
        root.put("rules", rulesArr)

        val excluded = JSONArray()
        for (u in excludedApps) {
            // userId is always written, although the importer falls back to 0 when it is absent.
            excluded.put(JSONObject().put("packageName", u.packageName).put("userId", u.userId))
        }
        root.put("excluded_apps", excluded)

        val settingsObj = JSONObject()
        for ((k, v) in settings) settingsObj.put(k, v)
        root.put("settings", settingsObj)

        // The indented output is still valid for import, because the importer trims whitespace
        // before checking the first character.
        return root.toString(2)
    }
}
