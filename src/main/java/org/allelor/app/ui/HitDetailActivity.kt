/*
 * Shows one filtered-notification hit and lets the user act on it. `load` reads the event id
 * extra, scans the first page of hits, falls back to `repo.engine.explain`, and then shows the
 * error state, the missing state, or stores the hit in `record` and calls `render`. `render`
 * resolves display names off the main thread, fills the app, notification, decision, rule-info and
 * restore sections, and ends with the AI block. The rule, more and restore actions read `record`,
 * so they do nothing or show a toast until a load succeeds. A successful restore calls `load`
 * again to repaint.
 */
package org.allelor.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.allelor.app.R
import org.allelor.app.contract.HitFilter
import org.allelor.app.contract.HitRecord
import org.allelor.app.contract.RestoreState
import org.allelor.app.data.RepositoryProvider
import org.allelor.app.databinding.ActivityNotificationDetailBinding

/**
 * 命中详情：展示一条命中，并可处理它——
 * 还原原通知 / 去建规则 / 复制或分享文本 / AI 反馈。
 * 恢复走 [RestoreFlow]，规则与 allowlist 名称仅反查用于显示。
 *
 * 入参：`startActivity(HitDetailActivity.intent(ctx, hit.eventId))`。加载时扫命中列表
 * 的一页查找该事件；找不到时回引擎 explain 按事件重算；再找不到才走空态。
 */
class HitDetailActivity : NfActivity() {

    /**
     * Assigned in onCreate before any listener or load runs; every other method reads it, so none
     * of them may run earlier.
     */
    private lateinit var binding: ActivityNotificationDetailBinding
    /**
     * A getter, so `RepositoryProvider.current` is read again on every access rather than captured
     * once.
     */
    private val repo get() = RepositoryProvider.current

    /** 已加载的命中——还原/建规则/复制/反馈都基于它。 */
    private var record: HitRecord? = null

    /** API 33+ 还原需要通知权限——授权框回来后带着它继续还原。 */
    private var pendingRestore: HitRecord? = null

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the activity is started. The callback finishes a restore that `restore` parked while
     * asking for the notification permission.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val pending = pendingRestore
            // Cleared before acting so a later result cannot replay the same restore; with nothing
            // parked the callback returns without effect.
            pendingRestore = null
            if (pending == null) return@registerForActivityResult
            if (granted) {
                restore(pending)
            } else {
                Toast.makeText(this, R.string.nf_restored_copy_needs_permission, Toast.LENGTH_SHORT).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNotificationDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.detailBack.setOnClickListener { finish() }
        binding.detailCollapse.setOnClickListener { finish() }
        binding.detailMissingBack.setOnClickListener { finish() }
        // Retry re-runs the whole lookup with the same intent extra.
        binding.detailErrorRetry.setOnClickListener { load() }

        binding.detailActionRule.setOnClickListener {
            record?.let { startActivity(RuleEditActivity.intentForHit(this, it)) }
        }
        binding.detailActionMore.setOnClickListener { showMore() }
        // Passes `record` even while it is null; `restore` answers that with the not-restorable
        // toast.
        binding.detailActionRestore.setOnClickListener { restore(record) }

        // 主卡长按 = AI 反馈入口
        binding.detailCard.setOnLongClickListener {
            // Returns true to consume the long press even when no hit is loaded yet.
            record?.let { promptFeedback(it) }
            true
        }

        load()
    }

    /**
     * A missing or blank extra goes straight to the missing state without touching the repository.
     */
    private fun load() {
        val eventId = intent.getStringExtra(EXTRA_EVENT_ID)
        if (eventId.isNullOrBlank()) {
            showMissing()
            return
        }
        // Runs in lifecycleScope, so the lookup is cancelled if the activity is destroyed first.
        lifecycleScope.launch {
            // Any exception from the list query or from explain shows the error state with its
            // retry button.
            val result = runCatching {
                // Default filter, 200 rows from offset 0; a hit not among those rows is only found
                // if explain can rebuild it from the event id.
                val rows = repo.hits.list(HitFilter(), 200, 0)
                rows.firstOrNull { it.eventId == eventId }
                    // 列表里找不到 → 回引擎按事件重算。
                    ?: repo.engine.explain(eventId)
            }
            // A thrown exception wins over a null result. A null from explain, after the list scan
            // also missed, leads to the missing state.
            val hit = result.getOrNull()
            if (result.isFailure) showError() else if (hit == null) showMissing() else {
                record = hit
                render(hit)
            }
        }
    }

