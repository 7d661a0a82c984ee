package org.allelor.app.contract

import kotlinx.coroutines.flow.Flow
import org.json.JSONException

interface RuleStore {
    fun observeRules(): Flow<List<Rule>>
    suspend fun listRules(): List<Rule>
    suspend fun getRule(id: String): Rule?
    suspend fun setEnabled(id: String, enabled: Boolean)
    /**
     * Only upsertRule and exportJson declare exceptions; importJson reports its outcome through
     * the returned ImportResult. upsertRule returns the id the saved rule is listed under.
     */
    @Throws(ValidationException::class) suspend fun upsertRule(rule: Rule): String
    suspend fun deleteRule(id: String)
    @Throws(JSONException::class) suspend fun exportJson(includeText: Boolean): String
    suspend fun importJson(json: String, onConflict: ConflictPolicy): ImportResult
}
