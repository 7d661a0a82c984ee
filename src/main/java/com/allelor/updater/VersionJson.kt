/*
 * Turns raw manifest text into a ManifestParse. Checks run in a fixed order: empty or non-object
 * text is Invalid, an integer versionCode is required, and a zero code or missing url returns
 * Placeholder before any other field is checked. Only after that are versionName, sha256 length
 * and the optional minVersionCode validated. UpdateDecider.decide then maps Placeholder to
 * UpToDate and Invalid to E_UPDATE_MANIFEST.
 */
package com.allelor.updater

import org.json.JSONException
import org.json.JSONObject

/**
 * `version.json` 解析与校验（零 Android 依赖）。失败原因只包含字段名，不回显字段值。
 * `versionCode=0` 或 `url` 为空的 manifest 视为占位，按「已是最新」处理。
 */
object VersionJson {

    /** 解析入口：把原始 JSON 文本解析为 [ManifestParse]。 */
    fun parse(raw: String?): ManifestParse {
        // Null input and whitespace-only input both end up empty here and are rejected.
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return ManifestParse.Invalid("empty body")

        // Text that is not an object, such as a top-level array, makes JSONObject throw
        // JSONException.
        val obj = try {
            JSONObject(text)
        } catch (e: JSONException) {
            return ManifestParse.Invalid("not a json object")
        }

        // versionCode：必须是整数（不接受字符串 "12"）。
        val versionCode = obj.readInt("versionCode")
            ?: return ManifestParse.Invalid("versionCode missing or not an integer")

        // 占位远端：versionCode=0 或 url 空 → 已是最新。
        if (versionCode == 0) return ManifestParse.Placeholder
        // A url that is not a string, such as a number, reads as null and also gives Placeholder.
        // A whitespace-only url passes this check, but UpdateInfo.isPlaceholder, which uses
        // isBlank, still flags it.
        val url = obj.readString("url").orEmpty()
        if (url.isEmpty()) return ManifestParse.Placeholder

        // 非零版本下其余字段必填且合法。
        val versionName = obj.readString("versionName")
            ?: return ManifestParse.Invalid("versionName missing")
        // An empty versionName is rejected, while a whitespace-only one is accepted.
        if (versionName.isEmpty()) return ManifestParse.Invalid("versionName empty")

        // A non-string sha256, such as a number, counts as missing.
        val sha256 = obj.readString("sha256")
            ?: return ManifestParse.Invalid("sha256 missing")
        if (sha256.length != SHA256_HEX_LENGTH) {
            // 只校验长度，不校验 hex 字符。
            return ManifestParse.Invalid("sha256 length is not 64")
        }

        // minVersionCode 可选：有值则必须是整数；缺失/null 回落 0。
        val minVersionCode = if (obj.has("minVersionCode") && !obj.isNull("minVersionCode")) {
            // If minVersionCode is present but a string or fraction, e.g. "3" or 2.5, the whole
            // manifest becomes Invalid instead of falling back to 0.
            obj.readInt("minVersionCode")
                ?: return ManifestParse.Invalid("minVersionCode not an integer")
        } else {
            0
        }

        // A missing, null or non-string notes field becomes an empty string, so notes never cause
        // a failure.
        val notes = obj.readString("notes").orEmpty()

        return ManifestParse.Valid(
            UpdateInfo(
                versionCode = versionCode,
                versionName = versionName,
                url = url,
                sha256 = sha256,
                minVersionCode = minVersionCode,
                notes = notes,
            ),
        )
    }

    /** 读整数字段：缺失/null/非数字/小数/越界皆 null。 */
    private fun JSONObject.readInt(key: String): Int? {
        // isNull makes an explicit JSON null behave like a missing key.
        if (!has(key) || isNull(key)) return null
        return when (val v = opt(key)) {
            is Int -> v
            is Long -> v.takeIf { it in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong() }?.toInt()
            is Number -> {
                // Other number types are accepted only when whole and within Int range: 12.0 gives
                // 12, while 12.5 and 3e10 give null.
                val d = v.toDouble()
                if (d % 1.0 == 0.0 && d in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble()) {
                    d.toInt()
                } else null
            }
            else -> null   // JSON 字符串 / 布尔等非整数类型一律拒绝
        }
    }

    /** 读字符串字段：缺失/null/非字符串（数字/布尔/对象）一律 null。 */
    private fun JSONObject.readString(key: String): String? {
        // opt returns the raw value, so numbers and booleans are not turned into text here.
        if (!has(key) || isNull(key)) return null
        return when (val v = opt(key)) {
            is String -> v
            else -> null
        }
    }

    private const val SHA256_HEX_LENGTH = 64   // SHA-256 hex 定长（64 字符）
}
