package org.allelor.app.ui

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.allelor.capture.android.NotificationAccessHelper
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.allelor.app.R
import org.allelor.app.contract.HitRecord
import org.allelor.app.contract.Rule
import org.allelor.app.databinding.ActivityMainBinding
import org.allelor.app.databinding.PageRulesBinding
import org.allelor.app.host.CaptureStatusBridge

class MainActivity : NfActivity() {
    internal lateinit var binding: ActivityMainBinding
    internal lateinit var rulesPage: PageRulesBinding

    internal var hits: List<HitRecord> = emptyList()
    internal var rules: List<Rule> = emptyList()
    internal var snoozed: List<HitRecord> = emptyList()

    private var committedFilter = HistoryFilterState()

    // 捕获状态，默认 WAITING
    private var bannerState = CaptureBannerState.WAITING

    companion object

    /**
     * 从时间线恢复一条拦截：走 RestoreFlow，刷新置顶区，成功时刷新时间线，并提示结果。
     */
    internal suspend fun restoreHitNow(hit: HitRecord): Boolean {
        val r = RestoreFlow.restore(this, repo, hit)
        // If listing snoozed hits fails, the previous list is kept, so the pin area is redrawn
        // from stale data rather than cleared.
        snoozed = runCatching { repo.hits.listSnoozed() }.getOrDefault(snoozed)
        // The pin area is redrawn even when the restore fails; only the timeline waits for
        // success.
        renderSnoozedPin()
        if (r.ok) renderTimeline()
        val msg = getString(r.messageRes)
        showSnackbar(msg)
        return r.ok
    }

    private fun renderFilterChips() {
        // 时间线：按应用/按类型 筛选 chip
        val appLabel = committedFilter.appChipLabel { pkg -> hits.firstOrNull { it.packageName == pkg }?.appLabel ?: pkg }
        binding.mainChipApps.visibility = if (appLabel != null) View.VISIBLE else View.GONE
        binding.mainChipApps.text = appLabel.orEmpty()
        // Falls back to the rule id when no loaded rule has that id.
        val ruleLabel = committedFilter.ruleChipLabel { id -> rules.firstOrNull { it.id == id }?.name ?: id }
        binding.mainChipTypes.visibility = if (ruleLabel != null) View.VISIBLE else View.GONE
        binding.mainChipTypes.text = ruleLabel.orEmpty()
        binding.timelineChipApps.visibility = if (appLabel != null) View.VISIBLE else View.GONE
        binding.timelineChipApps.text = appLabel.orEmpty()
        binding.timelineChipTypes.visibility = if (ruleLabel != null) View.VISIBLE else View.GONE
        binding.timelineChipTypes.text = ruleLabel.orEmpty()
        val anyFilter = appLabel != null || ruleLabel != null
        // The row stays visible while either chip is shown.
        binding.timelineChipRow.visibility = if (anyFilter) View.VISIBLE else View.GONE
    }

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
        // A null or malformed status parses as an empty object, so the state comes from
        // connected=false and access "UNKNOWN".
        val j = runCatching { JSONObject(status ?: "{}") }.getOrElse { JSONObject() }
        bannerState = CaptureBanner.of(j.optBoolean("connected", false), j.optString("access", "UNKNOWN"))
        val (textRes, bgColor, fgColor) = when (bannerState) {
            CaptureBannerState.CAPTURING -> Triple(R.string.nf_banner_connected, R.color.banner_connected_bg, R.color.banner_connected_fg)
            CaptureBannerState.WAITING -> Triple(R.string.nf_banner_waiting, R.color.banner_warn_bg, R.color.banner_warn_fg)
            CaptureBannerState.NOT_GRANTED -> Triple(R.string.nf_banner_not_granted, R.color.banner_warn_bg, R.color.banner_warn_fg)
        }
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

    private var noticeShown = false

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
        // The banner stays clickable while CAPTURING even though its action button is hidden, so a
        // tap there refreshes the status instead of opening settings.
        if (bannerState == CaptureBannerState.CAPTURING) CaptureStatusBridge.refresh(this)
        else NotificationAccessHelper.openSettings(this)
    }

    private fun bindTimeline() {
        binding.mainOfflineBanner.setOnClickListener { openCaptureSettings() }
        binding.mainOfflineAction.setOnClickListener { openCaptureSettings() }  // 横幅上的行动按钮
        binding.timelineSearchBtn.setOnClickListener { openFilterPanel() }
        binding.timelineSettingsBtn.setOnClickListener { expandSheet(1) }
        binding.timelineErrorRetry.setOnClickListener {
            // The loading state is shown before the coroutine starts, so the error view does not
            // linger during the retry.
            binding.timelineError.visibility = View.GONE
            binding.timelineLoading.visibility = View.VISIBLE
            lifecycleScope.launch { bindTimelineRetry() }
        }
        binding.timelineClearFilter.setOnClickListener {
            committedFilter = committedFilter.cleared()
            // Groups are collapsed before rendering so the cleared list does not keep expansion
            // from the filtered view.
            collapseGroups()
            renderTimeline()
        }
    }

}
