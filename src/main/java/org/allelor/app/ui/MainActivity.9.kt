package org.allelor.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.allelor.app.R
import org.allelor.app.contract.Rule
import org.allelor.app.databinding.ActivityMainBinding
import org.allelor.app.databinding.PageRulesBinding
import org.allelor.app.databinding.PageSettingsBinding

class MainActivity : NfActivity() {

    companion object

    private lateinit var binding: ActivityMainBinding
    private lateinit var rulesAdapter: RulesAdapter
    private lateinit var rulesPage: PageRulesBinding
    private lateinit var settingsPage: PageSettingsBinding
    private var showOngoing = false
    private var suppressSwitches = false
    private var rules: List<Rule> = emptyList()
    private var rulesFilter: RulesFilterMode = RulesFilterMode.ALL
    private var timelineScope: TimelineScope = TimelineScope.ALL

    private fun renderRules() {
        // Chip counts use the full rule list, not the filtered one.
        val shown = rulesFilter.filter(rules)
        rulesAdapter.submit(shown)
        styleFilterChip(
            rulesPage.rulesFilterAll,
            getString(R.string.nf_chip_count, getString(R.string.nf_rules_filter_all), RulesFilterMode.ALL.count(rules)),
            rulesFilter == RulesFilterMode.ALL,
        )
        styleFilterChip(
            rulesPage.rulesFilterCustom,
            getString(R.string.nf_chip_count, getString(R.string.nf_rules_filter_custom), RulesFilterMode.CUSTOM.count(rules)),
            rulesFilter == RulesFilterMode.CUSTOM,
        )
        styleFilterChip(
            rulesPage.rulesFilterDisabled,
            getString(R.string.nf_chip_count, getString(R.string.nf_rules_filter_disabled), RulesFilterMode.DISABLED.count(rules)),
            rulesFilter == RulesFilterMode.DISABLED,
        )
        // The empty state stays hidden while the loading indicator is still showing.
        val loading = rulesPage.rulesLoading.isVisible
        // No rules at all shows rulesEmpty; rules hidden by the filter show rulesFilterEmpty. The
        // two never show together.
        rulesPage.rulesEmpty.isVisible = rules.isEmpty() && !loading
        rulesPage.rulesFilterEmpty.isVisible = rules.isNotEmpty() && shown.isEmpty()
        rulesPage.rulesList.isVisible = shown.isNotEmpty()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the string keys are saved, not the enum values.
        outState.putString("rules_filter", rulesFilter.key)
        outState.putString("timeline_scope", timelineScope.key)
    }

    private fun bindSettingsPage() {
        settingsPage.settingsRowFilterEnabled.setOnClickListener(null)
        settingsPage.settingsFilterEnabledSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (suppressSwitches) return@setOnCheckedChangeListener
            // Tied to lifecycleScope, so the write is cancelled if the activity is destroyed
            // first.
            lifecycleScope.launch { applyFilterEnabled(this@MainActivity, isChecked) }
            // The banner updates immediately instead of waiting for the launched write to finish.
            settingsPage.settingsBannerPaused.isVisible = !isChecked
        }
        settingsPage.settingsRowShowOngoing.setOnClickListener(null)
        settingsPage.settingsShowOngoingSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (suppressSwitches) return@setOnCheckedChangeListener
            applyShowOngoing(isChecked)
        }
        settingsPage.settingsRowRetention.setOnClickListener { chooseRetention() }
        settingsPage.settingsRowTheme.setOnClickListener {
            startActivity(Intent(this, ThemeActivity::class.java))
        }
        settingsPage.settingsRowExcludedApps.setOnClickListener {
            startActivity(Intent(this, ExcludeAppsActivity::class.java))
        }
        settingsPage.settingsRowConversation.setOnClickListener {
            startActivity(Intent(this, ConversationWhitelistActivity::class.java))
        }
        settingsPage.settingsRowImportExport.setOnClickListener { showImportExportSheet() }
        settingsPage.settingsRowSampleExport.setOnClickListener {
            startActivity(Intent(this, SampleExportActivity::class.java))
        }
        settingsPage.settingsRowAbout.setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }
        settingsPage.settingsRowCheckUpdate.setOnClickListener { checkForUpdate() }
        settingsPage.settingsRowAi.setOnClickListener {
            startActivity(Intent(this, AiSettingsActivity::class.java))
        }
        // The row click opens the screen; the Switch toggles directly.
        settingsPage.settingsAiSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (suppressSwitches) return@setOnCheckedChangeListener
            // The new state is stored before renderAiRow, so the row reflects the toggle; warm-up
            // runs only when enabling.
            AiStatus.controller(this).setEnabled(isChecked)
            renderAiRow()
            if (isChecked) lifecycleScope.launch { AiStatus.warmUp(this@MainActivity) }
        }
    }

    private fun loadSettings() {
        lifecycleScope.launch {
            // Programmatic isChecked writes below fire the switch listeners; this flag makes them
            // return early so loading does not write the stored values back or re-run their side
            // effects.
            suppressSwitches = true
            settingsPage.settingsFilterEnabledSwitch.isChecked = settingBool("filter_enabled", true)
            // The banner shows only when filtering is off; an unset value counts as on, so the
            // banner stays hidden.
            settingsPage.settingsBannerPaused.isVisible = !settingBool("filter_enabled", true)
            settingsPage.settingsPriorityNotifySwitch.isChecked = settingBool("priority_notify_enabled", false)
            settingsPage.settingsTtsSwitch.isChecked = settingBool("tts_enabled", false)
            val newShowOngoing = settingBool("show_ongoing", false)
            // Compared before showOngoing is overwritten; the timeline is re-rendered only when
            // the stored value actually differs.
            val changed = newShowOngoing != showOngoing
            showOngoing = newShowOngoing
            settingsPage.settingsShowOngoingSwitch.isChecked = showOngoing
            settingsPage.settingsRetentionValue.text =
                retentionLabel(setting("history_retention_days", "7"))
            settingsPage.settingsThemeValue.text =
                getString(ThemeMode.from(setting("theme_mode", "system")).labelRes)
            settingsPage.settingsFilterEnabledSwitch.contentDescription =
                getString(R.string.nf_settings_filter_enabled)
            settingsPage.settingsPriorityNotifySwitch.contentDescription =
                getString(R.string.nf_settings_priority_notify)
            settingsPage.settingsTtsSwitch.contentDescription =
                getString(R.string.nf_settings_tts)
            settingsPage.settingsShowOngoingSwitch.contentDescription =
                getString(R.string.nf_settings_show_ongoing)
            // Cleared only after every switch is set, so later user toggles are applied again.
            suppressSwitches = false
            if (changed) renderTimeline()
            renderAiRow()
            renderConversationRow()
            renderUpdateRow()
        }
    }

    /**
     * The AI header and row are always visible; the row content is only
     * refreshed when a snapshot can be read.
     */
    private fun renderAiRow() {
        settingsPage.settingsGroupAiHeader.visibility = View.VISIBLE
        settingsPage.settingsRowAi.visibility = View.VISIBLE
        // A failed snapshot read leaves the row as last rendered, but the header and row stay
        // visible.
        val snapshot = runCatching { AiStatus.snapshot(this) }.getOrNull() ?: return
        applyAiRow(snapshot)
        keepAiRowFresh(snapshot)
    }

}
