/*
 * Turns a NotifyEvent into a single-line JSON object or a short log line by writing text straight
 * into a StringBuilder, with no JSON library. Each field helper writes a quoted name, a colon, the
 * value and then a comma, so toJson strips the last comma before closing the object. AppUnit and
 * RankingInfo values are written inline as nested objects, and a null value becomes a bare JSON
 * null. Strings go through quote, which escapes quotes, backslashes and control characters.
 */
package com.allelor.capture

/**
 * Serialises a [NotifyEvent] to a one-line JSON object with a stable field order.
 */
object NotifyEventJson {

    /**
     * Version of the JSON layout, written as the leading `schema` field.
     */
    const val SCHEMA_VERSION = 1

    /**
     * The capacity of 320 is only a starting size, and the builder grows past it. Fields appear in
     * the order of these calls, so reordering the calls changes the output layout.
     */
    fun toJson(event: NotifyEvent): String = StringBuilder(320).apply {
        append('{')
        // appendField writes no comma, so the comma after the schema value has to be added here by
        // hand.
        appendField("schema"); append(SCHEMA_VERSION).append(',')
        appendNumberField("seq", event.seq)
        appendStringField("kind", event.kind.name)
        appendNumberField("receivedAtMs", event.receivedAtMs)
        appendNumberField("postTimeMs", event.postTimeMs)
        appendNumberField("postTimeZoneOffsetMinutes", event.postTimeZoneOffsetMinutes)
        appendStringField("key", event.key)
        appendStringField("packageName", event.packageName)
        appendStringField("appLabel", event.appLabel)
        appendNumberField("id", event.id)
        appendStringField("tag", event.tag)
        appendNumberField("userId", event.userId)

        appendStringField("channelId", event.channelId)
        appendStringField("groupKey", event.groupKey)
        appendStringField("title", event.title)
        appendStringField("text", event.text)
        appendStringField("subText", event.subText)
        appendStringField("bigText", event.bigText)
        appendStringField("summaryText", event.summaryText)
        appendStringField("category", event.category)
        appendNumberField("priority", event.priority)
        appendBoolField("ongoing", event.ongoing)
        appendBoolField("clearable", event.clearable)

        appendNumberField("removalReason", event.removalReason)
        appendNumberField("updateOfSeq", event.updateOfSeq)
        appendBoolField("replayed", event.replayed)
        appendBoolField("outOfOrder", event.outOfOrder)
        appendStringField("gapDetail", event.gapDetail)

        // Each of these is written as a nested object, or as null when it is absent.
        appendAppUnitField("appUID", event.appUID)
        appendAppUnitField("originalAppUID", event.originalAppUID)
        appendNumberField("flags", event.flags)
        appendBoolField("isGroupSummary", event.isGroupSummary)
        appendBoolField("hasFullScreenIntent", event.hasFullScreenIntent)

        appendRankingField("ranking", event.ranking)

        appendBoolField("isSelf", event.isSelf)
        // Enum values are written by their constant name, as a JSON string.
        appendStringField("type", event.notificationType.name)
        appendStringField("captureSuppressed", event.captureSuppressed)

        // Drop only the final trailing comma.
        trimTrailingComma()
        // Every helper leaves a trailing comma, so without the trim the output would end in ,} and
        // be invalid JSON. For example, ..."captureSuppressed":null, becomes
        // ..."captureSuppressed":null}.
        append('}')
    }.toString()

