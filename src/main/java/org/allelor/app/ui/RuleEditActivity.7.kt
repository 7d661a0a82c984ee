package org.allelor.app.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.allelor.capture.android.DeviceStateReader
import com.allelor.capture.bridge.DeviceState
import com.allelor.engine.EvalContext
import kotlinx.coroutines.runBlocking
import org.allelor.app.R
import org.allelor.app.contract.HitRecord
import org.allelor.app.contract.NotificationEvent
import org.allelor.app.contract.Rule
import org.allelor.app.databinding.ActivityRuleEditBinding
import org.allelor.app.host.EnginePreviewBridge

/**
 * 规则编辑/新建页。
 */
class RuleEditActivity : NfActivity() {

    private lateinit var binding: ActivityRuleEditBinding

    /**
     * This stays false while controls hold placeholder defaults, so the text watchers do not mark
     * the form dirty during loading.
     */
    private var loaded: Boolean = false
    /** 加载完成后记录的初始表单快照；[hasUnsavedChanges] 拿它和当前快照比对判断有无改动。 */
    private var initialForm: RuleFormSnapshot? = null

    /**
     * Snapshots copy this list with toList, so later edits here do not change a stored initial
     * snapshot.
     */
    private var apps: MutableList<String> = mutableListOf()
    /**
     * Only boxes whose tag is an Int count toward weekMask. Untagged boxes are silently dropped
     * from the snapshot.
     */
    private val weekBoxes = mutableListOf<CheckBox>()

