/*
 * Records a user's label for a notification record in ml_feedback. Each label is stored with a
 * snapshot of that record's model score, its model version and a SHA-256 of its scoring text. set
 * deletes the record's existing feedback and inserts the new row inside one session transaction,
 * so calling set keeps at most one row per record. Reads go through rowOf, which fills defaults
 * for null columns, so entries never carry null numbers.
 */
package com.allelor.capture.store

import com.allelor.engine.ai.AiModelIntegrity
import com.allelor.engine.ai.AiTokenizer
import org.json.JSONObject

/**
 * 基于 [SqlSession] 的 SQL 版 [MlFeedbackStore]。
 */
class SqlMlFeedbackStore(private val session: SqlSession) : MlFeedbackStore {

    /**
     * Reads only the label column, so the result is null both when the row is missing and when its
     * label is null.
     */
    override fun get(recordId: Long): Int? =
        session.query("SELECT label FROM ml_feedback WHERE record_id = ? LIMIT 1", listOf(recordId))
            .firstOrNull()
            ?.int("label")

    override fun byRecord(recordId: Long): MlFeedbackEntry? =
        session.query("SELECT * FROM ml_feedback WHERE record_id = ? LIMIT 1", listOf(recordId))
            .firstOrNull()
            ?.let(::rowOf)

    override fun set(
        recordId: Long,
        label: Int?,
        metaJson: String?,
        nowMs: Long,
    ): MlFeedbackEntry? {
        // The label is checked before any database access, so an invalid value throws without
        // touching either table. A null label means "clear".
        require(label == null || MlFeedbackLabels.isValid(label)) {
            "ml_feedback.label must be 0 or 1, got $label"
        }
        // An unknown record id returns null early, and in that case any existing feedback rows are
        // left untouched.
        val rec = session.query(
            "SELECT app_pkg, \"key\", title, text, big_text, ml_json FROM notification_records WHERE id = ?",
            listOf(recordId),
        ).firstOrNull() ?: return null

        // The delete and the insert run in one transaction block, so replacing a label is a single
        // unit of work.
        return session.transaction {
            session.execute("DELETE FROM ml_feedback WHERE record_id = ?", listOf(recordId))
            // A cleared label ends after the delete, and the transaction yields null.
            if (label == null) return@transaction null
            // Missing or malformed ml_json, or a missing key, gives score -1.0 and version 0. For
            // example, {"score":0.82} gives 0.82 and version 0.
            val savedScore = runCatching {
                JSONObject(rec.string("ml_json") ?: "{}").optDouble("score", -1.0)
            }.getOrDefault(-1.0)
            val savedVersion = runCatching {
                JSONObject(rec.string("ml_json") ?: "{}").optLong("modelVersion", 0L)
            }.getOrDefault(0L)
            // The hash is taken over the UTF-8 bytes of the text built from title, text and
            // big_text, so identical text always gives the same hash.
            val sha = AiModelIntegrity.sha256Hex(
                AiTokenizer.scoringText(rec.string("title"), rec.string("text"), rec.string("big_text"))
                    .toByteArray(Charsets.UTF_8),
            )
            // insert returns the new rowid, which becomes the entry id.
            val id = session.insert(
                "INSERT INTO ml_feedback(record_id, notification_key, label, package_name, text_sha256, score, model_version, created_at, meta_json) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)",
                listOf(
                    recordId,
                    rec.string("key").orEmpty(),
                    label,
                    rec.string("app_pkg").orEmpty(),
                    sha,
                    savedScore,
                    savedVersion,
                    nowMs,
                    metaJson,
                ),
            )
            // The entry is built from the values just written rather than read back. The score is
            // narrowed to Float here.
            MlFeedbackEntry(
                id = id,
                recordId = recordId,
                notificationKey = rec.string("key").orEmpty(),
                label = label,
                packageName = rec.string("app_pkg").orEmpty(),
                textSha256 = sha,
                score = savedScore.toFloat(),
                modelVersion = savedVersion,
                createdAt = nowMs,
                metaJson = metaJson,
            )
        }
    }

    override fun remove(recordId: Long): Boolean =
        session.execute("DELETE FROM ml_feedback WHERE record_id = ?", listOf(recordId)) > 0

    override fun count(): Int =
        session.query("SELECT COUNT(*) AS n FROM ml_feedback").firstOrNull()?.int("n") ?: 0

    override fun countByLabel(): Map<Int, Int> {
        // Both labels are pre-seeded with 0, so the map always has NORMAL and SPAM first. Other
        // stored label values are appended after them, and rows with a null label are skipped.
        val out = linkedMapOf(MlFeedbackLabels.NORMAL to 0, MlFeedbackLabels.SPAM to 0)
        session.query("SELECT label, COUNT(*) AS n FROM ml_feedback GROUP BY label")
            .forEach { row -> row.int("label")?.let { out[it] = row.int("n") ?: 0 } }
        return out
    }

    /**
     * The limit is clamped to the range 1..500, so 0 becomes 1 and 1000 becomes 500. Results are
     * newest first, with id breaking ties.
     */
    override fun all(limit: Int): List<MlFeedbackEntry> =
        session.query(
            "SELECT * FROM ml_feedback ORDER BY created_at DESC, id DESC LIMIT ?",
            listOf(limit.coerceIn(1, 500)),
        ).map(::rowOf)

    /**
     * Returns the number of rows deleted.
     */
    override fun clearAll(): Int = session.execute("DELETE FROM ml_feedback")

    /**
     * score is read through raw so a fractional value keeps its fraction; long would truncate it.
     * A missing score gives -1f, which matches the default used in set.
     */
    private fun rowOf(row: SqlRow) = MlFeedbackEntry(
        id = row.long("id") ?: 0L,
        recordId = row.long("record_id") ?: 0L,
        notificationKey = row.string("notification_key").orEmpty(),
        label = row.int("label") ?: 0,
        packageName = row.string("package_name").orEmpty(),
        textSha256 = row.string("text_sha256").orEmpty(),
        score = (row.raw("score") as? Number)?.toFloat() ?: -1f,
        modelVersion = row.long("model_version") ?: 0L,
        createdAt = row.long("created_at") ?: 0L,
        metaJson = row.string("meta_json"),
    )

    private companion object {
        const val TABLE: String = "ml_feedback"
    }
}
