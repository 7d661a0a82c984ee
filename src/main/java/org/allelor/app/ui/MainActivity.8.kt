package org.allelor.app.ui

import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.coroutines.launch
import org.allelor.app.R
import org.allelor.app.contract.HitRecord
import org.allelor.app.contract.Rule
import org.allelor.app.databinding.ActivityMainBinding
import org.allelor.app.databinding.PageRulesBinding

class MainActivity : NfActivity() {
  private lateinit var binding: ActivityMainBinding
  private lateinit var rulesPage: PageRulesBinding
  private lateinit var rulesAdapter: RulesAdapter
  private lateinit var filterAppsAdapter: FilterOptionsAdapter
  private lateinit var filterRulesAdapter: FilterOptionsAdapter

  private var rules: List<Rule> = emptyList()
  private var rulesFilter = RulesFilterMode.ALL
  private var hits: List<HitRecord> = emptyList()
  private var draftFilter = HistoryFilterState()
  private var filterTab = 0
  private val snackbarHide = Runnable { binding.mainSnackbar.visibility = View.GONE }

  fun renderFilterLists() {
    // A filterTab of 0 selects the apps tab; any other value shows the rules tab.
    val appsActive = filterTab == 0
    binding.mainFilterAppList.visibility = if (appsActive) View.VISIBLE else View.GONE
    binding.mainFilterRuleList.visibility = if (appsActive) View.GONE else View.VISIBLE
    val appsColor = ContextCompat.getColor(
      this,
      if (appsActive) R.color.brand_primary else R.color.text_secondary,
    )
    val rulesColor = ContextCompat.getColor(
      this,
      if (appsActive) R.color.text_secondary else R.color.brand_primary,
    )
    binding.mainFilterTabApps.setTextColor(appsColor)
    binding.mainFilterTabRules.setTextColor(rulesColor)
    binding.mainFilterTabApps.background = if (appsActive) getDrawable(R.drawable.bg_pill) else null
    binding.mainFilterTabRules.background = if (appsActive) null else getDrawable(R.drawable.bg_pill)

    // One option per distinct package, in first-seen order; the label comes from the first hit for
    // that package and falls back to the package name when that label is null.
    val appOptions = hits.map { it.packageName }.distinct().map { pkg ->
      FilterOption(
        key = pkg,
        label = hits.find { it.packageName == pkg }?.appLabel ?: pkg,
        detail = pkg,
        checked = draftFilter.packages.contains(pkg),
      )
    }
    filterAppsAdapter.submit(appOptions)

    val ruleOptions = rules.map { rule ->
      FilterOption(
        key = rule.id,
        label = rule.name,
        detail = Texts.actionSummary(rule),
        checked = draftFilter.ruleIds.contains(rule.id),
      )
    }
    filterRulesAdapter.submit(ruleOptions)

    // The apps count is the number of distinct packages in the history, and the rules count is all
    // rules, not the checked ones.
    binding.mainFilterTabApps.text = "${getString(R.string.nf_filter_tab_apps)} ${appOptions.size}"
    binding.mainFilterTabRules.text = "${getString(R.string.nf_filter_tab_rules)} ${rules.size}"
    // Only the active tab's list decides whether the empty message shows.
    val empty = if (appsActive) appOptions.isEmpty() else rules.isEmpty()
    binding.mainFilterEmpty.visibility = if (empty) View.VISIBLE else View.GONE
    binding.mainFilterEmpty.setText(
      if (appsActive) R.string.nf_filter_no_apps else R.string.nf_filter_no_rules,
    )
  }

  private fun showSnackbar(
    text: String,
    actionLabel: String? = null,
    action: (() -> Unit)? = null,
  ) {
    binding.mainSnackbar.visibility = View.VISIBLE
    binding.mainSnackbarText.text = text
    binding.mainSnackbarAction.visibility =
      if (actionLabel != null) View.VISIBLE else View.GONE
    binding.mainSnackbarAction.text = actionLabel ?: ""
    // The listener is replaced on every call, so tapping runs only the latest message's action and
    // then hides the bar.
    binding.mainSnackbarAction.setOnClickListener {
      action?.invoke()
      binding.mainSnackbar.visibility = View.GONE
    }
    // Clearing a pending hide first gives each new message the full 4000 ms, so an earlier
    // message's timer cannot hide this one early.
    binding.mainSnackbar.removeCallbacks(snackbarHide)
    binding.mainSnackbar.postDelayed(snackbarHide, 4000)
  }

  private fun bindRulesPage() {
    rulesPage.rulesNewBtn.setOnClickListener { openRuleEditor(null) }
    rulesPage.rulesEmptyNew.setOnClickListener { openRuleEditor(null) }
    rulesPage.rulesErrorRetry.setOnClickListener {
      rulesPage.rulesError.visibility = View.GONE
      rulesPage.rulesLoading.visibility = View.VISIBLE
    }
    rulesAdapter = RulesAdapter(
      onTap = { rule -> openRuleEditor(rule.id) },
      onToggleEnabled = { rule, enabled ->
        lifecycleScope.launch { toggleRuleEnabled(this@MainActivity, rule, enabled) }
      },
    )
    rulesPage.rulesList.layoutManager = LinearLayoutManager(this)
    rulesPage.rulesList.adapter = rulesAdapter
    // Initial layout: loading state.
    rulesPage.rulesLoading.visibility = View.VISIBLE
  }

  private fun bindRulesFilter() {
    rulesPage.rulesFilterAll.setOnClickListener {
      // Tapping the current mode does nothing, which avoids a redundant re-render.
      if (rulesFilter != RulesFilterMode.ALL) {
        rulesFilter = RulesFilterMode.ALL
        renderRules()
      }
    }
    rulesPage.rulesFilterCustom.setOnClickListener {
      if (rulesFilter != RulesFilterMode.CUSTOM) {
        rulesFilter = RulesFilterMode.CUSTOM
        renderRules()
      }
    }
    rulesPage.rulesFilterDisabled.setOnClickListener {
      if (rulesFilter != RulesFilterMode.DISABLED) {
        rulesFilter = RulesFilterMode.DISABLED
        renderRules()
      }
    }
  }

}