    /**
     * 试运行结果面板：Dialog 内逐行呈现每条样本的时间+应用+标题+决策+「本条规则」命中与否，
     * 以及整套规则集裁决出的「命中规则」；有对应命中记录的行点开进命中详情。顶端注明引擎名与样本数。
     */
    internal fun showTestSheet(rule: Rule, hits: List<HitRecord>, results: List<EnginePreviewBridge.PreviewResult>) {
        // ruleId -> 显示名 映射（含本条草稿），读取失败时只含草稿。
        val nameById = runCatching {
            // This blocks the calling thread until the rule list is read. Any failure falls back
            // to an empty map. The draft entry is added last, so it overrides a stored name with
            // the same id.
            runBlocking { repo.rules.listRules().associate { it.id to it.name } }
        }.getOrElse { emptyMap() } + (rule.id to rule.name)

        val dCtx = this
        val root = LinearLayout(dCtx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 8, 16, 8)
        }
        root.addView(TextView(dCtx).apply {
            // The count shown is results.size, the number of preview rows, not the number of hit
            // records.
            val header = getString(R.string.nf_test_engine_line, EnginePreviewBridge.engineName, results.size)
            text = "$header\n样本 = 最近的真实通知记录（不写库）；「本条规则」只答草稿自己命中与否，「命中规则」是整套规则集裁决出的那一条，别的规则的命中不算本条规则的命中（QA O-1）"
            textSize = 12f
            setTextColor(getColor(R.color.text_secondary))
            setPadding(16, 8, 16, 12)
        })
        val scroll = ScrollView(dCtx)
        results.forEachIndexed { i, r ->
            val draftHit = r.draftMatched
            val matched = r.matchedRuleIntId
            // 命中规则列：命中对象恰是草稿 → 当前草稿；其他规则 → #id 名称；无命中 → 无（放行）
            val ruleHitLabel = when {
                // A null or non-positive matched id counts as no hit, so the row reads as let
                // through.
                matched != null && matched > 0 ->
                    if (matched == r.draftIntId) "本条规则（当前草稿）"
                    else "#${matched} ${nameById[r.matchedRuleId] ?: "（未知规则）"}"
                else -> "无（放行）"
            }
            root.addView(TextView(dCtx).apply {
                text = buildString {
                    // Rows are numbered from 1 in the same order as results.
                    append("${i + 1}. ").append(Texts.time(r.postTimeMs))
                    append(" · ").append(r.appLabel).append(" · ").append(r.title.ifBlank { "（无标题）" })
                    append("\n决策：").append(r.decisionLabel).append("（").append(r.decisionWire).append("）")
                    append(" · 本条规则：").append(if (draftHit) "命中" else "未命中")
                    append("\n命中规则：").append(ruleHitLabel)
                }
                textSize = 13f
                setPadding(16, 12, 16, 12)
                // Rows where the draft itself matched use the primary text colour, and misses are
                // dimmed, so the draft's own hits stand out.
                setTextColor(getColor(if (draftHit) R.color.text_primary else R.color.text_secondary))
                setBackgroundColor(getColor(R.color.surface))
                // 有对应命中记录的行可点进命中详情，其余不可点。
                hits.getOrNull(i).let { h ->
                    isClickable = h != null
                    setOnClickListener(null)
                    if (h != null) setOnClickListener {
                        startActivity(HitDetailActivity.intent(this@RuleEditActivity, h.eventId))
                    }
                }
            })
        }
        // All rows sit in one vertical layout inside a ScrollView, so a long sample list scrolls
        // within the dialog.
        scroll.addView(root)
        AlertDialog.Builder(dCtx)
            .setTitle(R.string.nf_test_sheet_title)
            .setView(scroll)
            .setPositiveButton(R.string.nf_action_close, null)
            .show()
    }

    internal fun deviceContext(): EvalContext {
        // If the device state cannot be read, the preview still runs against DeviceState.DEFAULT
        // instead of failing.
        val s = runCatching { DeviceStateReader(this).snapshot() }.getOrElse { DeviceState.DEFAULT }
        return EvalContext(
            nowMs = System.currentTimeMillis(),
            screenOn = s.screenOn, charging = s.charging, pluggedType = s.pluggedTypeMask,
        )
    }

    /** 把命中记录还原成通知事件。 */
    internal fun HitRecord.toEvent(): NotificationEvent = NotificationEvent(
        eventId, sbnKey ?: "", packageName,
        appLabel, 0, null,
        postTimeMs, title, text, null, null, category, null,
        importance, false, true, false, false, null, null, null,
        postTimeMs,
    )

    private fun watchText(field: EditText) {
        field.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // This fires on every keystroke and rebuilds a full form snapshot for the
                // comparison.
                markDirty()
            }
        })
    }
    private fun markDirty() {
        // 未加载完前控件还是占位默认值，此时不触发脏记录（加载完成后 loaded=true 再接管）。
        if (!loaded) return
        refreshDirty()
    }
    /** 刷新丢弃按钮：有未保存修改才可点。 */
    private fun refreshDirty() {
        binding.ruleeditDiscard.isEnabled = hasUnsavedChanges()
    }

    /** 当前表单与初始快照相比有没有改动。 */
    private fun hasUnsavedChanges(): Boolean =
        RuleFormSnapshot.isDirty(initialForm, formSnapshot())

    /** 当前表单逐字段快照，供 [hasUnsavedChanges] 做脏判定。 */
    private fun formSnapshot(): RuleFormSnapshot = RuleFormSnapshot(
        name = binding.ruleeditName.text.toString(),
        priority = binding.ruleeditPriority.value.toInt(),
        apps = apps.toList(),
        appPicked = binding.ruleeditAppPicked.isChecked,
        appExclude = binding.ruleeditAppExclude.isChecked,
        appList = binding.ruleeditAppList.text.toString(),
        textMode = selectedTextMode(),
        textKeywords = binding.ruleeditTextKeywords.text.toString(),
        textAnd = binding.ruleeditTextAnd.text.toString(),
        textNot = binding.ruleeditTextNot.text.toString(),
        textRegex = binding.ruleeditTextRegex.text.toString(),
        textAdvanced = binding.ruleeditTextAdvanced.text.toString(),
        textAdvMode = binding.ruleeditTextAdvMode.selectedItemPosition,
        textIgnoreCase = binding.ruleeditTextIgnoreCase.isChecked,
        fieldTitle = binding.ruleeditFieldTitle.isChecked,
        fieldText = binding.ruleeditFieldText.isChecked,
        fieldBig = binding.ruleeditFieldBig.isChecked,
        fieldSub = binding.ruleeditFieldSub.isChecked,
        timeAllDay = binding.ruleeditTimeAllDay.isChecked,
        startTs = binding.ruleeditTimeStart.text.toString(),
        endTs = binding.ruleeditTimeEnd.text.toString(),
        weekMask = weekBoxes.filter { it.isChecked }.mapNotNull { it.tag as? Int },
        screenState = selectedScreenState(),
        chargeType = selectedChargeType(),
        chargeMask = selectedChargeMask(),
        action = selectedAction(),
        group = binding.ruleeditGroupWindow.text.toString(),
        defer = binding.ruleeditDeferMinutes.text.toString(),
        deferUntilEnd = binding.ruleeditDeferUntilEnd.isChecked,
        muteSummary = binding.ruleeditMuteSummary.isChecked,
    )

    private fun clearErrors() {
        // Every error label is hidden up front, so a later validation pass only needs to show the
        // ones that still apply.
        binding.ruleeditErrorName.visibility = View.GONE
        binding.ruleeditErrorTime.visibility = View.GONE
        binding.ruleeditErrorText.visibility = View.GONE
        binding.ruleeditErrorApps.visibility = View.GONE
        binding.ruleeditErrorRegex.visibility = View.GONE
        binding.ruleeditErrorCharge.visibility = View.GONE
    }

}
