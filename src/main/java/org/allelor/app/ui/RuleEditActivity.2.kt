package org.allelor.app.ui

import android.view.View
import android.widget.CheckBox
import org.allelor.app.contract.ChargeStates
import org.allelor.app.contract.Rule
import org.allelor.app.contract.ScreenStates
import org.allelor.app.databinding.ActivityRuleEditBinding
import org.allelor.app.host.EngineRuleBridge

/**
 * 规则编辑器。rule_id 为空=新建。
 */
class RuleEditActivity : NfActivity() {

    private lateinit var binding: ActivityRuleEditBinding
    private var existing: Rule? = null

    /** load 完成后捕获的表单基线快照，load 之前为 null。 */
    private var initialForm: RuleFormSnapshot? = null
    /** load 走完才置 true。 */
    private var loaded = false
    private var apps = mutableListOf<String>()
    private val weekBoxes = mutableListOf<CheckBox>()
    private val advanceModes = listOf("ANY", "ALL", "NONE")
    /** 屏幕状态选择器的选项顺序。 */
    private val screenStates = ScreenStates.ALL
    /** 充电状态选择器的选项顺序。 */
    private val chargeStates = ChargeStates.ALL

    /**
     * 按 ruleId 载入规则并回填表单；ruleId 为 null 时按新建规则初始化。
     */
    private suspend fun load(ruleId: String?) {
        // A ruleId with no stored rule leaves existing null, so it is set up like a new rule,
        // including the intent prefill below.
        existing = if (ruleId == null) null else getRepo().getRules().getRule(ruleId)
        val ex = existing
        if (ex == null) {
            // New rules start at priority 500, apply to all apps, block, run all day, and use text
            // mode 1.
            binding.ruleeditPriority.setValue(500f)
            binding.ruleeditAppAll.isChecked = true
            binding.ruleeditActBlock.isChecked = true
            binding.ruleeditTimeAllDay.isChecked = true
            setTimeFieldsEnabled(false)
            binding.ruleeditTextMode.setSelection(1)
            renderTextEditor()
            // Intent extras 预填：APP 填进已选列表、关键词填进关键词框，只在新建路径应用。
            val pkg = intent.getStringExtra("prefill_package")
            if (!pkg.isNullOrBlank()) {
                binding.ruleeditAppPicked.isChecked = true
                apps.add(pkg)
            }
            val kw = intent.getStringExtra("prefill_keyword")
            if (!kw.isNullOrBlank()) binding.ruleeditTextKeywords.setText(kw)
        } else {
            binding.ruleeditName.setText(ex.name)
            binding.ruleeditPriority.setValue(ex.priority)
            // Clamps stored text types to the eight spinner positions 0..7, so an out-of-range
            // value selects an end item.
            binding.ruleeditTextMode.setSelection(ex.match.textType.coerceIn(0, 7), false)
            val m = ex.match
            // Only type 5 splits into separate AND and NOT boxes; every other type fills the
            // single keyword box.
            if (m.effectiveTextType == 5) {
                binding.ruleeditTextAnd.setText(m.keywords.joinToString("\n"))
                binding.ruleeditTextNot.setText(m.notKeywords.joinToString("\n"))
            } else {
                binding.ruleeditTextKeywords.setText(m.keywords.joinToString("\n"))
            }
            m.textRegex?.let { binding.ruleeditTextRegex.setText(it) }
            if (m.advancedNodes.isNotEmpty()) {
                binding.ruleeditTextAdvanced.setText(
                    m.advancedNodes.joinToString("\n") { AdvancedNodeLabel(it) })
            }
            // The match is case-insensitive; an unknown mode gives indexOf -1, which falls back to
            // position 0 ("ANY").
            binding.ruleeditTextAdvMode.setSelection(
                advanceModes.indexOf(m.advancedMatchType.uppercase()).coerceAtLeast(0), false)
            binding.ruleeditTextIgnoreCase.isChecked = m.textIgnoreCase
            renderTextEditor()
            binding.ruleeditFieldTitle.isChecked = "title" in m.keywordFields
            binding.ruleeditFieldText.isChecked = "text" in m.keywordFields
            binding.ruleeditFieldBig.isChecked = "big_text" in m.keywordFields
            binding.ruleeditFieldSub.isChecked = "sub_text" in m.keywordFields
            apps.addAll(m.packages)
            binding.ruleeditAppExclude.isChecked = m.appExclude
            // 模式跟着 app 列表走：有列表=指定APP，空=全部APP。
            if (apps.isEmpty()) binding.ruleeditAppAll.isChecked = true
            else binding.ruleeditAppPicked.isChecked = true
            when (ex.action) {
                "MUTE" -> binding.ruleeditActMute.isChecked = true
                "ALLOW" -> binding.ruleeditActAllow.isChecked = true
                "DEFER" -> binding.ruleeditActDefer.isChecked = true
                "GROUP" -> binding.ruleeditActGroup.isChecked = true
                else -> binding.ruleeditActBlock.isChecked = true      // BLOCK
            }

            // 锁定状态下五个动作单选按钮全部禁用 + 横幅。
            val lockedLabel = EngineRuleBridge.lockedActionLabel(ex)
            // The checked action is still set from ex.action above; locking only disables changing
            // it.
            if (lockedLabel != null) {
                binding.ruleeditActionLocked.visibility = View.VISIBLE
                binding.ruleeditActionLocked.text = getString(
                    org.allelor.app.R.string.nf_ruleedit_action_locked, lockedLabel)
                for (r in arrayOf(binding.ruleeditActBlock, binding.ruleeditActMute,
                    binding.ruleeditActGroup, binding.ruleeditActDefer,
                    binding.ruleeditActAllow)) r.isEnabled = false
            }
            ex.params.groupWindowSec?.let { binding.ruleeditGroupWindow.setText(it.toString()) }
            ex.params.deferMinutes?.let { binding.ruleeditDeferMinutes.setText(it.toString()) }
            binding.ruleeditDeferUntilEnd.isChecked = ex.params.deferUntilEnd
            binding.ruleeditMuteSummary.isChecked = ex.params.muteSummary

            // 时间：无 window → 全天开关开；有 window 则回填时段和周几。
            val tw = ex.match.timeWindow
            if (tw == null) {
                binding.ruleeditTimeAllDay.isChecked = true
                setTimeFieldsEnabled(false)
            } else {
                binding.ruleeditTimeAllDay.isChecked = false
                setTimeFieldsEnabled(true)
                binding.ruleeditTimeStart.setText(tw.start)
                binding.ruleeditTimeEnd.setText(tw.end)
                // Days with no checkbox carrying a matching Int tag are skipped.
                for (d in tw.days) weekBoxes.firstOrNull { it.tag == d.toInt() }?.isChecked = true
            }
            // 下拉按值定位（找不到时落到第 0 项）；充电复选框按 chargeMask 位取。
            binding.ruleeditScreen.setSelection(
                screenStates.indexOf(ScreenStates.normalize(m.screenState)).coerceAtLeast(0), false)
            binding.ruleeditCharge.setSelection(
                chargeStates.indexOf(ChargeStates.normalize(m.chargeType)).coerceAtLeast(0), false)
            val mask = m.chargeMask
            // Parsed as (mask and bit) != 0, because the infix `and` binds tighter than `!=`.
            for ((box, bit) in getChargeBoxes()) box.isChecked = mask and bit != 0
        }
        // These run on both paths so that visibility and enabled state match the values just
        // filled in.
        renderAppEditor()
        renderActionParams()
        renderTextEditor()
        renderChargeMasks()
        loaded = true
        // 捕获基线（刚写到界面上的表单态）并刷新改动状态。
        initialForm = formSnapshot()
        refreshDirty()
    }

}
