package org.allelor.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager2.widget.ViewPager2
import kotlinx.coroutines.launch
import org.allelor.app.R
import org.allelor.app.contract.HitRecord
import org.allelor.app.data.TimelineGroup
import org.allelor.app.databinding.ActivityMainBinding
import org.allelor.app.databinding.PageRulesBinding
import org.allelor.app.databinding.PageSettingsBinding
import org.allelor.app.host.CaptureStatusBridge

class MainActivity : NfActivity() {

    companion object

    private lateinit var binding: ActivityMainBinding
    private lateinit var filterAppsAdapter: FilterOptionsAdapter
    private lateinit var filterRulesAdapter: FilterOptionsAdapter
    private lateinit var rulesPage: PageRulesBinding
    private var settingsPage: PageSettingsBinding? = null
    private var suppressSwitches = false
    private lateinit var timelineAdapter: TimelineAdapter
    private var timelineHasMore = false
    private var timelineLoadingMore = false
    private var timelineLoadedItems = 30

    private var rulesFilter = RulesFilterMode.ALL
    private var timelineScope = TimelineScope.ALL
    private var draftFilter = HistoryFilterState()
    /**
     * Registered as a property initializer because result launchers must be registered before the
     * activity starts; the result is discarded.
     */
    private val ruleEditLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    /**
     * Latest feedback label per notification event, loaded asynchronously.
     * Null until the first load completes.
     */
    private var feedbackLabels: Map<Long, Int>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // On a first launch savedInstanceState is null, so from() receives null.
        rulesFilter = RulesFilterMode.from(savedInstanceState?.getString("rules_filter"))
        timelineScope = TimelineScope.from(savedInstanceState?.getString("timeline_scope"))

        timelineAdapter = TimelineAdapter(
            onOpen = { hit -> startActivity(HitDetailActivity.intent(this, hit.eventId)) },
            onRestore = { hit -> restoreHit(hit) },
            onActiveAlias = { _ ->
                showSnackbar(getString(R.string.nf_detail_not_restorable))
            },
            onEdit = { hit -> ruleEditLauncher.launch(RuleEditActivity.intentForHit(this, hit)) },
            onViewAppeal = { hit -> startActivity(HitDetailActivity.intent(this, hit.eventId)) },
            onFeedback = { hit -> promptFeedback(hit) },
            // Collapse or expand an app group.
            onGroupToggle = { group -> toggleGroup(group) },
        )
        binding.timelineList.layoutManager = LinearLayoutManager(this)
        binding.timelineList.adapter = timelineAdapter
        // Infinite scroll: load more rows as the user nears the bottom.
        binding.timelineList.addOnScrollListener(object : androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: androidx.recyclerview.widget.RecyclerView, dx: Int, dy: Int) {
                // onScrolled fires many times during one fling, so without this guard every call
                // while a page is still loading would grow the window again.
                if (!timelineHasMore || timelineLoadingMore) return
                val lm = binding.timelineList.layoutManager as LinearLayoutManager
                val lastVisible = lm.findLastVisibleItemPosition()
                // For example, with 40 rows a load starts once position 35 or later is visible.
                val total = timelineAdapter.itemCount
                // Load when within 5 rows of the end
                if (lastVisible >= total - 5) {
                    timelineLoadingMore = true
                    // The window grows in steps of 30 rows: 30, then 60, then 90.
                    timelineLoadedItems += 30
                    loadTimelineRows()
                }
            }
        })

        rulesPage = PageRulesBinding.inflate(layoutInflater, binding.mainPager, false)
        settingsPage = PageSettingsBinding.inflate(layoutInflater, binding.mainPager, false)

        bindRulesPage()
        bindRulesFilter()
        bindSettingsPage()

        binding.mainPager.adapter = PagerAdapter()
        // Pages up to two positions away stay attached instead of being rebuilt when swiped back
        // into view.
        binding.mainPager.offscreenPageLimit = 2
        binding.mainPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateTabs(position)
                // Refresh the AI row when the settings page is shown.
                if (position == 1 && settingsPage != null) {
                    // runCatching keeps a failing render from crashing the page change.
                    runCatching { renderAiRow() }
                }
            }
        })

        // Each toggle replaces draftFilter with a new state and redraws both lists.
        filterAppsAdapter = FilterOptionsAdapter { id ->
            draftFilter = draftFilter.togglePackage(id)
            renderFilterLists()
        }
        filterRulesAdapter = FilterOptionsAdapter { id ->
            draftFilter = draftFilter.toggleRule(id)
            renderFilterLists()
        }
        binding.mainFilterAppList.layoutManager = LinearLayoutManager(this)
        binding.mainFilterAppList.adapter = filterAppsAdapter
        binding.mainFilterRuleList.layoutManager = LinearLayoutManager(this)
        binding.mainFilterRuleList.adapter = filterRulesAdapter

        bindTabs()
        bindSheet()
        bindFab()
        bindFilterPanel()
        // Bind timeline, filter and update controls before observeData()/refreshStats().
        bindTimeline()
        bindTimelineFilter()
        bindUpdateChecker()
        // Show the loading row.
        binding.timelineLoading.visibility = View.VISIBLE
        applyDebugState()
        observeData()
        refreshStats()
        updateTabs(null)

        // Opened with the update extra: show the settings sheet and check for updates.
        if (intent?.getBooleanExtra("open_update", false) == true) {
            // The activity keeps its intent across recreation, so removing the extra stops the
            // sheet and update check from firing again after a rotation.
            intent.removeExtra("open_update")
            // Post so it runs after the initial layout
            binding.mainSheet.post {
                expandSheet(1)
                checkForUpdate()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        refreshStats()
        CaptureStatusBridge.refresh(this)
        if (settingsPage != null) {
            // The flag is raised only around renderAiRow, not around the conversation and update
            // rows.
            suppressSwitches = true
            // runCatching absorbs any exception from renderAiRow, so suppressSwitches is always
            // cleared on the next line.
            runCatching { renderAiRow() }
            suppressSwitches = false
            runCatching { renderConversationRow() }
            runCatching { renderUpdateRow() }
        }
        // Resume a pending install.
        settingsPage?.let { runCatching { resumePendingInstall() } }
        // Refresh feedback labels.
        if (::timelineAdapter.isInitialized) refreshFeedbackLabels()
    }

    /**
     * Loads the latest feedback label per event, then re-renders the timeline.
     */
    private fun refreshFeedbackLabels() {
        // lifecycleScope cancels this load when the activity is destroyed. Each resume starts
        // another load, and the last one to finish sets the labels.
        lifecycleScope.launch {
            feedbackLabels = AiFeedbackFlow.labels(this@MainActivity)
            renderTimeline()
        }
    }

}
