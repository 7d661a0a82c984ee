package org.allelor.app.ui

import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.allelor.updater.android.AndroidUpdateChecker
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.allelor.app.R
import org.allelor.app.contract.HitRecord
import org.allelor.app.contract.Rule
import org.allelor.app.data.Repository
import org.allelor.app.data.RepositoryProvider
import org.allelor.app.data.TimelineRow
import org.allelor.app.databinding.ActivityMainBinding
import org.allelor.app.databinding.PageRulesBinding
import org.allelor.app.databinding.PageSettingsBinding

class MainActivity : NfActivity() {
    companion object {
        private const val TAB_TIMELINE = 0
        private const val TAB_RULES = 1
        private const val TAB_SETTINGS = 2
        /**
         * Page indexes are separate from the tab indexes above. The rules page is 0 here but 1 as
         * a tab.
         */
        private const val PAGE_RULES = 0
        private const val PAGE_SETTINGS = 1
        private const val STATE_RULES_FILTER = "rules_filter"
        private const val STATE_TIMELINE_SCOPE = "timeline_scope"
        private const val MAX_TIMELINE_DAYS = 7
        private const val TIMELINE_QUERY_LIMIT = 500
        private const val TIMELINE_PAGE_SIZE = 30
        /**
         * Together with the tick count, one refresh run covers 500 ms × 60 = 30 seconds.
         */
        private const val AI_ROW_REFRESH_INTERVAL_MS = 500L
        private const val AI_ROW_REFRESH_TICKS = 60
        const val EXTRA_OPEN_UPDATE = "open_update"
        const val EXTRA_SAVED_RULE_ID = "saved_rule_id"
    }

    /**
     * As a getter, this reads the provider on every access instead of caching one repository.
     */
    private val repo: Repository get() = RepositoryProvider.current
    private lateinit var binding: ActivityMainBinding
    private lateinit var rulesPage: PageRulesBinding
    private lateinit var settingsPage: PageSettingsBinding
    private var selectedTab: Int = TAB_TIMELINE
    private var suppressSwitches: Boolean = false

    var hits: List<HitRecord> = emptyList()
        private set
    var timelineRows: List<TimelineRow> = emptyList()
        private set
    var rules: List<Rule> = emptyList()
        private set
    var snoozed: List<HitRecord> = emptyList()
        private set
    private var rulesFilter: RulesFilterMode = RulesFilterMode.ALL
    private var timelineScope: TimelineScope = TimelineScope.ALL
    private var bannerState: CaptureBannerState = CaptureBannerState.WAITING
    private var timelineAdapter: TimelineAdapter? = null
    private var filterRulesAdapter: FilterOptionsAdapter? = null
    private var filterAppsAdapter: FilterOptionsAdapter? = null
    private lateinit var rulesAdapter: RulesAdapter
    val expandedGroups = linkedSetOf<String>()
    val groupChildren = LinkedHashMap<String, List<HitRecord>>()
    /**
     * The timeline starts with one page of items, which is 30.
     */
    private var timelineLoadedItems = TIMELINE_PAGE_SIZE
    var timelineLoadingMore = false
        private set
    var timelineHasMore = false
        private set
    private var checking = false
    private var noticeShown = false
    private var pendingRestore: HitRecord? = null
    private var feedbackLabels: Map<Long, Int> = emptyMap()
    private var committedFilter = HistoryFilterState()
    private var draftFilter = HistoryFilterState()
    var rowsLoadToken = 0
        private set
    var showOngoing = false
        private set
    var debugHoldLoading = false
    var pendingHighlight: String? = null
    private var aiRowRefresh: Job? = null
    private var filterTab = TAB_TIMELINE

    /**
     * Result of the rule editor. When a rule was saved, the sheet is opened on the
     * rules page, the saved rule is highlighted for two seconds and a confirmation
     * snackbar is shown.
     */
    private val ruleEditLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val ruleId = result.data?.getStringExtra(EXTRA_SAVED_RULE_ID)
            // Both checks must pass: a cancelled editor or a result without a rule id changes
            // nothing on screen.
            if (result.resultCode == RESULT_OK && !ruleId.isNullOrEmpty()) {
                expandSheet(PAGE_RULES)
                rulesAdapter.highlight(ruleId)
                // The highlight is cleared through the rules list's message queue, so it runs
                // about two seconds after the save result arrives.
                rulesPage.rulesList.postDelayed({ rulesAdapter.highlight(null) }, 2_000L)
                showSnackbar(getString(R.string.nf_settings_saved))
            }
        }

    private var updateChecker: AndroidUpdateChecker? = null
    /**
     * The getter reads the lateinit binding, so it throws if used before the binding is assigned.
     */
    private val sheetHost: MainSheetDragHost get() = binding.root

    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val item = pendingRestore ?: return@registerForActivityResult
            pendingRestore = null
            if (granted) {
                lifecycleScope.launch { restoreWithPermission(this@MainActivity, item) }
            } else {
                showSnackbar(getString(R.string.nf_restored_copy_needs_permission))
            }
        }

    private val exportLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri -> uri?.let { exportTo(it) } }

    private val importLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> uri?.let { importFrom(it) } }

    private val snackbarHide = Runnable { binding.mainSnackbar.visibility = View.GONE }

    private val installFlow: UpdateInstallFlow by lazy {
        UpdateInstallFlow(installFlowStep1(this), installFlowStep2(this), installFlowStep3(this))
    }

}
