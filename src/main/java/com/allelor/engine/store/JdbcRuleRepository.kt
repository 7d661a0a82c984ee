/*
 * Reads and writes rules in the `rules` table, encoding and decoding each one through RuleJson.
 * Reads use only the json column. Upsert writes the json and the scalar columns in one statement.
 * setDisabled goes through get and then upsert.
 */
package com.allelor.engine.store

import com.allelor.engine.json.RuleJson
import com.allelor.engine.model.Rule
import org.json.JSONObject

/** JDBC [RuleRepository]. Each rule is stored whole as JSON in `json`; the scalar
 *  columns mirror some of its fields. */
class JdbcRuleRepository(private val db: JdbcDatabase) : RuleRepository {

    /**
     * Rows come back in ascending id order, and each json text is parsed into a JSONObject before
     * decoding.
     */
    override fun all(): List<Rule> = db.query("SELECT json FROM rules ORDER BY id") {
        RuleJson.decode(JSONObject(it.getString(1)))
    }

    override fun get(id: Int): Rule? =
        db.query("SELECT json FROM rules WHERE id = ?", id) { RuleJson.decode(JSONObject(it.getString(1))) }.firstOrNull()

    override fun upsert(rule: Rule) {
        val json = RuleJson.encode(rule).toString()
        // When the id already exists, every column is overwritten from the new row, which keeps
        // the scalar columns and json in step; disable is stored as 1 or 0.
        db.update(
            """
            INSERT INTO rules(id, description, disable, priority, lastModifyTime, versionCode, json)
            VALUES(?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT(id) DO UPDATE SET
              description = excluded.description,
              disable = excluded.disable,
              priority = excluded.priority,
              lastModifyTime = excluded.lastModifyTime,
              versionCode = excluded.versionCode,
              json = excluded.json
            """.trimIndent(),
            rule.id, rule.description, if (rule.disable) 1 else 0, rule.priority,
            rule.lastModifyTime, rule.versionCode, json,
        )
    }

    override fun setDisabled(id: Int, disabled: Boolean) {
        // An unknown id returns without writing anything.
        val current = get(id) ?: return
        upsert(current.copy(disable = disabled))
    }

    override fun delete(id: Int) {
        db.update("DELETE FROM rules WHERE id = ?", id)
    }

    /**
     * COALESCE makes an empty table yield 1; a highest id of 7 yields 8.
     */
    override fun nextId(): Int =
        db.query("SELECT COALESCE(MAX(id), 0) + 1 FROM rules") { it.getInt(1) }.first()

    override fun count(): Int = db.query("SELECT COUNT(*) FROM rules") { it.getInt(1) }.first()
}
