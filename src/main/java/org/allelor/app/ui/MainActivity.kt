/*
 * Runs the app's main screen: a timeline of captured notification hits, plus a bottom sheet whose
 * two-page pager holds the rules list and the settings list. observeData subscribes to the
 * repository's hit, rule and capture-state flows through collector objects. renderTimeline then
 * refreshes stats and chips and calls loadTimelineRows, which snapshots scope, filter and rules
 * and builds a page of rows day by day through buildTimelineRows; submitTimelineRows mixes in
 * expanded group children and hands the result to the adapter. The scope, the committed filter and
 * the expanded groups are shared state, and groups are collapsed whenever scope, filter, tab or
 * sheet changes. Settings switches are written in code under suppressSwitches so their listeners
 * do not save values back, and the same screen drives update checking, download and install.
 */
package org.allelor.app.ui

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.allelor.capture.android.NotificationAccessHelper
import com.allelor.capture.store.Grouping
import com.allelor.updater.CheckResult
import com.allelor.updater.UpdateErrorCode
import com.allelor.updater.UpdateInfo
import com.allelor.updater.UpdateSettings
import com.allelor.updater.android.AndroidUpdateChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.allelor.app.R
import org.allelor.app.contract.ConflictPolicy
import org.allelor.app.contract.ErrorCodes
import org.allelor.app.contract.HitFilter
import org.allelor.app.contract.HitRecord
import org.allelor.app.contract.RestoreState
import org.allelor.app.contract.Rule
import org.allelor.app.contract.ValidationException
import org.allelor.app.data.Repository
import org.allelor.app.data.RepositoryProvider
import org.allelor.app.data.TimelineGroup
import org.allelor.app.data.TimelineRow
import org.allelor.app.databinding.ActivityMainBinding
import org.allelor.app.databinding.PageRulesBinding
import org.allelor.app.databinding.PageSettingsBinding
import org.allelor.app.host.CaptureStatusBridge
import org.allelor.app.host.HostSettings
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns every view binding, the list adapters and the rendering state for the timeline, the rules
 * page and the settings page; all of it is touched on the main thread through lifecycleScope
 * coroutines.
 */
class MainActivity : NfActivity() {
    /**
     * TAB_* index the three bottom-bar tabs and PAGE_* index the two pager pages; updateTabs
     * translates a pager page (or null for a collapsed sheet) into a tab.
     */
    companion object {
        private const val TAB_TIMELINE = 0
        private const val TAB_RULES = 1
        private const val TAB_SETTINGS = 2
        private const val PAGE_RULES = 0
        private const val PAGE_SETTINGS = 1
        private const val STATE_RULES_FILTER = "rules_filter"
        private const val STATE_TIMELINE_SCOPE = "timeline_scope"
        /**
         * buildTimelineRows walks at most this many distinct local days, newest first, so older
         * history never appears even when more rows are requested.
         */
        private const val MAX_TIMELINE_DAYS = 7
        private const val TIMELINE_QUERY_LIMIT = 500
        /**
         * Number of rows each scroll-triggered load adds to the requested total, e.g. 30 → 60 →
         * 90.
         */
        private const val TIMELINE_PAGE_SIZE = 30
        private const val AI_ROW_REFRESH_INTERVAL_MS = 500L
        private const val AI_ROW_REFRESH_TICKS = 60
        /**
         * onCreate reads this extra and onSaveInstanceState writes its keys using the same literal
         * strings as these constants.
         */
        const val EXTRA_OPEN_UPDATE = "open_update"
        const val EXTRA_SAVED_RULE_ID = "saved_rule_id"
        /**
         * Requested row count restored when loadTimelineRows is called with reset = true; it has
         * the same value as the scroll step.
         */
        private const val TIMELINE_PAGE_ITEMS = 30
        // Upper bound on rows fetched per query for one day.
        private const val GROUP_PARENT_LIMIT = 500
    }

    /**
     * Read from RepositoryProvider.current on every access rather than cached, so each use sees
     * whichever repository the provider holds at that moment.
     */
    val repo: Repository get() = RepositoryProvider.current
    lateinit var binding: ActivityMainBinding
    lateinit var rulesPage: PageRulesBinding
    private lateinit var settingsPage: PageSettingsBinding
    /**
     * Compared against in updateTabs so groups are collapsed and rows resubmitted only on an
     * actual tab change.
     */
    private var selectedTab: Int = TAB_TIMELINE
    /**
     * While true, every settings switch listener returns at once; it is raised whenever code (not
     * the user) sets a switch, so restoring a value does not save it again.
     */
    private var suppressSwitches: Boolean = false

    /** 拉取与渲染所需的数据。 */
    var hits: List<HitRecord> = emptyList()
    /**
     * Last page of timeline rows built for the current scope and filter; submitTimelineRows
     * expands it with groupChildren before display.
     */
    var timelineRows: List<TimelineRow> = emptyList()
    var rules: List<Rule> = emptyList()
    /**
     * Hits waiting to be restored; they are kept out of the timeline rows and drive the pinned
     * snoozed button and its dialog.
     */
    var snoozed: List<HitRecord> = emptyList()
    /**
     * Restored from and saved to the instance state bundle so the chosen rules filter and timeline
     * scope survive recreation.
     */
    private var rulesFilter: RulesFilterMode = RulesFilterMode.ALL
    private var timelineScope: TimelineScope = TimelineScope.ALL
    // 捕获状态，默认 WAITING
    private var bannerState: CaptureBannerState = CaptureBannerState.WAITING
    /**
     * Nullable adapters are created in onCreate; callers check them so calls made before that
     * point are skipped.
     */
    private var timelineAdapter: TimelineAdapter? = null
    private var filterRulesAdapter: FilterOptionsAdapter? = null
    private var filterAppsAdapter: FilterOptionsAdapter? = null
    internal lateinit var rulesAdapter: RulesAdapter
    /**
     * Keys of app groups the user expanded, in expansion order; groupChildren holds the loaded
     * children under the same keys, and collapseGroups clears both together.
     */
    val expandedGroups = linkedSetOf<String>()
    val groupChildren = LinkedHashMap<String, List<HitRecord>>()
    /**
     * Row count requested by the next load; the scroll listener adds TIMELINE_PAGE_SIZE to it and
     * a reset puts it back to TIMELINE_PAGE_ITEMS.
     */
    private var timelineLoadedItems = TIMELINE_PAGE_SIZE
    /**
     * Together with timelineHasMore these gate the scroll listener: a new page is asked for only
     * while more rows exist and no load-more is flagged as running.
     */
    var timelineLoadingMore = false
    var timelineHasMore = false
    /**
     * Also guards checkForUpdate, so a second tap while a check is running does nothing.
     */
    private var checking = false // 是否正在手动检查（驱动"检查中"指示）
    /**
     * Makes the permission dialog in renderBanner appear at most once per activity instance,
     * however often NOT_GRANTED is emitted.
     */
    private var noticeShown = false
    /**
     * 等待通知权限授予后再恢复的记录。
     */
    private var pendingRestore: HitRecord? = null
    /**
     * Latest feedback label per notification event, loaded asynchronously.
     */
    private var feedbackLabels: Map<Long, Int> = emptyMap()
    /**
     * The committed filter drives the timeline; the draft is what the filter panel edits, and it
     * only becomes committed on Done.
     */
    private var committedFilter = HistoryFilterState()
    private var draftFilter = HistoryFilterState()
    /**
     * Incremented by each loadTimelineRows call and handed to the coroutine it launches, so every
     * load carries a distinct, increasing value.
     */
    var rowsLoadToken = 0
    var showOngoing = false
    var debugHoldLoading = false
    var pendingHighlight: String? = null
    /**
     * Handle of the AI row refresh loop; keepAiRowFresh keeps at most one active and onPause
     * cancels it.
     */
    private var aiRowRefresh: Job? = null
    /**
     * Which list the filter panel shows: 0 for apps, 1 for rules.
     */
    private var filterTab = TAB_TIMELINE

