package com.allelor.engine.json

import com.allelor.engine.ValidationException
import com.allelor.engine.model.AppUnit
import com.allelor.engine.model.Rule
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Tolerant importer:
 *  - accepts BOTH a versioned document object (current export) AND a top-level rule array (legacy);
 *  - reads the rules plus the excluded apps and settings side data of a versioned document;
 *  - a missing `priority` becomes the 500 default and emits warning `W_PRIORITY_IGNORED`;
 *  - a rule with `versionCode > currentVersionCode` is KEPT (true value stored) and warned `W_FROM_FUTURE`;
 *  - a missing `lastModifyTime` falls back to [nowMs] and warns `W_LAST_MODIFY_MISSING`;
 *  - individual rule nodes are decoded by [RuleJson].
 */
object RuleImport {

    // schema_version not known to this build: a versioned document whose schema_version != 1 is refused.
    const val E_SCHEMA_VERSION = "E_SCHEMA_VERSION"

    /**
     * Parses an import payload.
     *
     * @param currentVersionCode the running app's versionCode; rules newer than this are kept + warned.
     * @param nowMs supplies lastModifyTime when missing.
     */
    fun parse(
        json: String,
        currentVersionCode: Int = Int.MAX_VALUE,
        nowMs: Long = System.currentTimeMillis(),
    ): ImportedDocument {
        // Trimming first keeps leading whitespace from hiding the '[' that marks the legacy shape.
        val trimmed = json.trim()
        if (trimmed.isEmpty()) throw ValidationException("E_IMPORT_JSON")
        val warnings = ArrayList<String>()

        val ruleObjects: List<JSONObject>
        val excludedApps: MutableList<AppUnit> = ArrayList()
        val settings: MutableMap<String, String> = LinkedHashMap()
        val schemaVersion: Int

        if (trimmed.startsWith("[")) {
            // Legacy top-level array.
            val arr = try { JSONArray(trimmed) } catch (e: JSONException) {
                throw ValidationException("E_IMPORT_JSON")
            }
            // Elements that are not objects are dropped silently, with no warning.
            ruleObjects = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            // A legacy array is reported as schema 1 and never carries excluded apps or settings.
            schemaVersion = 1
        } else {
            val root = try { JSONObject(trimmed) } catch (e: JSONException) {
                throw ValidationException("E_IMPORT_JSON")
            }
            // schema_version outside this build's set → refuse.
            schemaVersion = root.optInt("schema_version", 1)
            if (schemaVersion != 1) throw ValidationException(E_SCHEMA_VERSION)
            // A missing rules array is refused, but an empty one yields zero rules.
            val rulesArr = root.optJSONArray("rules") ?: throw ValidationException("E_IMPORT_JSON")
            ruleObjects = (0 until rulesArr.length()).mapNotNull { rulesArr.optJSONObject(it) }
            root.optJSONArray("excluded_apps")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // A missing userId becomes 0.
                    val packageName = try { o.getString("packageName") } catch (e: JSONException) {
                        throw ValidationException("E_IMPORT_JSON")
                    }
                    excludedApps += AppUnit(packageName = packageName, userId = o.optInt("userId", 0))
                }
            }
            root.optJSONObject("settings")?.let { o ->
                val keys = o.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    // optString turns non-string values into text, so a number 3 is stored as "3".
                    settings[k] = o.optString(k)
                }
            }
        }

        val rules = ArrayList<Rule>(ruleObjects.size)
        for (o in ruleObjects) {
            // The checks below test the raw node rather than the decoded rule, since only the node
            // shows whether a key was present.
            var r = RuleJson.decode(o)
            // Missing priority → default 500 + warning.
            if (!o.has("priority")) {
                r = r.copy(priority = 500)
                // This warning appears at most once per import. W_LAST_MODIFY_MISSING and
                // W_FROM_FUTURE are added once per affected rule, so three rules without
                // lastModifyTime give three entries.
                if (!warnings.contains("W_PRIORITY_IGNORED")) warnings += "W_PRIORITY_IGNORED"
            }
            // Missing lastModifyTime → import time + warning.
            if (!o.has("lastModifyTime")) {
                r = r.copy(lastModifyTime = nowMs)
                warnings += "W_LAST_MODIFY_MISSING"
            }
            // From-the-future version: kept (true versionCode preserved), warned.
            if (r.versionCode > currentVersionCode) warnings += "W_FROM_FUTURE"
            // With the default Int.MAX_VALUE, W_FROM_FUTURE never fires unless the caller passes a
            // real version.
            rules += r
        }
        return ImportedDocument(rules, excludedApps, settings, schemaVersion, warnings)
    }
}
