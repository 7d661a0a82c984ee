package com.allelor.engine.json

import org.json.JSONArray
import org.json.JSONObject

/** JSON null 以 [JSONObject.NULL] 表示；这里统一归一为缺失。*/
internal fun JSONObject.stringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) get(key).toString() else null

/**
 * A present but non-numeric value becomes 0, not null.
 */
internal fun JSONObject.intOrNull(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key) else null

internal fun JSONObject.stringList(key: String): List<String> {
    val arr: JSONArray = optJSONArray(key) ?: return emptyList()
    // JSON null entries are dropped, so the list can be shorter than the array.
    return List(arr.length()) { i -> if (arr.isNull(i)) null else arr.optString(i, null) }.filterNotNull()
}

internal fun JSONObject.intList(key: String): List<Int> {
    val arr: JSONArray = optJSONArray(key) ?: return emptyList()
    // Null or non-numeric entries become 0 and are kept.
    return List(arr.length()) { i -> arr.optInt(i) }
}
