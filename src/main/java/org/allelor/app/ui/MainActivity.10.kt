package org.allelor.app.ui

import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.allelor.app.R
import org.allelor.app.contract.ConflictPolicy
import org.allelor.app.contract.Rule
import org.allelor.app.databinding.ActivityMainBinding
import org.allelor.app.databinding.PageSettingsBinding

class MainActivity : NfActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var settingsPage: PageSettingsBinding
    private var rules: List<Rule> = emptyList()
    private var suppressSwitches = false

    private var aiRowRefresh: Job? = null

    private val exportLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri -> if (uri != null) exportTo(uri) }
    private val importLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> if (uri != null) importFrom(uri) }

    fun applyAiRow(snap: AiSnapshot) {
        // The flag is raised only while the switch is set from code, so anything that reads it can
        // tell this update from a user toggle.
        suppressSwitches = true
        // The switch shows as on only when the snapshot is enabled and AiUi does not force it off.
        settingsPage.settingsAiSwitch.isChecked = snap.enabled && !AiUi.forcesOff(snap)
        settingsPage.settingsAiSwitch.isEnabled = AiUi.switchEnabled(snap)
        suppressSwitches = false

        settingsPage.settingsAiValue.text = when (AiUi.rowState(snap)) {
            AiRowState.ENABLED -> getString(
                R.string.nf_settings_ai_enabled_model,
                AiUi.thresholdLabel(snap.threshold),
                AiUi.modelVersionShort(snap),
            )
            AiRowState.OFF -> getString(R.string.nf_settings_ai_off)
            AiRowState.UNAVAILABLE -> getString(
                R.string.nf_settings_ai_unavailable,
                snap.error?.title ?: "模型缺失",
                snap.error?.code ?: "E_ML_MODEL_MISSING",
            )
        }
    }

    /** Keeps the AI row refreshing only while the runtime still needs it. */
    private fun keepAiRowFresh(snap: AiSnapshot) {
        // Once the runtime no longer needs refreshing, the running loop is cancelled and cleared.
        if (!AiUi.needsRuntimeRefresh(snap)) {
            aiRowRefresh?.cancel()
            aiRowRefresh = null
            return
        }
        // This prevents a second loop from starting while one is still active. A finished or
        // cancelled job gets replaced.
        if (aiRowRefresh?.isActive == true) return
        aiRowRefresh = lifecycleScope.launch {
            aiRowRefreshLoop(snap) { fresh ->
                applyAiRow(fresh)
                settingsPage.settingsAiSwitch.isEnabled = AiUi.switchEnabled(fresh)
            }
        }
    }

    override fun onPause() {
        // The loop stops while the activity is paused. Clearing the job lets keepAiRowFresh start
        // a new one later.
        aiRowRefresh?.cancel()
        aiRowRefresh = null
        super.onPause()
    }

    private fun renderConversationRow() {
        // If the store fails to load, the row keeps its current text.
        val state = runCatching { ConversationWhitelistStore(this).state() }.getOrNull() ?: return
        settingsPage.settingsConversationValue.text = ConversationWhitelistUi.summary(state)
    }

    // ---- settings ----------------------------------------------------------

    private fun setting(key: String, default: String) =
        runCatching { runBlocking { repo.settings.get(key) } }.getOrNull() ?: default
    /**
     * Only "true" counts as true, in any letter case. Any other stored text reads as false.
     */
    private fun settingBool(key: String, default: Boolean) =
        setting(key, if (default) "true" else "false").equals("true", true)
    private fun retentionLabel(v: String?) = "${v ?: "7"} 天"

    private fun chooseRetention() {
        val opts = arrayOf("7 天", "30 天", "90 天")
        val cur = setting("history_retention_days", "7")
        // Any value other than "30" or "90" selects the 7-day option.
        val idx = if (cur == "30") 1 else if (cur == "90") 2 else 0
        AlertDialog.Builder(this).setTitle(R.string.nf_settings_retention)
            .setSingleChoiceItems(opts, idx) { d, which ->
                val v = listOf("7", "30", "90")[which]
                lifecycleScope.launch { repo.settings.set("history_retention_days", v) }
                // The label updates right away, without waiting for the launched write to finish.
                settingsPage.settingsRetentionValue.text = retentionLabel(v)
                d.dismiss()
            }
            .setNegativeButton(R.string.nf_action_cancel, null).show()
    }

    // ---- import / export ----------------------------------------------------

    private fun showImportExportSheet() {
        val items = arrayOf(getString(R.string.nf_io_export), getString(R.string.nf_io_import))
        AlertDialog.Builder(this).setTitle(R.string.nf_sheet_import_export)
            .setItems(items) { _, which ->
                if (which == 0) exportLauncher.launch("notifyzen-rules.json")
                else importLauncher.launch(arrayOf("application/json", "text/plain", "*/*"))
            }
            .setNegativeButton(R.string.nf_action_cancel, null).show()
    }

    private fun exportTo(uri: Uri) {
        lifecycleScope.launch {
            // Any exception here, including from the rule count, shows the failure message.
            runCatching {
                val json = repo.rules.exportJson(false)
                contentResolver.openOutputStream(uri)?.use { it.write(json.toByteArray()) }
                showSnackbar(getString(R.string.nf_io_export_done, repo.rules.listRules().size))
            }.onFailure { showSnackbar(getString(R.string.nf_io_export_failed)) }
        }
    }

    private fun importFrom(uri: Uri) {
        lifecycleScope.launch {
            val json = runCatching { contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) } }.getOrNull()
            // Unreadable or blank content is reported as a failure before the conflict choice is
            // shown.
            if (json.isNullOrBlank()) { showSnackbar(getString(R.string.nf_io_import_failed)); return@launch }
            chooseConflictThenImport(json)
        }
    }

    private fun chooseConflictThenImport(json: String) {
        val items = arrayOf(getString(R.string.nf_io_overwrite), getString(R.string.nf_io_skip), getString(R.string.nf_io_keep_both))
        AlertDialog.Builder(this).setTitle(R.string.nf_io_conflict)
            .setItems(items) { _, which ->
                val p = when (which) { 0 -> ConflictPolicy.OVERWRITE; 1 -> ConflictPolicy.SKIP; else -> ConflictPolicy.KEEP_BOTH }
                importJson(json, p)
            }
            .setNegativeButton(R.string.nf_action_cancel, null).show()
    }

    companion object
}