    /**
     * Result of the rule editor. When a rule was saved, the sheet is opened on the
     * rules page, the saved rule is highlighted for two seconds and a confirmation
     * snackbar is shown.
     */
    private val ruleEditLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val ruleId = result.data?.getStringExtra(EXTRA_SAVED_RULE_ID)
            // Both a success result and a non-empty rule id are needed; cancelling the editor or
            // saving without returning an id leaves the screen unchanged.
            if (result.resultCode == RESULT_OK && !ruleId.isNullOrEmpty()) {
                expandSheet(PAGE_RULES)
                rulesAdapter.highlight(ruleId)
                // The highlight is cleared by a runnable posted to the list view, so it only runs
                // while that view is attached.
                rulesPage.rulesList.postDelayed({ rulesAdapter.highlight(null) }, 2_000L)
                showSnackbar(getString(R.string.nf_settings_saved))
            }
        }

    /**
     * Null until bindUpdateChecker runs; every update method returns early when it is still null.
     */
    private var updateChecker: AndroidUpdateChecker? = null
    /**
     * The root view of the main layout acts as the drag host that expands and collapses the bottom
     * sheet.
     */
    private val sheetHost: MainSheetDragHost get() = binding.root

    /**
     * The pending item is taken and cleared before acting, so a repeated or late result finds
     * nothing and returns.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val item = pendingRestore ?: return@registerForActivityResult
            pendingRestore = null
            if (granted) {
                // A granted permission resumes the restore; a denial only explains that the
                // restored copy needs the permission.
                lifecycleScope.launch { restoreNotificationHit(item) }
            } else {
                showSnackbar(getString(R.string.nf_restored_copy_needs_permission))
            }
        }

    /**
     * A null uri means the user cancelled the picker, and nothing happens.
     */
    private val exportLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri -> uri?.let { exportTo(it) } }

    private val importLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> uri?.let { importFrom(it) } }

    /**
     * A single runnable instance is reused so showSnackbar can cancel the previous hide timer
     * before starting a new one.
     */
    private val snackbarHide = Runnable { binding.mainSnackbar.visibility = View.GONE }

    /**
     * Built on first use from three actions: checking the install permission, opening the
     * unknown-sources page, and installing a verified APK.
     */
    internal val installFlow: UpdateInstallFlow by lazy {
        UpdateInstallFlow(CanRequestInstallsCheck(this), OpenUnknownSourcesAction(this), InstallVerifiedApkAction(this))
    }

    /**
     * The order matters: pages must be inflated and bound before the pager adapter uses their
     * roots, and every adapter and click handler must exist before observeData starts emitting.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Uses the same keys that onSaveInstanceState writes; a first launch passes null to the
        // from() factories.
        rulesFilter = RulesFilterMode.from(savedInstanceState?.getString("rules_filter"))
        timelineScope = TimelineScope.from(savedInstanceState?.getString("timeline_scope"))

        // Tapping a row and its "more" action both open the hit detail screen, while dismiss only
        // shows a not-restorable message.
        timelineAdapter = TimelineAdapter(
            onClick = { hit -> startActivity(HitDetailActivity.intent(this, hit.eventId)) },
            onRestore = { hit -> restoreHit(hit) },
            onDismiss = { _ ->
                showSnackbar(getString(R.string.nf_detail_not_restorable))
            },
            onMakeRule = { hit -> ruleEditLauncher.launch(RuleEditActivity.intentForHit(this, hit)) },
            onMore = { hit -> startActivity(HitDetailActivity.intent(this, hit.eventId)) },
            onFeedback = { hit -> promptFeedback(hit) },
            // Collapse or expand an app group.
            onToggleGroup = { group -> toggleGroup(group) },
        )
        binding.timelineList.layoutManager = LinearLayoutManager(this)
        binding.timelineList.adapter = timelineAdapter
        // Infinite scroll: load more rows as the user nears the bottom.
        binding.timelineList.addOnScrollListener(object : androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            // Called on every scroll step, so the two flags are checked first to avoid queuing
            // overlapping loads.
            override fun onScrolled(recyclerView: androidx.recyclerview.widget.RecyclerView, dx: Int, dy: Int) {
                if (!timelineHasMore || timelineLoadingMore) return
                val lm = binding.timelineList.layoutManager as LinearLayoutManager
                val lastVisible = lm.findLastVisibleItemPosition()
                val total = timelineAdapter?.itemCount ?: 0
                // Load when within 5 rows of the end
                if (lastVisible >= total - 5) {
                    // The flag is set before the load starts so further scroll callbacks return
                    // early; the target then grows by one page, e.g. 30 → 60.
                    timelineLoadingMore = true
                    timelineLoadedItems += TIMELINE_PAGE_SIZE
                    loadTimelineRows()
                }
            }
        })

        // Inflated against the pager as parent but not attached; PagerAdapter later hands these
        // same roots out as page views.
        rulesPage = PageRulesBinding.inflate(layoutInflater, binding.mainPager, false)
        settingsPage = PageSettingsBinding.inflate(layoutInflater, binding.mainPager, false)

        bindRulesPage()
        bindRulesFilter()
        bindSettingsPage()

        binding.mainPager.adapter = PagerAdapter()
        // A limit of 2 keeps both pages alive, so the pre-inflated roots stay in place when the
        // user switches pages.
        binding.mainPager.offscreenPageLimit = 2
        binding.mainPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // updateTabs maps page 0 to the rules tab and page 1 to the settings tab; the AI
                // row is re-read because its status can change while the page is hidden.
                updateTabs(position)
                // Refresh the AI row when the settings page is shown.
                if (position == PAGE_SETTINGS && settingsPage != null) {
                    runCatching { renderAiRow() }
                }
            }
        })

        // Option taps only toggle the draft filter and re-render the lists; the timeline does not
        // change until applyFilter copies the draft.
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
        // Also starts loadSettings, which renders the update row and so needs the checker to exist
        // first.
        bindUpdateChecker()
        // Show the loading row.
        binding.timelineLoading.visibility = View.VISIBLE
        applyDebugState()
        observeData()
        // Runs a first render with the empty hit list; the real rows come once the hit collector
        // emits.
        refreshStats()
        // selectedTab already starts as the timeline, so this only styles the tabs and sets the
        // sheet title.
        updateTabs(null)

        // Opened with the update extra: show the settings sheet and check for updates.
        if (intent?.getBooleanExtra("open_update", false) == true) {
            intent.removeExtra("open_update")
            // Post so it runs after the initial layout
            binding.mainSheet.post {
                expandSheet(PAGE_SETTINGS)
                checkForUpdate()
            }
        }
    }

    /**
     * Re-reads state that may have changed while the screen was hidden: stats, capture status,
     * settings rows, a pending install and feedback labels.
     */
    override fun onResume() {
        super.onResume()
        refreshStats()
        CaptureStatusBridge.refresh(this)
        if (settingsPage != null) {
            // The AI switch is set in code here, so listeners are muted around the call.
            suppressSwitches = true
            runCatching { renderAiRow() }
            suppressSwitches = false
            runCatching { renderConversationRow() }
            runCatching { renderUpdateRow() }
        }
        // Resume a pending install.
        settingsPage?.let { runCatching { resumePendingInstall() } }
        // Refresh feedback labels.
        if (timelineAdapter != null) refreshFeedbackLabels()
    }

    /**
     * Loads the latest feedback label per event, then re-renders the timeline.
     */
    private fun refreshFeedbackLabels() {
        // Loads every label, replaces the local map, then re-renders so the adapter receives the
        // new labels.
        lifecycleScope.launch {
            feedbackLabels = AiFeedbackFlow.labels(this@MainActivity)
            renderTimeline()
        }
    }

    /**
     * Checks readiness first: a disabled gate or an unavailable runtime only shows a message (with
     * a default reason when none is given), and any other gate opens the choice sheet.
     */
    private fun promptFeedback(hit: HitRecord) {
        lifecycleScope.launch {
            val readiness = AiFeedbackFlow.readiness(this@MainActivity)
            when (readiness.gate) {
                AiFeedbackFlow.Gate.DISABLED -> showSnackbar(getString(R.string.nf_ai_feedback_need_enable))
                AiFeedbackFlow.Gate.UNAVAILABLE -> {
                    val reason = readiness.reason ?: getString(R.string.nf_ai_unavailable_missing)
                    showSnackbar(getString(R.string.nf_ai_feedback_unavailable, reason))
                }
                else -> AiFeedbackSheet.show(this@MainActivity) { choice ->
                    submitFeedback(hit, choice)
                }
            }
        }
    }

    /**
     * On save, only this hit's label is updated in the local map, so the timeline shows it without
     * reloading every label; the toast text depends on whether the stored label actually changed.
     */
    fun submitFeedback(hit: HitRecord, choice: AiFeedbackChoice) {
        lifecycleScope.launch {
            when (val result = AiFeedbackFlow.submit(this@MainActivity, hit.id, choice)) {
                is AiFeedbackResult.Saved -> {
                    // Map + pair returns a new map with the entry replaced, so the field always
                    // holds an immutable snapshot.
                    feedbackLabels = feedbackLabels + (hit.id to result.label)
                    renderTimeline()
                    val message = if (result.changed) {
                        getString(R.string.nf_ai_feedback_saved, choice.text, result.count)
                    } else {
                        getString(R.string.nf_ai_feedback_duplicate, choice.text, result.count)
                    }
                    Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
                }
                AiFeedbackResult.Failed -> {
                    Toast.makeText(this@MainActivity, R.string.nf_ai_feedback_failed, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun openRuleEditor(ruleId: String?) {
        ruleEditLauncher.launch(RuleEditActivity.intent(this, ruleId))
    }

    /**
     * Stores the new intent so that later getIntent() calls return it instead of the one that
     * created the activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    /**
     * Back closes one layer at a time in this order: filter panel, FAB menu, expanded sheet, and
     * only then the default behaviour.
     */
    override fun onBackPressed() {
        when {
            binding.mainFilterPanel.visibility == View.VISIBLE -> closeFilterPanel()
            binding.mainFabGroup.visibility == View.VISIBLE -> closeFabGroup()
            sheetHost.isExpanded -> collapseSheet()
            else -> super.onBackPressed()
        }
    }

    /**
     * Starts three independent collectors on lifecycleScope: hits feed the timeline, rules feed
     * the rules page, and the "capture_state" setting (nulls dropped) feeds the banner.
     */
    private fun observeData() {
        lifecycleScope.launch {
            repo.hits.observe(HitFilter())
                .catch { showTimelineFlowError(this, it) }
                .collect(HitsCollector(this@MainActivity))
        }
        lifecycleScope.launch { collectRules() }
        lifecycleScope.launch {
            repo.settings.observe("capture_state").filterNotNull().collect(BannerCollector(this@MainActivity))
        }
    }

    /**
     * Builds the visible list once and uses it for stats and scope chips, so counts match each
     * other; the row list itself is rebuilt asynchronously by loadTimelineRows.
     */
    fun renderTimeline() {
        val visible = OngoingVisibility.visible(hits, showOngoing)
        renderStats(visible)
        renderScopeChips(visible)
        renderSnoozedPin()
        renderFilterChips()
        // The empty state is shown only when nothing is visible and loading has finished, so it
        // never flashes during the first load.
        binding.timelineEmpty.visibility =
            if (visible.isEmpty() && binding.timelineLoading.visibility != View.VISIBLE) View.VISIBLE else View.GONE
        loadTimelineRows()
    }

    /**
     * Every input is copied into locals before launch, so the coroutine works on the values as
     * they were at call time even if the user changes scope or filter meanwhile.
     */
    private fun loadTimelineRows(reset: Boolean = false) {
        if (reset) {
            collapseGroups()
            // A reset also collapses groups, because expanded children belong to the old row set.
            timelineLoadedItems = TIMELINE_PAGE_ITEMS
        }
        val source = hits
        val ongoingExcluded = ongoingExcluded()
        val scope = timelineScope
        val filter = committedFilter
        val rulesSnapshot = rules
        val targetItems = timelineLoadedItems
        val token = ++rowsLoadToken
        lifecycleScope.launch {
            runLoadTimelineRows(source, ongoingExcluded, token, scope, filter, rulesSnapshot, targetItems)
        }
    }

    /**
     * Builds one page of rows newest day first. For each local day it fetches database rows for
     * every query, merges them and drops packages the filter rejects. It then adds cards made from
     * that day's in-memory hits (minus ongoing ones when excluded), sorts the day and takes only
     * what still fits. Example: target 30; day one yields 20 rows (10 remain), day two yields 15,
     * so 10 are taken and hasMore becomes true.
     */
    internal suspend fun buildTimelineRows(
        snapshot: List<HitRecord>,
        scope: TimelineScope,
        filter: HistoryFilterState,
        rules: List<Rule>,
        targetVisible: Int,
        excludeOngoing: Boolean,
    ): RowsPage {
        // Snoozed hits are left out here; they are shown only in the snoozed pin and its dialog.
        val history = snapshot.filter { it.restoreState != RestoreState.SNOOZED }
        // Day boundaries come from the hits already in memory, so a day with no loaded hit is
        // never queried.
        val dayStarts = history.map { Grouping.startOfLocalDay(it.postTimeMs) }
            .distinct().sortedDescending().take(MAX_TIMELINE_DAYS)
        val queries = TimelineRows.queriesOf(scope, filter, rules, excludeOngoing)
        val all = ArrayList<TimelineRow>(targetVisible)
        var hasMore = false
        for (dayStart in dayStarts) {
            val remaining = targetVisible - all.size
            // The target was filled exactly by earlier days while another day is still waiting, so
            // more rows are reported.
            if (remaining <= 0) { hasMore = true; break }
            val dayEnd = Grouping.endOfLocalDay(dayStart)
            // One row beyond the target is fetched, capped at 500, so that a day longer than the
            // target can be detected.
            val fetchPerQuery = minOf(targetVisible + 1, GROUP_PARENT_LIMIT)
            val dbRows = queries.map { q ->
                repo.timeline.rows(dayStart, dayEnd, q, fetchPerQuery, 0)
            }.let(TimelineRows::merge).filter { acceptsPackage(filter, it) }
            val dayCards = TimelineRows.copyCards(
                history.filter {
                    it.postTimeMs >= dayStart && it.postTimeMs < dayEnd
                },
                scope, filter,
            )
            // Database rows and in-memory cards are combined before sorting, so they interleave by
            // the sort order of TimelineRows.sortRows rather than by source.
            val dayRows = (dbRows + dayCards
                .filterNot { excludeOngoing && it.isOngoing }
                .map { TimelineRow.Card(it) }).let(TimelineRows::sortRows)
            all.addAll(dayRows.take(remaining))
            // hasMore stays false only when every listed day fit completely within the target.
            if (dayRows.size > remaining) { hasMore = true; break }    // day longer than remaining → stop
        }
        return RowsPage(all, hasMore)
    }

    /**
     * Applies the package filter to both kinds of row, using the record's package for a card and
     * the group's package for a group.
     */
    private fun acceptsPackage(filter: HistoryFilterState, row: TimelineRow): Boolean =
        when (row) {
            is TimelineRow.Card -> TimelineRows.acceptsPackage(filter, row.record.packageName)
            is TimelineRow.Group -> TimelineRows.acceptsPackage(filter, row.group.packageName)
        }

    /**
     * The default count comes from the full visible hit list, not from the rows, which lets the
     * two empty states be told apart.
     */
    internal fun submitTimelineRows(visibleRecordCount: Int = OngoingVisibility.visibleCount(hits, showOngoing)) {
        // Expanded groups are spliced in with their loaded children here, so expanding or
        // collapsing a group never needs a new query.
        val display = TimelineRows.displayRows(timelineRows, expandedGroups, groupChildren)
        val loading = binding.timelineLoading.visibility == View.VISIBLE
        timelineAdapter?.submit(display, feedbackLabels)
        binding.timelineList.visibility = if (display.isNotEmpty()) View.VISIBLE else View.GONE
        // "Empty" means no visible records at all, while "filter empty" means records exist but
        // none pass the scope or filter; e.g. 12 visible hits with 0 display rows shows only the
        // filter-empty view. Both stay hidden while loading.
        binding.timelineEmpty.visibility =
            if (visibleRecordCount == 0 && !loading) View.VISIBLE else View.GONE
        binding.timelineFilterEmpty.visibility =
            if (visibleRecordCount > 0 && display.isEmpty() && !loading) View.VISIBLE else View.GONE
    }

    /**
     * Collapsing is immediate. Expanding loads the group's children on the IO dispatcher using
     * scope, filter and rules as they were at the tap; a failed load still marks the group
     * expanded, with no children.
     */
    private fun toggleGroup(group: TimelineGroup) {
        val gk = group.groupKey
        if (gk in expandedGroups) {
            expandedGroups.remove(gk); groupChildren.remove(gk)
            submitTimelineRows(); return
        }
        val scope = timelineScope; val filter = committedFilter; val rules = rules
        lifecycleScope.launch {
            val children = runCatching {
                withContext(Dispatchers.IO) { ToggleGroupChildren(scope, filter, rules, this@MainActivity, group).load() }
            }.getOrDefault(emptyList())
            groupChildren[gk] = children
            expandedGroups.add(gk)
            submitTimelineRows()
        }
    }

    private fun collapseGroups() {
        expandedGroups.clear(); groupChildren.clear()
    }

    /**
     * Derived from showOngoing on each call, so it always follows the latest switch value.
     */
    internal fun ongoingExcluded(): Boolean = OngoingVisibility.excludeFromTimeline(showOngoing)

    /**
     * Saves the flag as the text "true" or "false", matching how settingBool reads it back, then
     * collapses groups and re-renders because the visible set changes.
     */
    private fun applyShowOngoing(checked: Boolean) {
        // 切换时保存设置并刷新视图。
        showOngoing = checked
        lifecycleScope.launch { repo.settings.put("show_ongoing", if (checked) "true" else "false") }
        collapseGroups()
        renderTimeline()
    }

    // ==================== 前台时间线：统计条 / 筛选 chip / snoozed 区 ====================

    private fun renderStats(visible: List<HitRecord>) {
        // 用同一份可见列表派生统计条的计数。
        binding.timelineStats.text =
            "全部 ${visible.size} · 已过滤 ${TimelineScope.FILTERED.count(visible)} · " +
                "已放行 ${TimelineScope.UNFILTERED.count(visible)}"
    }

    /**
     * Each chip shows its scope name with the count of visible hits that scope matches; only the
     * current scope's chip is styled as selected.
     */
    private fun renderScopeChips(visible: List<HitRecord>) {
        val all = binding.timelineScopeAll
        val filtered = binding.timelineScopeFiltered
        val unfiltered = binding.timelineScopeUnfiltered

        styleFilterChip(
            all,
            getString(
                R.string.nf_chip_count,
                getString(R.string.nf_timeline_scope_all),
                TimelineScope.ALL.count(visible),
            ),
            timelineScope == TimelineScope.ALL,
        )
        styleFilterChip(
            filtered,
            getString(
                R.string.nf_chip_count,
                getString(R.string.nf_timeline_scope_filtered),
                TimelineScope.FILTERED.count(visible),
            ),
            timelineScope == TimelineScope.FILTERED,
        )
        styleFilterChip(
            unfiltered,
            getString(
                R.string.nf_chip_count,
                getString(R.string.nf_timeline_scope_unfiltered),
                TimelineScope.UNFILTERED.count(visible),
            ),
            timelineScope == TimelineScope.UNFILTERED,
        )
    }

    /**
     * Shared by the timeline scope chips and the rules filter chips; the selected chip gets the
     * brand colour, the pill background and bold text, and the others are reset to plain.
     */
    private fun styleFilterChip(chip: TextView, text: String, selected: Boolean) {
        chip.text = text
        chip.setTextColor(
            androidx.core.content.ContextCompat.getColor(
                this,
                if (selected) R.color.brand_primary else R.color.text_secondary,
            ),
        )
        chip.background = if (selected) getDrawable(R.drawable.bg_pill) else null
        chip.setTypeface(null, if (selected) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
    }

    /**
     * Every scope change collapses groups first, because children loaded under the old scope may
     * not belong to the new one.
     */
    private fun bindTimelineFilter() {
        binding.timelineScopeAll.setOnClickListener {
            timelineScope = TimelineScope.ALL
            collapseGroups()
            renderTimeline()
        }
        binding.timelineScopeFiltered.setOnClickListener {
            timelineScope = TimelineScope.FILTERED
            collapseGroups()
            renderTimeline()
        }
        binding.timelineScopeUnfiltered.setOnClickListener {
            timelineScope = TimelineScope.UNFILTERED
            collapseGroups()
            renderTimeline()
        }
        binding.timelinePinSnoozed.setOnClickListener { showSnoozedSheet() }
    }

    /**
     * The pin is hidden when no snoozed hits exist; its text is updated either way.
     */
    private fun renderSnoozedPin() {
        // 仅当存在待恢复 snoozed 记录时显示区块；空态不占屏幕。
        binding.timelinePinSnoozed.isVisible = snoozed.isNotEmpty()
        binding.timelinePinSnoozed.text = getString(R.string.nf_snoozed_pin, snoozed.size)
    }

    /**
     * 弹出 snoozed 项列表，每项可点击「恢复」。
     */
    fun showSnoozedSheet() {
        lifecycleScope.launch {
            // 弹窗前抓一次最新列表；失败时沿用当前列表。
            snoozed = runCatching { repo.hits.listSnoozed() }.getOrDefault(snoozed)
            renderSnoozedPin()

            val container = LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(16, 8, 16, 8)
            }
            val scroll = ScrollView(this@MainActivity)
            val dialog = AlertDialog.Builder(this@MainActivity)
                .setTitle(R.string.nf_snoozed_title)
                .setView(scroll)
                .setPositiveButton(R.string.nf_action_close, null)
                .create()

            // The dialog is built before its rows so each row's restore button can dismiss it.
            renderSnoozedRows(container, dialog, snoozed)
            scroll.addView(container)
            dialog.show()
        }
    }

    /**
     * Clears the container first, so the method can be called again on the same container. An
     * empty list shows a single message row.
     */
    private fun renderSnoozedRows(container: LinearLayout, dialog: Dialog, list: List<HitRecord>) {
        container.removeAllViews()
        if (list.isEmpty()) {
            val empty = TextView(this).apply {
                text = getString(R.string.nf_snoozed_empty)
                textSize = 14f
                setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_secondary))
                setPadding(16, 24, 16, 24)
            }
            container.addView(empty)
            return
        }
        for (h in list) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = resources.getDimensionPixelSize(R.dimen.list_item_min)
            }
            val text = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
            }
            val app = TextView(this).apply {
                // Missing labels fall back: the app label to the package name, and a blank or null
                // title to a placeholder.
                this.text = h.appLabel ?: h.packageName
                textSize = 15f
                setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_primary))
            }
            text.addView(app)
            val title = TextView(this).apply {
                this.text = h.title?.takeIf { it.isNotBlank() } ?: "（无标题）"
                textSize = 13f
                setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_secondary))
                maxLines = 1
            }
            text.addView(title)
            val status = TextView(this).apply {
                // 有恢复时间时显示截止时间，否则显示延迟标签。
                val t = h.snoozeUntilMs
                // With a snooze deadline the row shows the time it ends; without one it shows the
                // generic snoozed tag.
                this.text = if (t != null) {
                    getString(R.string.nf_snoozed_until, Texts.time(t))
                        ?: getString(R.string.nf_snoozed_tag)
                } else {
                    getString(R.string.nf_snoozed_tag)
                }
                textSize = 12f
                setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.brand_primary))
            }
            text.addView(status)
            row.addView(text, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

            val restore = TextView(this).apply {
                this.text = getString(R.string.nf_snoozed_restore)
                textSize = 14f
                setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.brand_primary))
                setPadding(16, 12, 8, 12)
                setOnClickListener {
                    lifecycleScope.launch {
                        // The dialog closes only when the restore succeeds; on failure it stays
                        // open and the snackbar explains why.
                        if (restoreHitNow(h)) dialog.dismiss()
                    }
                }
            }
            row.addView(restore)
            container.addView(row)
        }
    }

    /**
     * A restore needs two things: a hit that RestorePolicy accepts and, on Android 13 (API 33) and
     * later, permission to post notifications. If the permission is missing, the hit is parked in
     * pendingRestore and the permission launcher continues the flow.
     */
    private fun restoreHit(hit: HitRecord) {
        if (!RestorePolicy.canRestore(hit)) {
            showSnackbar(getString(R.string.nf_detail_not_restorable))
            return
        }
        if (Build.VERSION.SDK_INT >= 33 && !SnoozeRestore.canPost(this)) {
            // 等待通知权限授予后回放；记住待恢复项，授权结果由 launcher 触发。
            pendingRestore = hit
            notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        lifecycleScope.launch { restoreHitNow(hit) }
    }

    /**
     * 从时间线恢复一条拦截：走 RestoreFlow，刷新置顶区，成功时刷新时间线，并提示结果。
     */
    internal suspend fun restoreHitNow(hit: HitRecord): Boolean {
        val report = RestoreFlow.restore(this, repo, hit)
        snoozed = runCatching { repo.hits.listSnoozed() }.getOrDefault(snoozed)
        renderSnoozedPin()
        if (report.ok) renderTimeline()
        showSnackbar(getString(report.messageRes))
        return report.ok
    }

    /**
     * Each chip label is built from the committed filter, with lookups falling back to the package
     * name or rule id when no hit or rule matches. The same labels are set on both the main and
     * the timeline chip pairs, and the chip row shows when either label exists.
     */
    private fun renderFilterChips() {
        // 时间线：按应用/按类型 筛选 chip
        val appLabel = committedFilter.appChipLabel { pkg -> hits.firstOrNull { it.packageName == pkg }?.appLabel ?: pkg }
        binding.mainChipApps.visibility = if (appLabel != null) View.VISIBLE else View.GONE
        binding.mainChipApps.text = appLabel.orEmpty()
        val ruleLabel = committedFilter.ruleChipLabel { id -> rules.firstOrNull { it.id == id }?.name ?: id }
        binding.mainChipTypes.visibility = if (ruleLabel != null) View.VISIBLE else View.GONE
        binding.mainChipTypes.text = ruleLabel.orEmpty()
        binding.timelineChipApps.visibility = if (appLabel != null) View.VISIBLE else View.GONE
        binding.timelineChipApps.text = appLabel.orEmpty()
        binding.timelineChipTypes.visibility = if (ruleLabel != null) View.VISIBLE else View.GONE
        binding.timelineChipTypes.text = ruleLabel.orEmpty()
        val anyFilter = appLabel != null || ruleLabel != null
        binding.timelineChipRow.visibility = if (anyFilter) View.VISIBLE else View.GONE
    }

    /**
     * Re-renders the timeline only; it leaves expanded groups and the committed filter as they
     * are.
     */
    private fun refreshStats() {
        // 只刷新时间线：不折叠、不重置筛选
        renderTimeline()
    }

    /** 时间线加载失败态：显示错误提示，隐藏加载与列表 */
    internal fun showTimelineError() {
        binding.timelineLoading.visibility = View.GONE
        binding.timelineError.visibility = View.VISIBLE
        binding.timelineList.visibility = View.GONE
    }

    /** 规则页加载失败态：显示错误提示，隐藏加载与列表 */
    internal fun showRulesError() {
        rulesPage.rulesLoading.visibility = View.GONE
        rulesPage.rulesError.visibility = View.VISIBLE
        rulesPage.rulesList.visibility = View.GONE
    }

    /** 渲染捕获状态横幅：按状态设置文案与配色；解析失败时按空状态处理 */
    internal fun renderBanner(status: String?) {
        val j = runCatching { JSONObject(status ?: "{}") }.getOrElse { JSONObject() }
        bannerState = CaptureBanner.of(j.optBoolean("connected", false), j.optString("access", "UNKNOWN"))
        val (textRes, bgColor, fgColor) = when (bannerState) {
            CaptureBannerState.CAPTURING -> Triple(R.string.nf_banner_connected, R.color.banner_connected_bg, R.color.banner_connected_fg)
            CaptureBannerState.WAITING -> Triple(R.string.nf_banner_waiting, R.color.banner_warn_bg, R.color.banner_warn_fg)
            CaptureBannerState.NOT_GRANTED -> Triple(R.string.nf_banner_not_granted, R.color.banner_warn_bg, R.color.banner_warn_fg)
        }
        // The banner is always visible; only its text, its colours and whether the action button
        // shows depend on the state.
        binding.mainOfflineBanner.visibility = View.VISIBLE
        binding.mainOfflineBanner.setBackgroundColor(ContextCompat.getColor(this, bgColor))
        binding.mainOfflineText.setText(textRes)
        binding.mainOfflineText.setTextColor(ContextCompat.getColor(this, fgColor))
        // CAPTURING 时隐藏行动按钮；WAITING / NOT_GRANTED 时显示
        binding.mainOfflineAction.visibility =
            if (bannerState == CaptureBannerState.CAPTURING) View.GONE else View.VISIBLE
        // 首次出现 NOT_GRANTED 时弹一次授权提示
        if (bannerState == CaptureBannerState.NOT_GRANTED && !noticeShown) {
            noticeShown = true
            showPermissionNotice()
        }
    }


    /** 弹窗提示尚未授予通知使用权，确认后去授权。 */
    private fun showPermissionNotice() {
        AlertDialog.Builder(this)
            .setTitle(R.string.nf_permission_title)
            .setMessage(R.string.nf_permission_msg)
            .setPositiveButton(R.string.nf_permission_go) { _, _ -> openCaptureSettings() }
            .setNegativeButton(R.string.nf_permission_later, null)
            .show()
    }

    /** 按状态分两路：CAPTURING→刷新捕获状态；其余→跳系统设置授权。 */
    private fun openCaptureSettings() {
        if (bannerState == CaptureBannerState.CAPTURING) CaptureStatusBridge.refresh(this)
        else NotificationAccessHelper.openSettings(this)
    }

    /**
     * Wires the banner, search, settings and retry buttons. Retry swaps the error view for the
     * loading view before subscribing again, so the next emission can clear the loading state.
     */
    private fun bindTimeline() {
        binding.mainOfflineBanner.setOnClickListener { openCaptureSettings() }
        binding.mainOfflineAction.setOnClickListener { openCaptureSettings() }  // 横幅上的行动按钮
        binding.timelineSearchBtn.setOnClickListener { openFilterPanel() }
        binding.timelineSettingsBtn.setOnClickListener { expandSheet(PAGE_SETTINGS) }
        binding.timelineErrorRetry.setOnClickListener {
            binding.timelineError.visibility = View.GONE
            binding.timelineLoading.visibility = View.VISIBLE
            lifecycleScope.launch { bindTimelineRetry() }
        }
        binding.timelineClearFilter.setOnClickListener {
            // Clearing resets the committed filter only; the next openFilterPanel copies it back
            // into the draft.
            committedFilter = committedFilter.cleared()
            collapseGroups()
            renderTimeline()
        }
    }

    /** Subscribes the timeline to the hit store again; its first emission hides the loading row. */
    private suspend fun bindTimelineRetry() {
        repo.hits.observe(HitFilter())
            .catch { showTimelineFlowError(this, it) }
            .collect(HitsCollector(this@MainActivity))
    }

    /** Subscribes the rules page to the rule store; its first emission hides the loading row. */
    private suspend fun collectRules() {
        repo.rules.observeRules()
            .catch { showRulesFlowError(this, it) }
            .collect(RulesCollector(this@MainActivity))
    }

    // --- 底栏 Tab ---
    private fun bindTabs() {
        binding.mainTabTimeline.setOnClickListener { collapseSheet() }
        binding.mainTabRules.setOnClickListener { expandSheet(PAGE_RULES) }
        binding.mainTabSettings.setOnClickListener { expandSheet(PAGE_SETTINGS) }
    }

    /**
     * null means the sheet is collapsed and maps to the timeline tab; page 0 maps to rules and any
     * other value to settings. Groups are collapsed and rows resubmitted only when the tab
     * actually changes.
     */
    private fun updateTabs(expandedPage: Int?) {
        val page = when (expandedPage) {
            null -> TAB_TIMELINE
            PAGE_RULES -> TAB_RULES
            else -> TAB_SETTINGS
        }
        if (page != selectedTab) {
            selectedTab = page
            collapseGroups()
            if (timelineAdapter != null) submitTimelineRows()
        }
        styleTab(binding.mainTabTimelineIcon, binding.mainTabTimelineLabel, selectedTab == TAB_TIMELINE)
        styleTab(binding.mainTabRulesIcon, binding.mainTabRulesLabel, selectedTab == TAB_RULES)
        styleTab(binding.mainTabSettingsIcon, binding.mainTabSettingsLabel, selectedTab == TAB_SETTINGS)
        // The sheet title shows "settings" only on the settings tab; in every other case it shows
        // "rules".
        binding.mainSheetTitle.setText(
            if (selectedTab == TAB_SETTINGS) R.string.nf_tab_settings else R.string.nf_tab_rules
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
        sheetHost.bind(
            binding.mainSheet,
            binding.mainSheetScrim,
            binding.mainTabBar,
            listOf(binding.mainSheetHandle, binding.mainActionBar)
        )
        sheetHost.onDragStarted = { hideFabForSheet() }
        sheetHost.onExpanded = { onSheetExpanded() }
        sheetHost.onCollapsed = { onSheetCollapsed() }
    }

    /**
     * The tab is taken from the pager's current page, so the correct tab is highlighted even when
     * the user opened the sheet by dragging.
     */
    private fun onSheetExpanded() {
        binding.mainFab.visibility = View.GONE
        binding.mainFabGroup.visibility = View.GONE
        binding.mainFabScrim.visibility = View.GONE
        updateTabs(binding.mainPager.currentItem)
    }

    /**
     * Returning to the timeline collapses any expanded groups and resubmits rows before the FAB
     * comes back.
     */
    private fun onSheetCollapsed() {
        collapseGroups()
        if (timelineAdapter != null) submitTimelineRows()
        binding.mainFab.visibility = View.VISIBLE
        updateTabs(null)
    }

    private fun hideFabForSheet() {
        binding.mainFab.visibility = View.GONE
        binding.mainFabGroup.visibility = View.GONE
        binding.mainFabScrim.visibility = View.GONE
    }

    /**
     * The page is switched without animation before the sheet expands, so the user never sees the
     * wrong page slide in.
     */
    private fun expandSheet(page: Int) {
        binding.mainPager.setCurrentItem(page, false)
        hideFabForSheet()
        updateTabs(page)
        sheetHost.expand()
    }

    private fun collapseSheet() {
        sheetHost.collapse()
    }

    // --- FAB ---
    private fun bindFab() {
        // The sheet scrim is bound here along with the FAB controls; tapping it collapses the
        // sheet.
        binding.mainSheetScrim.setOnClickListener { collapseSheet() }
        binding.mainFab.setOnClickListener {
            if (binding.mainFabGroup.visibility == View.VISIBLE) closeFabGroup() else openFabGroup()
        }
        binding.mainFabNewRule.setOnClickListener {
            closeFabGroup()
            openRuleEditor(null)
        }
        // Each menu action closes the menu first, so the menu is gone before the next screen or
        // dialog opens.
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

    /**
     * The views are raised in order — scrim, menu, FAB — so the FAB ends up on top and can still
     * close the menu.
     */
    private fun openFabGroup() {
        binding.mainFabGroup.visibility = View.VISIBLE
        binding.mainFabScrim.visibility = View.VISIBLE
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

    /**
     * Opening always starts from the committed filter on the apps tab, so earlier unapplied edits
     * are discarded.
     */
    private fun openFilterPanel() {
        draftFilter = committedFilter
        filterTab = 0
        binding.mainFilterPanel.visibility = View.VISIBLE
        binding.mainFilterPanel.bringToFront()
        renderFilterLists()
    }

    /**
     * Closing without Done throws away the draft by copying the committed filter back.
     */
    private fun closeFilterPanel() {
        binding.mainFilterPanel.visibility = View.GONE
        draftFilter = committedFilter
    }

    /**
     * The draft becomes the committed filter, then groups are collapsed and the timeline
     * re-rendered under the new filter.
     */
    private fun applyFilter() {
        committedFilter = draftFilter
        binding.mainFilterPanel.visibility = View.GONE
        collapseGroups()
        renderTimeline()
    }

  /**
   * Switches which list is visible, restyles the two tab pills and rebuilds both option lists from
   * the draft filter, so the selection marks always match the draft.
   */
  fun renderFilterLists() {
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

    // App options come from the distinct packages among loaded hits in first-seen order; the title
    // is the app label of the first hit with that package, or the package name when it has none.
    val appOptions = hits.map { it.packageName }.distinct().map { pkg ->
      FilterOption(
        id = pkg,
        title = hits.find { it.packageName == pkg }?.appLabel ?: pkg,
        subtitle = pkg,
        selected = draftFilter.packages.contains(pkg),
      )
    }
    filterAppsAdapter?.submit(appOptions)

    val ruleOptions = rules.map { rule ->
      FilterOption(
        id = rule.id,
        title = rule.name,
        subtitle = Texts.actionSummary(rule),
        selected = draftFilter.ruleIds.contains(rule.id),
      )
    }
    filterRulesAdapter?.submit(ruleOptions)

    // Tab labels carry their option counts, e.g. "apps 4", and the empty message shown matches
    // whichever tab is active.
    binding.mainFilterTabApps.text = "${getString(R.string.nf_filter_tab_apps)} ${appOptions.size}"
    binding.mainFilterTabRules.text = "${getString(R.string.nf_filter_tab_rules)} ${rules.size}"
    val empty = if (appsActive) appOptions.isEmpty() else rules.isEmpty()
    binding.mainFilterEmpty.visibility = if (empty) View.VISIBLE else View.GONE
    binding.mainFilterEmpty.setText(
      if (appsActive) R.string.nf_filter_no_apps else R.string.nf_filter_no_rules,
    )
  }

  /**
   * Every call restarts the four-second hide timer, so a newer message is never cut short by an
   * older timer. The action button shows only when a label is given, and tapping it runs the
   * action and then hides the bar.
   */
  internal fun showSnackbar(
    text: String,
    actionLabel: String? = null,
    action: (() -> Unit)? = null,
  ) {
    binding.mainSnackbar.visibility = View.VISIBLE
    binding.mainSnackbarText.text = text
    binding.mainSnackbarAction.visibility =
      if (actionLabel != null) View.VISIBLE else View.GONE
    binding.mainSnackbarAction.text = actionLabel ?: ""
    binding.mainSnackbarAction.setOnClickListener {
      action?.invoke()
      binding.mainSnackbar.visibility = View.GONE
    }
    binding.mainSnackbar.removeCallbacks(snackbarHide)
    binding.mainSnackbar.postDelayed(snackbarHide, 4000)
  }

  /**
   * The rules page starts in its loading state; its retry button hides the error view and starts a
   * new rule collection.
   */
  private fun bindRulesPage() {
    rulesPage.rulesNewBtn.setOnClickListener { openRuleEditor(null) }
    rulesPage.rulesEmptyNew.setOnClickListener { openRuleEditor(null) }
    rulesPage.rulesErrorRetry.setOnClickListener {
      rulesPage.rulesError.visibility = View.GONE
      rulesPage.rulesLoading.visibility = View.VISIBLE
      lifecycleScope.launch { collectRules() }
    }
    rulesAdapter = RulesAdapter(
      onClick = { rule -> openRuleEditor(rule.id) },
      onToggle = { rule, enabled ->
        lifecycleScope.launch { toggleRuleSave(this@MainActivity, rule, enabled) }
      },
    )
    rulesPage.rulesList.layoutManager = LinearLayoutManager(this)
    rulesPage.rulesList.adapter = rulesAdapter
    // Initial layout: loading state.
    rulesPage.rulesLoading.visibility = View.VISIBLE
  }

  /**
   * Each chip re-renders only when it changes the mode, so tapping the chip already selected does
   * nothing.
   */
  private fun bindRulesFilter() {
    rulesPage.rulesFilterAll.setOnClickListener {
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

    /**
     * Counts on every chip come from the full rule list, while the adapter receives only the rules
     * that pass the current filter.
     */
    internal fun renderRules() {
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
        // "No rules at all" and "no rules match the filter" are separate views; the first waits
        // for loading to finish.
        rulesPage.rulesEmpty.isVisible = rules.isEmpty() && !loading
        rulesPage.rulesFilterEmpty.isVisible = rules.isNotEmpty() && shown.isEmpty()
        rulesPage.rulesList.isVisible = shown.isNotEmpty()
    }

    /**
     * Saves only the rules filter and timeline scope; onCreate reads them back with the same keys.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("rules_filter", rulesFilter.key)
        outState.putString("timeline_scope", timelineScope.key)
    }

    /**
     * The row click handlers for the filter and ongoing rows are cleared, so those switches change
     * only when the switch itself is toggled. Every switch listener first checks suppressSwitches,
     * and settings are saved as "true" or "false" text.
     */
    private fun bindSettingsPage() {
        settingsPage.settingsRowFilterEnabled.setOnClickListener(null)
        settingsPage.settingsFilterEnabledSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (suppressSwitches) return@setOnCheckedChangeListener
            lifecycleScope.launch { saveFilterEnabled(this@MainActivity, isChecked) }
            // The paused banner follows the switch at once instead of waiting for the save to
            // finish.
            settingsPage.settingsBannerPaused.isVisible = !isChecked
        }
        settingsPage.settingsRowShowOngoing.setOnClickListener(null)
        settingsPage.settingsShowOngoingSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (suppressSwitches) return@setOnCheckedChangeListener
            applyShowOngoing(isChecked)
        }
        settingsPage.settingsPriorityNotifySwitch.setOnCheckedChangeListener { _, isChecked ->
            if (suppressSwitches) return@setOnCheckedChangeListener
            // The host reads the flag on each check, so it follows the switch at once.
            HostSettings.priorityNotifyEnabled = isChecked
            lifecycleScope.launch { repo.settings.put("priority_notify_enabled", if (isChecked) "true" else "false") }
        }
        settingsPage.settingsTtsSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (suppressSwitches) return@setOnCheckedChangeListener
            lifecycleScope.launch { repo.settings.put("tts_enabled", if (isChecked) "true" else "false") }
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
            AiStatus.controller(this).setEnabled(isChecked)
            renderAiRow()
            if (isChecked) lifecycleScope.launch { AiStatus.warmUp(this@MainActivity) }
        }
    }

    /**
     * Sets every switch with listeners muted, then re-renders the timeline only if show_ongoing
     * differs from the value already in use. Defaults when a key is missing: filtering on,
     * priority notify, TTS and ongoing off, retention "7", theme "system".
     */
    private fun loadSettings() {
        lifecycleScope.launch {
            suppressSwitches = true
            settingsPage.settingsFilterEnabledSwitch.isChecked = settingBool("filter_enabled", true)
            settingsPage.settingsBannerPaused.isVisible = !settingBool("filter_enabled", true)
            settingsPage.settingsPriorityNotifySwitch.isChecked = settingBool("priority_notify_enabled", false)
            settingsPage.settingsTtsSwitch.isChecked = settingBool("tts_enabled", false)
            val newShowOngoing = settingBool("show_ongoing", false)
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
            suppressSwitches = false
            // Listeners are re-enabled before the dependent rows render, so later user taps are
            // saved normally.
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
    internal fun renderAiRow() {
        settingsPage.settingsGroupAiHeader.visibility = View.VISIBLE
        settingsPage.settingsRowAi.visibility = View.VISIBLE
        val snapshot = runCatching { AiStatus.snapshot(this) }.getOrNull() ?: return
        applyAiRow(snapshot)
        keepAiRowFresh(snapshot)
    }

    /**
     * The switch is shown on only when AI is enabled and not forced off, and it may be disabled
     * outright; both are set with listeners muted. The value text follows AiUi.rowState, using a
     * default title and code when the snapshot has no error.
     */
    fun applyAiRow(snap: AiSnapshot) {
        suppressSwitches = true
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
        if (!AiUi.needsRuntimeRefresh(snap)) {
            aiRowRefresh?.cancel()
            aiRowRefresh = null
            return
        }
        if (aiRowRefresh?.isActive == true) return
        aiRowRefresh = lifecycleScope.launch { keepAiRowFreshLoop(snap, this@MainActivity) }
    }

    /**
     * Cancelled before super.onPause so no refresh runs while paused; onResume's renderAiRow
     * starts it again if still needed.
     */
    override fun onPause() {
        aiRowRefresh?.cancel()
        aiRowRefresh = null
        super.onPause()
    }

    /**
     * A failed read leaves the row text unchanged.
     */
    private fun renderConversationRow() {
        val state = runCatching { ConversationWhitelistStore(this).state() }.getOrNull() ?: return
        settingsPage.settingsConversationValue.text = ConversationWhitelistUi.summary(state)
    }

    // ---- settings ----------------------------------------------------------

    private fun setting(key: String, default: String) =
        runCatching { runBlocking { repo.settings.get(key) } }.getOrNull() ?: default
    /**
     * The match ignores case, so "TRUE" reads as true, while any other text, such as "1", reads as
     * false.
     */
    private fun settingBool(key: String, default: Boolean) =
        setting(key, if (default) "true" else "false").equals("true", true)
    private fun retentionLabel(v: String?) = "${v ?: "7"} 天"

    /**
     * The stored day count is mapped to a list index; values other than "30" and "90" select 7
     * days. The label is updated at once while the save runs in a coroutine.
     */
    private fun chooseRetention() {
        val opts = arrayOf("7 天", "30 天", "90 天")
        val cur = setting("history_retention_days", "7")
        val idx = if (cur == "30") 1 else if (cur == "90") 2 else 0
        AlertDialog.Builder(this).setTitle(R.string.nf_settings_retention)
            .setSingleChoiceItems(opts, idx) { d, which ->
                val v = listOf("7", "30", "90")[which]
                lifecycleScope.launch { saveRetentionDays(this@MainActivity, v) }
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

    /**
     * Writes the exported JSON as bytes and reports the count from a separate rule listing; any
     * exception from export, writing or listing shows the failure message instead.
     */
    private fun exportTo(uri: Uri) {
        lifecycleScope.launch {
            runCatching {
                val json = repo.rules.exportJson(false)
                contentResolver.openOutputStream(uri)?.use { it.write(json.toByteArray()) }
                showSnackbar(getString(R.string.nf_io_export_done, repo.rules.listRules().size))
            }.onFailure { showSnackbar(getString(R.string.nf_io_export_failed)) }
        }
    }

    /**
     * Reads the whole document as UTF-8; an unreadable or blank file stops with a failure message
     * before the conflict dialog opens.
     */
    private fun importFrom(uri: Uri) {
        lifecycleScope.launch {
            val json = runCatching { contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) } }.getOrNull()
            if (json.isNullOrBlank()) { showSnackbar(getString(R.string.nf_io_import_failed)); return@launch }
            chooseConflictThenImport(json)
        }
    }

    /**
     * Item 0 overwrites, item 1 skips, and any other choice keeps both; cancelling drops the
     * import.
     */
    private fun chooseConflictThenImport(json: String) {
        val items = arrayOf(getString(R.string.nf_io_overwrite), getString(R.string.nf_io_skip), getString(R.string.nf_io_keep_both))
        AlertDialog.Builder(this).setTitle(R.string.nf_io_conflict)
            .setItems(items) { _, which ->
                val p = when (which) { 0 -> ConflictPolicy.OVERWRITE; 1 -> ConflictPolicy.SKIP; else -> ConflictPolicy.KEEP_BOTH }
                importJson(json, p)
            }
            .setNegativeButton(R.string.nf_action_cancel, null).show()
    }

    /** 导入 JSON 文本：按给定冲突策略导入，完成后重载过滤引擎 */
    private fun importJson(json: String, policy: ConflictPolicy) {
        lifecycleScope.launch {
            try {
                val result = repo.rules.importJson(json, policy)
                repo.engine.reload()
                val msg = getString(R.string.nf_io_import_done, result.imported, result.overwritten, result.skipped)
                if (result.warnings.isEmpty()) {
                    showSnackbar(msg)
                } else {
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle(R.string.nf_io_import_warning_title)
                        .setMessage(msg + "\n\n" + result.warnings.joinToString("\n"))
                        .setPositiveButton(R.string.nf_action_close, null).show()
                }
            } catch (e: ValidationException) {
                showSnackbar(getString(R.string.nf_io_import_failed) + "：" + ErrorCodes.message(e.errorCode))
            } catch (e: Exception) {
                showSnackbar(getString(R.string.nf_io_import_failed))
            }
        }
    }

    /** 粘贴导入：取剪贴板内容，能解析成单条规则则确认后导入，否则提示 */
    private fun pasteImport() {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val text = cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString()?.trim().orEmpty()
        if (text.isEmpty() || !text.startsWith("{")) {
            showSnackbar(getString(R.string.nf_paste_empty)); return
        }
        // The preview uses the first rule's description (or a placeholder) and, when present, its
        // action; with more than one rule it adds a note that only the first is imported. Any
        // parse error makes the whole summary null.
        val summary = runCatching {
            val root = JSONObject(text)
            val arr = root.optJSONArray("rules") ?: JSONArray().put(root)
            val first = arr.optJSONObject(0)
            val name = first?.optString("description").orEmpty().ifBlank { "（未命名规则）" }
            val action = first?.optString("action").orEmpty()
            buildString {
                append(name)
                if (action.isNotEmpty()) append(" · ").append(Texts.action(action))
                if (arr.length() > 1) append("\n").append(getString(R.string.nf_paste_first_only))
            }
        }.getOrNull()
        if (summary == null) {
            showSnackbar(getString(R.string.nf_paste_empty)); return
        }
        // A confirmed paste imports with KEEP_BOTH, so an existing rule is never replaced.
        AlertDialog.Builder(this).setTitle(R.string.nf_paste_title).setMessage(summary)
            .setPositiveButton(R.string.nf_paste_import) { _, _ -> importJson(singleRuleJson(text), ConflictPolicy.KEEP_BOTH) }
            .setNegativeButton(R.string.nf_action_cancel, null).show()
    }

    /** 只保留第一条规则（粘贴导入用），移除其余 */
    private fun singleRuleJson(text: String): String {
        val root = JSONObject(text)
        // A bare rule object counts as a one-rule array; an empty "rules" array is imported
        // unchanged.
        val arr = root.optJSONArray("rules") ?: JSONArray().put(root)
        if (arr.length() == 0) return text
        return JSONObject().put("schema_version", root.optInt("schema_version", 1))
            .put("rules", JSONArray().put(arr.get(0))).toString()
    }

    // ---------- 版本升级 ----------


    private fun bindUpdateChecker() {
        updateChecker = AndroidUpdateChecker.create(this, RepoSettingsAdapter(repo))
        lifecycleScope.launch { loadSettings() }
    }

    /** 升级行文案：版本号 + 上次检查时间 + 结果（含检查中指示）。 */
    fun renderUpdateRow() {
        val checker = updateChecker ?: return
        val current = checker.currentVersion()
        val lastAt = setting("update_last_check_ms", "0")?.toLongOrNull() ?: 0L
        val lastResult = UpdateUi.resultLabel(
            setting("update_last_result", ""), current.versionCode
        )
        val suffix = when {
            checking -> getString(R.string.nf_update_checking)
            else -> lastResult
        }
        val meta = listOfNotNull(UpdateUi.lastCheckLabel(lastAt), suffix).joinToString(" · ")
        settingsPage.settingsCheckUpdateValue.text =
            UpdateUi.versionLabel(current.versionName, current.versionCode) +
                if (meta.isNotBlank()) " · $meta" else ""
        // 进度条：正在手动检查时显示
        settingsPage.settingsCheckUpdateSpinner.visibility = if (checking) View.VISIBLE else View.GONE
        // 未授权"安装未知应用"时提前提示
        val needInstallPermission = !canRequestPackageInstalls()
        settingsPage.settingsCheckUpdatePermissionHint.visibility =
            if (needInstallPermission) View.VISIBLE else View.GONE
    }

    /** 用户主动检查：检查 → 有版本弹出确认 → 同意后下载安装。 */
    private fun checkForUpdate() {
        val checker = updateChecker ?: return
        if (checking) return
        checking = true
        renderUpdateRow()
        lifecycleScope.launch {
            val result = runCatching { checker.checkFromUser() }.getOrNull()
            checking = false
            when (result) {
                is CheckResult.UpToDate -> Unit
                is CheckResult.Failed -> showUpdateFailure(result.code)
                is CheckResult.Available -> showUpdateAvailable(result.info, result.mandatory)
                else -> Unit
            }
            renderUpdateRow()
        }
    }

    /**
     * A mandatory update gets a dialog that cannot be dismissed and offers only the download; an
     * optional one shows release notes cut to 4000 characters plus "…", or a default message when
     * the notes are blank.
     */
    private fun showUpdateAvailable(info: UpdateInfo, mandatory: Boolean) {
        if (mandatory) {
            AlertDialog.Builder(this)
                .setTitle(R.string.nf_update_force_title)
                .setMessage(getString(R.string.nf_update_force_msg, info.minVersionCode))
                .setPositiveButton(R.string.nf_update_go) { _, _ -> downloadUpdate(info) }
                .setCancelable(false)
                .show()
        } else {
            val notes = info.notes.let { if (it.length > 4000) it.take(4000) + "…" else it }
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.nf_update_available_title) + " v${info.versionName}")
                .setMessage(notes.ifBlank { getString(R.string.nf_update_available, info.versionName) })
                .setPositiveButton(R.string.nf_update_download_btn) { _, _ -> downloadUpdate(info) }
                .setNegativeButton(R.string.nf_action_cancel, null)
                .show()
        }
    }

    /**
     * Shows a progress dialog that cannot be dismissed (bar range 0–100 plus a percent label); its
     * cancel button tells the checker to cancel. The download itself runs in runDownloadUpdate
     * with the dialog and views handed over.
     */
    private fun downloadUpdate(info: UpdateInfo) {
        val checker = updateChecker ?: return
        val ctx = this
        val content = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
        }
        val bar = android.widget.ProgressBar(
            ctx, null, android.R.attr.progressBarStyleHorizontal,
        ).apply {
            max = 100
            progressTintList = android.content.res.ColorStateList.valueOf(
                androidx.core.content.ContextCompat.getColor(ctx, R.color.brand_primary),
            )
        }
        val percent = android.widget.TextView(ctx).apply {
            textSize = 13f
        }
        content.addView(bar)
        content.addView(percent)

        val dialog = androidx.appcompat.app.AlertDialog.Builder(ctx)
            .setTitle(R.string.nf_update_downloading)
            .setView(content)
            .setNegativeButton(R.string.nf_action_cancel) { _, _ -> checker.cancel() }
            .setCancelable(false)
            .create()
        dialog.show()

        lifecycleScope.launch { runDownloadUpdate(checker, info, dialog, this@MainActivity, bar, percent) }
    }

    /**
     * Whether this app may launch the package installer; reports true when the check itself fails.
     */
    internal fun canRequestPackageInstalls(): Boolean =
        runCatching { packageManager.canRequestPackageInstalls() }.getOrDefault(true)

    /** Opens this app's "install unknown apps" permission page. */
    internal fun openUnknownSourcesSettings() {
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:$packageName"),
        )
        runCatching { startActivity(intent) }
            .onFailure {
                showInstallPermissionNeeded()
            }
    }

    /**
     * The install needs a permission we do not hold. Shows a hint with a way to the settings page.
     */
    internal fun showInstallPermissionNeeded() {
        renderUpdateRow()
        showSnackbar(
            text = getString(R.string.nf_update_install_permission_hint),
            actionLabel = getString(R.string.nf_update_install_permission_action),
            action = { openUnknownSourcesSettings() },
        )
    }

    /**
     * Launch the downloaded APK through the system package installer once the checker has
     * prepared and verified it.
     */
    internal fun launchVerifiedInstaller(apkPath: String) {
        val checker = updateChecker ?: return
        lifecycleScope.launch { verifyAndLaunchInstaller(checker, apkPath, this@MainActivity) }
    }

    /**
     * Asks the install flow for its outcome after the user returns from the permission settings
     * page, and shows the permission hint again if it is still missing.
     */
    private fun resumePendingInstall() {
        when (installFlow.onReturnFromSettings()) {
            UpdateInstallFlow.Outcome.NEEDS_PERMISSION -> showInstallPermissionNeeded()
            else -> Unit
        }
    }

    /**
     * The message joins the failure text, the error code and an offline hint. Copying the link
     * passes info?.url, which is null when no update info was given, and UpdateUi.directLink
     * decides the link in that case.
     */
    internal fun showUpdateFailure(code: UpdateErrorCode, info: UpdateInfo? = null) {
        val message = buildString {
            append(UpdateUi.failureText(code))
            append("\n\n")
            append(getString(R.string.nf_update_failure_code, UpdateUi.errorCodeText(code)))
            append("\n")
            append(getString(R.string.nf_update_failure_offline_hint))
        }
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(UpdateUi.failureTitle(code))
            .setMessage(message)
            .setPositiveButton(R.string.nf_update_failure_open_page) { _, _ -> openDownloadPage() }
            .setNeutralButton(R.string.nf_update_failure_copy_link) { _, _ ->
                copyDownloadLink(info?.url)
            }
            .setNegativeButton(R.string.nf_action_close, null)
            .show()
    }

    /**
     * Shows a snackbar when no activity can open the page.
     */
    private fun openDownloadPage() {
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://code.example/releases")))
        }.onFailure {
            showSnackbar(getString(R.string.nf_update_failure_open_failed))
        }
    }

    /**
     * A missing clipboard service shows a failure snackbar; otherwise the link is copied as plain
     * text and echoed in the confirmation.
     */
    private fun copyDownloadLink(apkUrl: String?) {
        val link = UpdateUi.directLink(apkUrl)
        val clipboard = runCatching {
            getSystemService(ClipboardManager::class.java)
        }.getOrNull()
        if (clipboard == null) {
            showSnackbar(getString(R.string.nf_update_failure_open_failed))
            return
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("update_link", link))
        showSnackbar(getString(R.string.nf_update_failure_copied, link))
    }

    private fun applyDebugState() {}

    private fun seedPostTimeOrder() {}

    /**
     * Serves the two pre-inflated page roots. The view type equals the position, so each page gets
     * its own holder wrapping its own root; binding does nothing because both pages were wired in
     * bindRulesPage and bindSettingsPage.
     */
    private inner class PagerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = 2

        override fun getItemViewType(position: Int): Int = position

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(
                if (viewType == PAGE_RULES) rulesPage.root else settingsPage.root,
            ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
    }

    /**
     * Exposes the repository's settings store to the update checker through [UpdateSettings].
     * Failures read as absent values and writes that fail are ignored.
     */
    class RepoSettingsAdapter(private val repo: Repository) : UpdateSettings {
        override fun get(key: String): String? =
            kotlinx.coroutines.runBlocking { runCatching { repo.settings.get(key) }.getOrNull() }

        override fun put(key: String, value: String) {
            kotlinx.coroutines.runBlocking { runCatching { repo.settings.put(key, value) } }
        }
    }

    /**
     * One built page of timeline rows and whether more rows exist beyond it within the scanned
     * days.
     */
    internal data class RowsPage(val rows: List<TimelineRow>, val hasMore: Boolean)
}