    /**
     * Reuses showMissing to hide all content and then swaps the missing panel for the error panel;
     * the order matters because showMissing makes detailMissing visible.
     */
    private fun showError() {
        showMissing()
        binding.detailMissing.visibility = View.GONE
        binding.detailError.visibility = View.VISIBLE
    }

    /**
     * Hides every content section and error panel; collapse stays visible as an exit, and render
     * never hides it again.
     */
    private fun showMissing() {
        binding.detailError.visibility = View.GONE
        binding.detailMissing.visibility = View.VISIBLE
        binding.detailCard.visibility = View.GONE
        binding.detailActions.visibility = View.GONE
        binding.detailRuleInfo.visibility = View.GONE
        binding.detailRestoreNote.visibility = View.GONE
        binding.detailAi.visibility = View.GONE
        binding.detailCollapse.visibility = View.VISIBLE
    }

    /**
     * Suspends for three IO lookups and touches views only after all of them return, so the card
     * never appears half-filled.
     */
    private suspend fun render(hit: HitRecord) {
        // Rule and allowlist names are looked up off the main thread before anything is shown.
        // The same matchedRuleId goes to both lookups because it may name either a rule or an
        // allowlist entry.
        val ruleName = withContext(Dispatchers.IO) { ruleNameOf(hit.matchedRuleId) }
        val allowName = withContext(Dispatchers.IO) { allowlistNameOf(hit.matchedRuleId) }
        val candidateNames = withContext(Dispatchers.IO) {
            // Each candidate name falls back from rule name to allowlist name to the raw id; with
            // candidates r1 (a rule "Ads") and x9 (unknown), the map is r1→"Ads", x9→"x9".
            // Duplicate ids keep the last entry.
            hit.trace?.candidates.orEmpty().associate { it.id to (ruleNameOf(it.id) ?: allowlistNameOf(it.id) ?: it.id) }
        }
        binding.detailMissing.visibility = View.GONE
        binding.detailError.visibility = View.GONE
        binding.detailCard.visibility = View.VISIBLE
        binding.detailActions.visibility = View.VISIBLE
        binding.detailRuleInfo.visibility = View.VISIBLE

        // ① AppHead
        val app = hit.appLabel.takeUnless { it.isNullOrBlank() } ?: hit.packageName
        // The avatar is the first character of the label, or of the package when the label is null
        // or blank: "mail" gives "M".
        binding.detailAppIcon.text = app.take(1).uppercase()
        binding.detailAppName.text = app
        binding.detailTime.text = Texts.fullTime(hit.postTimeMs)
        binding.detailPackage.text = hit.packageName
        // 长按包名复制。
        binding.detailPackage.setOnLongClickListener {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("package", hit.packageName))
            Toast.makeText(this, R.string.nf_detail_copy_done, Toast.LENGTH_SHORT).show()
            true
        }

        // ② NotificationBlock
        binding.detailTitle.text = hit.title.takeUnless { it.isNullOrBlank() } ?: "（无标题）"
        val text = hit.text ?: ""
        // The truncation suffix is appended to the shown text, but visibility below tests the text
        // without it, so a blank truncated text stays hidden.
        binding.detailText.text = if (hit.textTruncated) text + getString(R.string.nf_detail_truncated) else text
        binding.detailText.visibility = if (text.isBlank()) View.GONE else View.VISIBLE

        // 标签行
        binding.detailTags.removeAllViews()
        for (label in Texts.hitTags(hit)) {
            binding.detailTags.addView(TextView(this).apply {
                this.text = label
                textSize = 11f
                setTextColor(ContextCompat.getColor(context, R.color.brand_primary))
                setBackgroundResource(R.drawable.bg_pill)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { marginEnd = 6 }
            })
        }

        // ③ Decision
        binding.detailDecision.text = Texts.decision(hit.decision)
        binding.detailDecision.setTextColor(Texts.decisionColor(this, hit.decision))
        binding.detailReason.text = Texts.reason(hit, ruleName, allowName)