    /**
     * One-line summary of an event. GAP events skip the notification payload fields.
     */
    fun toLogLine(event: NotifyEvent): String = StringBuilder(180).apply {
        // Only title and text are quoted here. The other values are appended as they are, so
        // spaces inside them are not escaped.
        append("seq=").append(event.seq)
        append(" kind=").append(event.kind.name)
        append(" pkg=").append(event.packageName)
        append(" key=").append(event.key)
        append(" postTime=").append(event.postTimeMs)
        if (event.kind != EventKind.GAP) {
            append(" title=").append(quoteNullable(event.title))
            append(" text=").append(quoteNullable(event.text))
            // A null channel prints as "-" rather than "null".
            append(" channel=").append(event.channelId ?: "-")
            append(" type=").append(event.notificationType.name)
            append(" ongoing=").append(event.ongoing)
            append(" clearable=").append(event.clearable)
            if (event.isSelf) append(" self=true")
            if (event.captureSuppressed != null) append(" suppressed=").append(event.captureSuppressed)
        }
        // These suffix fields are added for every kind, GAP included, but only when they are set.
        if (event.updateOfSeq != null) append(" updateOf=").append(event.updateOfSeq)
        if (event.replayed) append(" replayed=true")
        if (event.outOfOrder) append(" outOfOrder=true")
        if (event.removalReason != null) append(" removalReason=").append(event.removalReason)
        if (event.gapDetail != null) append(" gap=").append(event.gapDetail)
    }.toString()

    /**
     * Writes only "name": and leaves the value and its comma to the caller.
     */
    private fun StringBuilder.appendField(name: String) {
        append(quote(name)).append(':')
    }

    private fun StringBuilder.appendStringField(name: String, value: String?) {
        appendField(name)
        append(quoteNullable(value)).append(',')
    }

    private fun StringBuilder.appendNumberField(name: String, value: Long?) {
        appendField(name)
        append(value?.toString() ?: "null").append(',')
    }

    /**
     * This is a separate overload because Long? and Int? arguments cannot share one nullable
     * parameter type.
     */
    private fun StringBuilder.appendNumberField(name: String, value: Int?) {
        appendField(name)
        append(value?.toString() ?: "null").append(',')
    }

    private fun StringBuilder.appendBoolField(name: String, value: Boolean) {
        appendField(name)
        append(if (value) "true" else "false").append(',')
    }

    private fun StringBuilder.appendAppUnitField(name: String, value: AppUnit?) {
        appendField(name)
        // A present value produces, for example, {"packageName":"p","userId":0}.
        if (value == null) append("null") else {
            append('{')
            appendField("packageName"); append(quote(value.packageName)).append(',')
            // This is the last inner field, so no comma follows it before the inner brace.
            appendField("userId"); append(value.userId)
            append('}')
        }
        append(',')
    }

    private fun StringBuilder.appendRankingField(name: String, ranking: RankingInfo?) {
        appendField(name)
        if (ranking == null) append("null") else {
            append('{')
            appendField("rank"); append(ranking.rank).append(',')
            appendField("importance"); append(ranking.importance).append(',')
            // This is the only inner string, so a null shows as JSON null while the numeric fields
            // are always written as numbers.
            appendField("importanceExplanation"); append(quoteNullable(ranking.importanceExplanation)).append(',')
            appendField("lastAudiblyAlertedMillis"); append(ranking.lastAudiblyAlertedMillis).append(',')
            appendField("userSentiment"); append(ranking.userSentiment)
            append('}')
        }
        // The outer comma comes after the nested object or null, so trimTrailingComma only ever
        // has to remove one comma.
        append(',')
    }

    private fun StringBuilder.trimTrailingComma() {
        // Removes at most one comma. The length > 1 check leaves a lone "{" untouched, and nothing
        // changes when the last character is not a comma.
        if (length > 1 && this[length - 1] == ',') deleteCharAt(length - 1)
    }

    /**
     * A null value becomes the unquoted token null, never the quoted string "null".
     */
    fun quoteNullable(raw: String?): String = if (raw == null) "null" else quote(raw)

    /** JSON string token with escaping of quotes, backslash and all control chars. */
    fun quote(raw: String): String {
        // The capacity fits the two quotes when nothing needs escaping, and any escape makes the
        // builder grow.
        val out = StringBuilder(raw.length + 2)
        out.append('"')
        var i = 0
        while (i < raw.length) {
            val c = raw[i]
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                else -> if (c.code < 0x20) out.append("\\u%04x".format(c.code)) else out.append(c)
            }
            i++
        }
        out.append('"')
        return out.toString()
    }
}
