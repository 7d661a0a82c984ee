package org.allelor.app.ui

import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.allelor.app.R
import org.allelor.app.databinding.ActivityMainBinding

class MainActivity : NfActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Bottom-bar index: 0 is the timeline (sheet collapsed), 1 is rules, 2 is settings.
     */
    private var selectedTab = 0
    private var filterTab = 0
    private var timelineAdapter: TimelineAdapter? = null
    private var committedFilter = HistoryFilterState()
    private var draftFilter = HistoryFilterState()

    // --- 底栏 Tab ---
    private fun bindTabs() {
        binding.mainTabTimeline.setOnClickListener { collapseSheet() }
        binding.mainTabRules.setOnClickListener { expandSheet(0) }
        binding.mainTabSettings.setOnClickListener { expandSheet(1) }
    }

    /**
     * Takes the pager page of the expanded sheet, or null when it is collapsed. Pager page 0 maps
     * to tab 1 and any other page to tab 2. Groups are collapsed and rows resubmitted only when
     * the tab actually changes.
     */
    private fun updateTabs(expandedPage: Int?) {
        val page = when (expandedPage) {
            null -> 0
            0 -> 1
            else -> 2
        }
        if (page != selectedTab) {
            selectedTab = page
            collapseGroups()
            // Skipped until the adapter exists.
            if (timelineAdapter != null) submitTimelineRows()
        }
        styleTab(binding.mainTabTimelineIcon, binding.mainTabTimelineLabel, selectedTab == 0)
        styleTab(binding.mainTabRulesIcon, binding.mainTabRulesLabel, selectedTab == 1)
        styleTab(binding.mainTabSettingsIcon, binding.mainTabSettingsLabel, selectedTab == 2)
        // Any tab other than settings, including the timeline, shows the rules title.
        binding.mainSheetTitle.setText(
            if (selectedTab == 2) R.string.nf_tab_settings else R.string.nf_tab_rules
        )
    }

    private fun styleTab(icon: ImageView, label: TextView, selected: Boolean) {
        val color = ContextCompat.getColor(
            this,
            if (selected) R.color.brand_primary else R.color.text_secondary
        )
        icon.setColorFilter(color)
        label.setTextColor(color)
        label.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
    }

    // --- 底栏抽屉滑动 ---
    private fun bindSheet() {
        binding.mainCollapseBtn.setOnClickListener { collapseSheet() }
        getSheetHost().bind(
            binding.mainSheet,
            binding.mainSheetScrim,
            binding.mainTabBar,
            listOf(binding.mainSheetHandle, binding.mainActionBar)
        )
        getSheetHost().setOnDragStarted { hideFabForSheet() }
        getSheetHost().setOnExpanded { onSheetExpanded() }
        getSheetHost().setOnCollapsed { onSheetCollapsed() }
    }

    private fun onSheetExpanded() {
        binding.mainFab.visibility = View.GONE
        binding.mainFabGroup.visibility = View.GONE
        binding.mainFabScrim.visibility = View.GONE
        // Re-read the pager so the highlighted tab matches the page the sheet settled on.
        updateTabs(binding.mainPager.currentItem)
    }

    private fun onSheetCollapsed() {
        collapseGroups()
        if (timelineAdapter != null) submitTimelineRows()
        // Only the main FAB comes back; its group and scrim stay hidden until it is tapped again.
        binding.mainFab.visibility = View.VISIBLE
        updateTabs(null)
    }

    private fun hideFabForSheet() {
        binding.mainFab.visibility = View.GONE
        binding.mainFabGroup.visibility = View.GONE
        binding.mainFabScrim.visibility = View.GONE
    }

    private fun expandSheet(page: Int) {
        // The pager is switched without animation and the tabs updated before expanding, so the
        // sheet opens on the chosen page.
        binding.mainPager.setCurrentItem(page, false)
        hideFabForSheet()
        updateTabs(page)
        getSheetHost().expand()
    }

    private fun collapseSheet() {
        getSheetHost().collapse()
    }

    // --- FAB ---
    private fun bindFab() {
        binding.mainSheetScrim.setOnClickListener { collapseSheet() }
        binding.mainFab.setOnClickListener {
            if (binding.mainFabGroup.visibility == View.VISIBLE) closeFabGroup() else openFabGroup()
        }
        binding.mainFabNewRule.setOnClickListener {
            closeFabGroup()
            openRuleEditor(null)
        }
        binding.mainFabPaste.setOnClickListener {
            closeFabGroup()
            pasteImport()
        }
        binding.mainFabExclude.setOnClickListener {
            closeFabGroup()
            startActivity(Intent(this, ExcludeAppsActivity::class.java))
        }
        binding.mainFabClose.setOnClickListener { closeFabGroup() }
        binding.mainFabScrim.setOnClickListener { closeFabGroup() }
    }

    private fun openFabGroup() {
        binding.mainFabGroup.visibility = View.VISIBLE
        binding.mainFabScrim.visibility = View.VISIBLE
        // Raise the scrim first and the FAB last, leaving the FAB on top so it can still close the
        // group.
        binding.mainFabScrim.bringToFront()
        binding.mainFabGroup.bringToFront()
        binding.mainFab.bringToFront()
    }

    private fun closeFabGroup() {
        binding.mainFabGroup.visibility = View.GONE
        binding.mainFabScrim.visibility = View.GONE
    }

    // --- 筛选面板 ---
    private fun bindFilterPanel() {
        binding.mainFilterClose.setOnClickListener { closeFilterPanel() }
        binding.mainFilterDone.setOnClickListener { applyFilter() }
        binding.mainFilterTabApps.setOnClickListener {
            filterTab = 0
            renderFilterLists()
        }
        binding.mainFilterTabRules.setOnClickListener {
            filterTab = 1
            renderFilterLists()
        }
    }

    private fun openFilterPanel() {
        // Edits go to the draft, which starts from the committed state each time the panel opens.
        draftFilter = committedFilter
        filterTab = 0
        binding.mainFilterPanel.visibility = View.VISIBLE
        binding.mainFilterPanel.bringToFront()
        renderFilterLists()
    }

    private fun closeFilterPanel() {
        binding.mainFilterPanel.visibility = View.GONE
        // Closing without Done drops the draft edits.
        draftFilter = committedFilter
    }

    private fun applyFilter() {
        committedFilter = draftFilter
        binding.mainFilterPanel.visibility = View.GONE
        collapseGroups()
        renderTimeline()
    }

}