        // ④ RuleInfo：候选链（trace）+ 执行结果 + 判定耗时 + 还原说明
        binding.detailRuleInfoList.removeAllViews()
        val trace = hit.trace
        if (trace != null && trace.candidates.isNotEmpty()) {
            for (c in trace.candidates) {
                val name = candidateNames[c.id] ?: c.id
                // A candidate with no eliminatedBy value is the one that was not knocked out and
                // is labelled as the winner.
                val verdict = c.eliminatedBy?.let { Texts.eliminatedBy(it) } ?: "胜出"
                binding.detailRuleInfoList.addView(row("$name → ${Texts.action(c.action)} · $verdict"))
            }
        } else {
            // 没有候选链时只给出执行结论
            binding.detailRuleInfoList.addView(row(getString(R.string.nf_detail_rule_info) + "：" + Texts.outcome(hit.outcome)))
        }
        // The outcome and degrade row is added after the candidate rows whether or not a trace
        // exists.
        binding.detailRuleInfoList.addView(row("执行结果：${Texts.outcome(hit.outcome)} · ${Texts.degrade(hit.degradeReason)}"))
        // Added only when a latency is recorded; the value is divided by 1000 before "ms" is
        // appended.
        hit.evalLatencyUs?.let { binding.detailRuleInfoList.addView(row("判定耗时：${it / 1000} ms")) }

        // 还原可用性说明 + 底栏还原钮态，按 [RestorePolicy] 给出的还原路径决定。
        binding.detailRestoreNote.visibility = View.VISIBLE
        // The restore button state follows the path from RestorePolicy: SNOOZE and CLEARED enable
        // it and NONE disables it.
        when (RestorePolicy.pathOf(hit)) {
            RestorePath.SNOOZE -> {
                val until = hit.snoozeUntilMs
                // A snooze with no end time shows the snoozed tag text in place of a time.
                val untilText = if (until != null) Texts.time(until) else getString(R.string.nf_snoozed_tag)
                binding.detailRestoreNoteText.text = getString(R.string.nf_detail_snoozed_note, untilText)
                binding.detailActionRestore.isEnabled = true
            }
            RestorePath.CLEARED -> {
                binding.detailRestoreNoteText.text = getString(R.string.nf_detail_cleared_note)
                binding.detailActionRestore.isEnabled = true
            }
            RestorePath.NONE -> {
                // Within NONE the note tells apart hits that were already restored (RESTORED or
                // RESTORED_COPY) from those that cannot be restored.
                binding.detailRestoreNoteText.text =
                    if (hit.restoreState == RestoreState.RESTORED ||
                        hit.restoreState == RestoreState.RESTORED_COPY
                    ) getString(R.string.nf_detail_restored_note)
                    else getString(R.string.nf_detail_not_restorable)
                binding.detailActionRestore.isEnabled = false
            }
        }

