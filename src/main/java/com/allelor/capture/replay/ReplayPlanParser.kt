/*
 * Turns tab-separated replay lines into timed notification events. The parse function drops blank
 * and `#` lines, and parseLine maps the fixed columns onto a RawNotification, reading the trailing
 * optional columns only when present. The notification type is then computed from the finished
 * record under the given policy.
 */
package com.allelor.capture.replay

import com.allelor.capture.AppUnit
import com.allelor.capture.ConversationGatePolicy
import com.allelor.capture.NotificationTypeClassifier
import com.allelor.capture.RawNotification

/**
 * 回放方案 TSV 解析。
 *
 * 每行 tab 分隔，至少 [COLUMNS] 列（可空列为空串）：
 * - 列 0：相对偏移毫秒，无法解析则整行跳过；
 * - 列 1：包名，为空则整行跳过；
 * - 列 2：为空时取 `com.android.shell`；
 * - 列 11：postTime，缺省取列 0 的偏移；
 * - 列 12–16 可缺省：[COLUMN_OFFSET]、[COLUMN_ORIGINAL_PACKAGE] 与 [COLUMN_ORIGINAL_USER]（组成 [AppUnit]）、
 *   [COLUMN_SENDER_PERSON]（`1`/`true` 为真）、[COLUMN_SHORTCUT_ID]。
 *
 * 解析后的通知类型由 [NotificationTypeClassifier] 按给定策略重新分类。
 */
object ReplayPlanParser {

    const val HEADER = "#notifyfilter-replay-v1"

    const val COLUMNS = 12
    const val COLUMN_OFFSET = 12

    /** 可缺省列：原包名；为空则不建 [AppUnit]。 */
    const val COLUMN_ORIGINAL_PACKAGE = 13

    /** 可缺省列：与原包名配对的 userId，缺省为 0。 */
    const val COLUMN_ORIGINAL_USER = 14

    /** 可缺省列：发送人标记，`1` 或 `true`（不区分大小写）为真。 */
    const val COLUMN_SENDER_PERSON = 15

    /** 可缺省列：shortcutId，为空则为 null。 */
    const val COLUMN_SHORTCUT_ID = 16

    /**
     * 解析回放方案：丢弃空行与 `#` 注释行，逐行交给 [parseLine]，无效行跳过。
     */
    fun parse(text: String, policy: ConversationGatePolicy = ConversationGatePolicy.DEFAULT): List<ReplayEvent> =
        text.lineSequence()
            .map { it.trimEnd('\r') }
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .mapNotNull { parseLine(it, policy) }
            .toList()

    fun parseLine(line: String, policy: ConversationGatePolicy = ConversationGatePolicy.DEFAULT): ReplayEvent? {
        val cols = line.split('\t')
        // Only columns 0–11 are required. Columns 12–16 are read with getOrNull, so shorter rows
        // still parse.
        if (cols.size < COLUMNS) return null
        val tMs = cols[0].toLongOrNull() ?: return null
        val pkg = cols[1].ifEmpty { null } ?: return null
        val opPackage = cols[2].ifEmpty { "com.android.shell" }
        // A non-numeric target SDK or id becomes 0 instead of rejecting the row.
        val pkgTargetSdk = cols[4].toIntOrNull() ?: 0
        val id = cols[6].toIntOrNull() ?: 0
        // An unparsable postTime falls back to the row offset: "1500" with an empty column 11
        // gives 1500.
        val postTime = cols[11].toLongOrNull() ?: tMs
        // A blank or non-integer offset column gives null rather than 0.
        val offset = cols.getOrNull(COLUMN_OFFSET)?.trim()?.takeIf { it.isNotEmpty() }?.toIntOrNull()

        val originalPackage = cols.getOrNull(COLUMN_ORIGINAL_PACKAGE)
            ?.trim()
            ?.ifEmpty { null }
        val originalUserId = cols.getOrNull(COLUMN_ORIGINAL_USER)?.trim()?.ifEmpty { null }?.toIntOrNull() ?: 0
        // Only `1` or `true` in any case counts. Values such as `yes` or `0` give false.
        val hasSenderPerson = cols.getOrNull(COLUMN_SENDER_PERSON)?.trim()
            ?.let { it == "1" || it.equals("true", ignoreCase = true) } ?: false
        val shortcutId = cols.getOrNull(COLUMN_SHORTCUT_ID)?.trim()?.ifEmpty { null }

        // The key embeds an empty tag as the text `null`: package a.b, id 5 and no tag give
        // "0|a.b|5|null|0". The copy afterwards sets hasMessagingExtras from the same sender flag
        // and adds the shortcut id.
        val raw = RawNotification(
            key = "0|$pkg|$id|${cols[5].ifEmpty { null }}|0",
            packageName = pkg,
            opPackage = opPackage,
            title = cols[3].ifEmpty { null },
            pkgTargetSdk = pkgTargetSdk,
            tag = cols[5].ifEmpty { null },
            id = id,
            text = cols[7].ifEmpty { null },
            postTimeMs = postTime,
            postTimeZoneOffsetMinutes = offset,
            whenText = cols[8].ifEmpty { null },
            category = cols[9].ifEmpty { null },
            groupKey = cols[10].ifEmpty { null },
            originalAppUnit = when {
                originalPackage == null -> null
                else -> AppUnit(originalPackage, originalUserId)
            },
            hasSenderPerson = hasSenderPerson,
        ).copy(
            hasMessagingExtras = hasSenderPerson,
            shortcutId = shortcutId,
        )
        // The classifier receives the fully built record, so sender flag, shortcut id and original
        // app unit can all affect the type. Its result is stored through one more copy.
        return ReplayEvent(
            tMs = tMs,
            raw = raw.copy(
                notificationType = NotificationTypeClassifier.classify(raw, policy),
            ),
        )
    }

    /** 回放事件：一条重射指令 + 它在原史里的相对时刻。 */
    data class ReplayEvent(val tMs: Long, val raw: RawNotification)
}