        renderAi(hit)
    }

    /**
     * 「还原原通知」—— 由 [RestorePolicy.canRestore] 判定能否还原（hit 为 null 时同样提示不可还原）；
     * 实际还原交给 [RestoreFlow]。
     */
    private fun restore(hit: HitRecord?) {
        // Checked again here because restore is also reached from the permission callback and from
        // the button, independent of how render set it.
        if (hit == null || !RestorePolicy.canRestore(hit)) {
            Toast.makeText(this, R.string.nf_detail_not_restorable, Toast.LENGTH_SHORT).show()
            return
        }
        // On API 33+ the hit is parked in pendingRestore and the flow resumes in the launcher
        // callback after the permission dialog.
        if (Build.VERSION.SDK_INT >= 33 && !SnoozeRestore.canPost(this)) {
            pendingRestore = hit
            notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS")
            return
        }
        lifecycleScope.launch {
            val report = RestoreFlow.restore(this@HitDetailActivity, repo, hit)
            Toast.makeText(this@HitDetailActivity, report.messageRes, Toast.LENGTH_SHORT).show()
            // Only a successful report triggers a reload, which refreshes the restore note and
            // button from the stored state.
            if (report.ok) load()   // 还原成功后重新加载以刷新状态
        }
    }

    /**
     * Builds one plain text row for the rule-info list.
     */
    private fun row(text: String): TextView = TextView(this).apply {
        this.text = text
        textSize = 13f
        setTextColor(ContextCompat.getColor(context, R.color.text_primary))
        setPadding(0, 6, 0, 6)
    }

    // ---- 本地 AI 归类（详情页 AI 区）----

    /**
     * 渲染「本地 AI 归类」块：模型开着且可用、或本条带有 AI 详情（[AiUi.hasAiDetail]）
     * 才显示。
     *
     * 模型开着但可用性还没探测过（UNKNOWN）→ 后台探测一次再回来渲染。
     */
    /** 本页已探测过一轮（UNKNOWN → probe → 回 render 最多一次，防探测结果仍 UNKNOWN 时 render→probe 自旋）。 */
    private var probed = false

    /**
     * A failing snapshot becomes a null status and is treated like a disabled model. With the
     * model enabled and availability UNKNOWN on the first call, it sets `probed`, probes on IO,
     * calls itself once more and returns without touching visibility; the second call skips this
     * branch because `probed` is already set.
     */
    private fun renderAi(hit: HitRecord) {
        val status = runCatching { AiStatus.snapshot(this) }.getOrNull()
        if (status != null && status.enabled && status.availability == AiAvailability.UNKNOWN && !probed) {
            probed = true
            lifecycleScope.launch {
                withContext(Dispatchers.IO) { runCatching { AiStatus.probe(this@HitDetailActivity) } }
                renderAi(hit)   // 探测后回到显隐判定（最多一轮）
            }
            return
        }
        // Counts as available only when the model is enabled and reports AVAILABLE; otherwise the
        // block shows only if the hit carries AI detail.
        val available = status?.enabled == true && status.availability == AiAvailability.AVAILABLE
        val show = available || AiUi.hasAiDetail(hit.mlScore, hit.mlReason, hit.aiSource)
        binding.detailAi.visibility = if (show) View.VISIBLE else View.GONE
        if (!show) return

        // When no status could be read, 995 is used as the threshold.
        val threshold = status?.threshold ?: 995
        val scoreText = AiUi.scoreText(hit.mlScore, threshold)
        val note = AiUi.belowThresholdNote(hit.mlScore, threshold)
        // Without a below-threshold note the score text is shown alone; with one, both go into the
        // below-threshold string.
        binding.detailAiScore.text =
            if (note == null) scoreText else getString(R.string.nf_ai_score_below, scoreText, note)
        binding.detailAiReason.text =
            getString(
                R.string.nf_ai_reason_source,
                AiUi.reasonText(hit.mlReason),
                getString(if (hit.aiSource) R.string.nf_ai_source_ai else R.string.nf_ai_source_rule),
            )

        // 模型状态为不可用 → 显示状态说明
        val unavailable = status != null && status.state == AiState.UNAVAILABLE
        // This follows status.state, not availability, so it can differ from the button state
        // below.
        binding.detailAiUnavailable.visibility = if (unavailable) View.VISIBLE else View.GONE
        if (unavailable && status != null) {
            binding.detailAiUnavailable.text = AiUi.statusText(this, status)
        }

        // 反馈钮：AVAILABLE 才可点；可点时读出本条已有的打标。
        val enabled = status?.availability == AiAvailability.AVAILABLE
        // The feedback buttons depend on availability alone, not on the enabled flag.
        binding.detailAiFeedbackNormal.isEnabled = enabled
        binding.detailAiFeedbackSpam.isEnabled = enabled
        if (enabled) {
            binding.detailAiFeedbackNormal.setOnClickListener { toggleFeedback(hit, 0) }
            binding.detailAiFeedbackSpam.setOnClickListener { toggleFeedback(hit, 1) }
            // Reads the label already stored for hit.id; a read error becomes null, which hides
            // the state line.
            lifecycleScope.launch {
                val label = withContext(Dispatchers.IO) {
                    runCatching { AiStatus.feedback(this@HitDetailActivity).get(hit.id) }.getOrNull()
                }
                paintFeedback(label)
            }
        } else {
            // Listeners are removed so that a disabled button cannot fire with a hit captured by
            // an earlier render.
            binding.detailAiFeedbackNormal.setOnClickListener(null)
            binding.detailAiFeedbackSpam.setOnClickListener(null)
            paintFeedback(null)
        }
    }

    /**
     * 反馈打标切换（0 = 正常，1 = 垃圾）。写盘失败 → 提示，状态不变。
     */
    private fun toggleFeedback(hit: HitRecord, label: Int) {
        // Whatever toggle returns is painted; a null return hides the state line.
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { AiStatus.feedback(this@HitDetailActivity).toggle(hit.id, label) }
            }
            // On a write failure it returns before painting, so the buttons keep their previous
            // look.
            if (result.isFailure) {
                Toast.makeText(this@HitDetailActivity, R.string.nf_ai_feedback_failed, Toast.LENGTH_SHORT).show()
                return@launch
            }
            paintFeedback(result.getOrNull())
        }
    }

    /**
     * 0 selects normal and 1 selects spam. Null hides the state line; any other value shows it
     * with empty text and selects neither button.
     */
    private fun paintFeedback(label: Int?) {
        binding.detailAiFeedbackState.visibility = if (label == null) View.GONE else View.VISIBLE
        binding.detailAiFeedbackState.text = when (label) {
            0 -> getString(R.string.nf_ai_feedback_state_normal)
            1 -> getString(R.string.nf_ai_feedback_state_spam)
            else -> ""
        }
        binding.detailAiFeedbackNormal.isSelected = label == 0
        binding.detailAiFeedbackSpam.isSelected = label == 1
    }

    /**
     * 详情页长按卡片 → 反馈入口。先按 [AiFeedbackFlow.readiness] 判定：
     * 未开启 / 不可用时提示原因，否则弹出 [AiFeedbackSheet] 让用户选择。
     */
    private fun promptFeedback(hit: HitRecord) {
        lifecycleScope.launch {
            // Any gate other than DISABLED or UNAVAILABLE opens the feedback sheet.
            val readiness = AiFeedbackFlow.readiness(this@HitDetailActivity)
            when (readiness.gate) {
                AiFeedbackFlow.Gate.DISABLED ->
                    Toast.makeText(this@HitDetailActivity, R.string.nf_ai_feedback_need_enable, Toast.LENGTH_SHORT).show()
                AiFeedbackFlow.Gate.UNAVAILABLE -> {
                    // Falls back to the generic missing-model text when readiness gives no reason.
                    val reason = readiness.reason ?: getString(R.string.nf_ai_unavailable_missing)
                    Toast.makeText(
                        this@HitDetailActivity,
                        getString(R.string.nf_ai_feedback_unavailable, reason),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
                else ->
                    AiFeedbackSheet.show(this@HitDetailActivity) { choice -> submitFeedback(hit, choice) }
            }
        }
    }

    /**
     * 提交主动反馈 → 回执 toast；写盘失败 → 友好提示。
     */
    private fun submitFeedback(hit: HitRecord, choice: AiFeedbackChoice) {
        lifecycleScope.launch {
            // A Saved result repaints the label; changed false means the same choice was already
            // stored, so the duplicate message is shown with the same count.
            when (val result = AiFeedbackFlow.submit(this@HitDetailActivity, hit.id, choice)) {
                is AiFeedbackResult.Saved -> {
                    paintFeedback(result.label)
                    val msg = if (result.changed)
                        getString(R.string.nf_ai_feedback_saved, choice.text, result.count)
                    else
                        getString(R.string.nf_ai_feedback_duplicate, choice.text, result.count)
                    Toast.makeText(this@HitDetailActivity, msg, Toast.LENGTH_SHORT).show()
                }
                AiFeedbackResult.Failed ->
                    Toast.makeText(this@HitDetailActivity, R.string.nf_ai_feedback_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showMore() {
        // Does nothing until a hit has been loaded.
        val hit = record ?: return
        val items = arrayOf<CharSequence>(getString(R.string.nf_detail_more_copy), getString(R.string.nf_detail_more_share))
        AlertDialog.Builder(this)
            .setItems(items) { _, which ->
                val body = buildString {
                    // The body is the app label (only a null label falls back to the package),
                    // then the title line if present, then the text with no trailing newline.
                    appendLine(hit.appLabel ?: hit.packageName)
                    hit.title?.let { appendLine(it) }
                    hit.text?.let { append(it) }
                }
                // Item 0 copies to the clipboard; the other item opens a share chooser.
                if (which == 0) {
                    val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("notification", body))
                    Toast.makeText(this, R.string.nf_detail_copy_done, Toast.LENGTH_SHORT).show()
                } else {
                    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, body)
                    }, getString(R.string.nf_detail_more_share)))
                }
            }
            .show()
    }

    /** 显示用：规则 id → 名。找不到或出错时返回 null，调用方退回 id。 */
    private fun ruleNameOf(ruleId: String?): String? {
        // Called from the IO context in render; runBlocking keeps that thread waiting until
        // getRule returns.
        if (ruleId == null) return null
        // runBlocking holds the calling thread until getRule returns. Errors become null.
        return runCatching { runBlocking { repo.rules.getRule(ruleId) }?.name }.getOrNull()
    }

    /** matchedRuleId 也可能是 allowlist 条目 id —— 反查名。 */
    private fun allowlistNameOf(id: String?): String? {
        if (id == null) return null
        return runCatching {
            // Fetches the whole allowlist and scans it linearly on every call, including once per
            // trace candidate that has no rule name; any error gives null.
            runBlocking { repo.allowlist.list() }.firstOrNull { it.id == id }?.name
        }.getOrNull()
    }

    companion object {
        /**
         * The key under which `intent` stores the event id and `load` reads it.
         */
        private const val EXTRA_EVENT_ID = "event_id"

        /** 按事件 id 打开详情：`HitDetailActivity.intent(ctx, hit.eventId)`。 */
        fun intent(context: Context, eventId: String): Intent =
            Intent(context, HitDetailActivity::class.java)
                .putExtra(EXTRA_EVENT_ID, eventId)
    }
}
