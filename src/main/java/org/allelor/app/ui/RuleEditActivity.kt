/*
 * Screen that creates, edits, copies, test-runs and saves one Rule through a form. onCreate wires
 * the controls to markDirty and launches load. load fills the form from the stored rule, or from
 * new-rule defaults and intent prefills, then stores a RuleFormSnapshot baseline and sets loaded.
 * buildRule maps the controls to a Rule. trySave checks it in the UI and through RuleValidator
 * before persist upserts it and reloads the engine, while preview runs the draft against recent
 * hits. Unsaved-change state compares a fresh formSnapshot with that baseline, and loaded keeps
 * save, preview and dirty tracking idle until load finishes.
 */
package org.allelor.app.ui

import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.allelor.capture.android.DeviceStateReader
import com.allelor.capture.bridge.DeviceState
import com.allelor.engine.EvalContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.allelor.app.R
import org.allelor.app.contract.AdvancedTextNode
import org.allelor.app.contract.ChargeMasks
import org.allelor.app.contract.ChargeStates
import org.allelor.app.contract.ErrorCodes
import org.allelor.app.contract.HitFilter
import org.allelor.app.contract.HitRecord
import org.allelor.app.contract.MatchRule
import org.allelor.app.contract.NotificationEvent
import org.allelor.app.contract.Rule
import org.allelor.app.contract.RuleParams
import org.allelor.app.contract.ScreenStates
import org.allelor.app.contract.TextModes
import org.allelor.app.contract.TimeWindow
import org.allelor.app.contract.ValidationException
import org.allelor.app.data.Repository
import org.allelor.app.data.RepositoryProvider
import org.allelor.app.data.RuleValidator
import org.allelor.app.databinding.ActivityRuleEditBinding
import org.allelor.app.host.EnginePreviewBridge
import org.allelor.app.host.EngineRuleBridge

/**
 * 规则编辑器。rule_id 为空=新建。
 */
class RuleEditActivity : NfActivity() {

    /**
     * Read from RepositoryProvider.current on every access rather than captured once, so each call
     * site uses whatever repository is current at that moment.
     */
    internal val repo: Repository get() = RepositoryProvider.current
    /**
     * Assigned in onCreate before any listener is attached or load runs; reading it earlier throws
     * because it is lateinit.
     */
    internal lateinit var binding: ActivityRuleEditBinding
    /** 当前正在编辑的已存在规则；null 表示"新建"模式 */
    private var existing: Rule? = null

    /** load 完成后捕获的表单基线快照，load 之前为 null。 */
    private var initialForm: RuleFormSnapshot? = null
    /**
     * Becomes true only near the end of load. trySave and preview return at once while it is
     * false, and markDirty ignores changes so that load's own writes to the controls are not
     * treated as user edits.
     */
    private var loaded = false
    /**
     * Holds package names in the order they were added. addPackageFromInput skips duplicates, but
     * load copies the stored list as is. buildRule only uses the list when picked-apps mode is on.
     */
    private var apps: MutableList<String> = mutableListOf()                 // 已添加应用包名
    /**
     * Only boxes whose tag is an Int count toward weekDays. Untagged boxes are silently dropped
     * from the snapshot.
     */
    private val weekBoxes = mutableListOf<CheckBox>()

    /**
     * Mode values in spinner order. Each value equals its index, so a spinner position is also the
     * mode value (position 3 is mode 3), which is why load can pass textType straight to
     * setSelection.
     */
    private val textModes = listOf(0, 1, 2, 3, 4, 5, 6, 7)
    /**
     * Wire values for the advanced spinner, in the same order as the three labels set in
     * setupTextModeSpinners. Index 0, ANY, is the fallback when mapping in either direction.
     */
    private val advanceModes = listOf("ANY", "ALL", "NONE")
    /** 屏幕状态选择器的选项顺序。 */
    private val screenStates = ScreenStates.ALL
    /** 充电状态选择器的选项顺序。 */
    private val chargeStates = ChargeStates.ALL

    /**
     * Order matters here. The binding must exist before listeners are attached, and the week boxes
     * and spinner adapters must exist before load runs. load is started last, so it fills controls
     * that are already wired.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRuleEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The header back button and the system back both end in closeWithDirtyCheck, because
        // onBackPressed is overridden below.
        binding.ruleeditBack.setOnClickListener { onBackPressed() }
        binding.ruleeditMore.setOnClickListener { copyRule() }
        binding.ruleeditSave.setOnClickListener { trySave() }
        binding.ruleeditDiscard.setOnClickListener { confirmDiscard() }
        binding.ruleeditDelete.setOnClickListener { confirmDelete() }
        binding.ruleeditTestBtn.setOnClickListener { preview() }
        binding.ruleeditAppAdd.setOnClickListener { addPackageFromInput() }
        // Switching between all apps and picked apps rebuilds the package list UI before the
        // change is recorded.
        binding.ruleeditAppMode.setOnCheckedChangeListener { _, _ -> renderAppEditor(); markDirty() }
        binding.ruleeditActions.setOnCheckedChangeListener { _, _ -> renderActionParams(); markDirty() }
        // The label mirrors the slider value truncated to an Int, e.g. 512.7 shows as 512.
        binding.ruleeditPriority.addOnChangeListener { _, v, _ ->
            binding.ruleeditPriorityValue.text = v.toInt().toString(); markDirty()
        }
        // Shows the default 500 until load sets the slider, which uses the same value for new
        // rules.
        binding.ruleeditPriorityValue.setText("500")
        // 时间条件:全天开关勾选则禁用起止输入;起止输入框本身不可手输,
        // 点击选择时间
        binding.ruleeditTimeAllDay.setOnCheckedChangeListener { _, isChecked ->
            setTimeFieldsEnabled(!isChecked); markDirty()
        }
        binding.ruleeditTimeStart.setOnClickListener { pickTime(binding.ruleeditTimeStart) }
        binding.ruleeditTimeEnd.setOnClickListener { pickTime(binding.ruleeditTimeEnd) }
        // With no input type the fields raise no soft keyboard, so their text only changes through
        // pickTime or load.
        binding.ruleeditTimeStart.inputType = android.text.InputType.TYPE_NULL
        binding.ruleeditTimeEnd.inputType = android.text.InputType.TYPE_NULL
        // Replaces the whole selection: ISO days 1..5 become checked and 6 and 7 unchecked, and
        // the weekend button does the reverse.
        binding.ruleeditWeekWeekday.setOnClickListener { setWeek((1..5)) }   // 工作日
        binding.ruleeditWeekWeekend.setOnClickListener { setWeek(listOf(6, 7)) }   // 周末
        // Must run before load, which checks boxes by their tag when restoring a stored time
        // window.
        buildWeekBoxes()   // 星期复选框(ISO 1..7)
        watchText(binding.ruleeditName); watchText(binding.ruleeditTextKeywords)
        watchText(binding.ruleeditAppList)
        // 静音归并数值
        watchText(binding.ruleeditGroupWindow); watchText(binding.ruleeditDeferMinutes)
        binding.ruleeditDeferUntilEnd.setOnCheckedChangeListener { _, _ -> markDirty() }
        binding.ruleeditMuteSummary.setOnCheckedChangeListener { _, _ -> markDirty() }
        // 应用范围排除开关
        binding.ruleeditAppExclude.setOnCheckedChangeListener { _, _ -> markDirty() }
        // 作用域四个复选框
        listOf(binding.ruleeditFieldTitle, binding.ruleeditFieldText,
            binding.ruleeditFieldBig, binding.ruleeditFieldSub)
            .forEach {
                it.setOnCheckedChangeListener { _, _ -> markDirty() }
            }
        // The adapters are set here so that the setSelection calls in load have items to select.
        setupTextModeSpinners(); setupScreenChargeSpinners()

        // No extra means a new rule. The title and the delete and copy buttons follow from that,
        // while load decides the form contents.
        val ruleId = intent.getStringExtra(EXTRA_RULE_ID)
        binding.ruleeditTitle.setText(if (ruleId == null) R.string.title_rule_new else R.string.title_rule_edit)
        binding.ruleeditDelete.visibility = if (ruleId != null) View.VISIBLE else View.GONE
        binding.ruleeditMore.visibility = if (ruleId != null) View.VISIBLE else View.GONE   // 复制
        // Runs load on the lifecycle scope. Until it finishes, loaded stays false and the save and
        // preview buttons do nothing.
        lifecycleScope.launch { load(ruleId) }
    }

    /**
     * 按 ruleId 载入规则并回填表单；ruleId 为 null 时按新建规则初始化。
     */
    private suspend fun load(ruleId: String?) {
        // An id that yields no stored rule leaves existing null, so the form is filled with the
        // new-rule defaults below.
        existing = if (ruleId == null) null else repo.rules.getRule(ruleId)
        val ex = existing
        if (ex == null) {
            // New-rule defaults: priority 500, all apps, block, all day with the time fields
            // disabled, and text mode 1 (position 1 equals mode 1).
            binding.ruleeditPriority.setValue(500f)
            binding.ruleeditAppAll.isChecked = true
            binding.ruleeditActBlock.isChecked = true
            binding.ruleeditTimeAllDay.isChecked = true
            setTimeFieldsEnabled(false)
            binding.ruleeditTextMode.setSelection(1)
            renderTextEditor()
            // Intent extras 预填：APP 填进已选列表、关键词填进关键词框，只在新建路径应用。
            val pkg = intent.getStringExtra("prefill_package")
            // Both prefills are the extras intentForHit sets. A prefilled package switches the
            // mode to picked apps, and a blank or missing value is ignored.
            if (!pkg.isNullOrBlank()) {
                binding.ruleeditAppPicked.isChecked = true
                apps.add(pkg)
            }
            val kw = intent.getStringExtra("prefill_keyword")
            if (!kw.isNullOrBlank()) binding.ruleeditTextKeywords.setText(kw)
        } else {
            binding.ruleeditName.setText(ex.name)
            binding.ruleeditPriority.setValue(ex.priority.toFloat())
            // Out-of-range stored types are clamped into the spinner range, e.g. 9 selects
            // position 7 and -1 selects 0. Passing false skips the selection animation.
            binding.ruleeditTextMode.setSelection(ex.match.textType.coerceIn(0, 7), false)
            val m = ex.match
            // The AND/NOT mode keeps its two lists in separate boxes; every other mode restores
            // keywords into the single keyword box.
            if (m.effectiveTextType == TextModes.CONTAIN_AND_NOT) {
                binding.ruleeditTextAnd.setText(m.keywords.joinToString("\n"))
                binding.ruleeditTextNot.setText(m.notKeywords.joinToString("\n"))
            } else {
                binding.ruleeditTextKeywords.setText(m.keywords.joinToString("\n"))
            }
            m.textRegex?.let { binding.ruleeditTextRegex.setText(it) }
            // Each advanced node becomes one line of the text box, joined with newlines.
            if (m.advancedNodes.isNotEmpty()) {
                binding.ruleeditTextAdvanced.setText(
                    m.advancedNodes.joinToString("\n") { FieldRegexLabel(it) })
            }
            // Matches after uppercasing, so a stored all selects ALL at index 1. An unknown value
            // gives -1, which is coerced to 0 (ANY).
            binding.ruleeditTextAdvMode.setSelection(
                advanceModes.indexOf(m.advancedMatchType.uppercase()).coerceAtLeast(0), false)
            binding.ruleeditTextIgnoreCase.isChecked = m.textIgnoreCase
            renderTextEditor()
            // Each scope box is checked when its field name appears in keywordFields; buildRule
            // writes the same four names back.
            binding.ruleeditFieldTitle.isChecked = "title" in m.keywordFields
            binding.ruleeditFieldText.isChecked = "text" in m.keywordFields
            binding.ruleeditFieldBig.isChecked = "big_text" in m.keywordFields
            binding.ruleeditFieldSub.isChecked = "sub_text" in m.keywordFields
            // Stored packages are appended to apps. The mode then follows only whether the list is
            // empty, so a rule with no packages reopens in all-apps mode.
            apps.addAll(m.packages)
            binding.ruleeditAppExclude.isChecked = m.appExclude
            // 模式跟着 app 列表走：有列表=指定APP，空=全部APP。
            if (apps.isEmpty()) binding.ruleeditAppAll.isChecked = true
            else binding.ruleeditAppPicked.isChecked = true
            // Any action string other than the four named ones, including BLOCK itself, selects
            // the block button.
            when (ex.action) {
                "MUTE" -> binding.ruleeditActMute.isChecked = true
                "ALLOW" -> binding.ruleeditActAllow.isChecked = true
                "DEFER" -> binding.ruleeditActDefer.isChecked = true
                "GROUP" -> binding.ruleeditActGroup.isChecked = true
                else -> binding.ruleeditActBlock.isChecked = true      // BLOCK
            }

            // 锁定状态下五个动作单选按钮全部禁用 + 横幅。
            val lockedLabel = EngineRuleBridge.lockedActionLabel(ex)
            // A non-null label disables all five action buttons and shows the banner with that
            // label. The radio group still shows the stored action.
            if (lockedLabel != null) {
                binding.ruleeditActionLocked.visibility = View.VISIBLE
                binding.ruleeditActionLocked.text = getString(
                    org.allelor.app.R.string.nf_ruleedit_action_locked, lockedLabel)
                for (r in arrayOf(binding.ruleeditActBlock, binding.ruleeditActMute,
                    binding.ruleeditActGroup, binding.ruleeditActDefer,
                    binding.ruleeditActAllow)) r.isEnabled = false
            }
            // Null parameters leave their fields empty. deferUntilEnd and muteSummary are plain
            // booleans and are always written.
            ex.params.groupWindowSec?.let { binding.ruleeditGroupWindow.setText(it.toString()) }
            ex.params.deferMinutes?.let { binding.ruleeditDeferMinutes.setText(it.toString()) }
            binding.ruleeditDeferUntilEnd.isChecked = ex.params.deferUntilEnd
            binding.ruleeditMuteSummary.isChecked = ex.params.muteSummary

            // 时间：无 window → 全天开关开；有 window 则回填时段和周几。
            val tw = ex.match.timeWindow
            // A stored day with no box carrying the same Int tag (anything outside 1..7) checks
            // nothing.
            if (tw == null) {
                binding.ruleeditTimeAllDay.isChecked = true
                setTimeFieldsEnabled(false)
            } else {
                binding.ruleeditTimeAllDay.isChecked = false
                setTimeFieldsEnabled(true)
                binding.ruleeditTimeStart.setText(tw.start)
                binding.ruleeditTimeEnd.setText(tw.end)
                for (d in tw.days) weekBoxes.firstOrNull { it.tag == d.toInt() }?.isChecked = true
            }
            // 下拉按值定位（找不到时落到第 0 项）；充电复选框按 chargeMask 位取。
            binding.ruleeditScreen.setSelection(
                screenStates.indexOf(ScreenStates.normalize(m.screenState)).coerceAtLeast(0), false)
            // As with the screen spinner, the stored value is normalized first, and a value
            // missing from the list yields -1, which is coerced to item 0.
            binding.ruleeditCharge.setSelection(
                chargeStates.indexOf(ChargeStates.normalize(m.chargeType)).coerceAtLeast(0), false)
            val mask = m.chargeMask
            // Infix and binds tighter than !=, so this reads (mask and bit) != 0 and each box is
            // checked exactly when its bit is set. For example, a mask of AC or USB checks those
            // two boxes only.
            for ((box, bit) in getChargeBoxes()) box.isChecked = mask and bit != 0
        }
        // These renders run after every value is set, so visibility and enabled states reflect the
        // loaded app mode, action, text mode and charge type.
        renderAppEditor()
        renderActionParams()
        renderTextEditor()
        renderChargeMasks()
        // Set before the baseline is taken. From here on, every control change reaches
        // refreshDirty.
        loaded = true
        // 捕获基线（刚写到界面上的表单态）并刷新改动状态。
        initialForm = formSnapshot()
        // The baseline captured just above is the form exactly as load left it; this sets the
        // discard button from comparing against it.
        refreshDirty()
    }

    /**
     * Installs adapters and listeners for the text mode and advanced mode spinners and hooks the
     * extra text inputs to dirty tracking. Any mode change re-renders which inputs are visible.
     */
    private fun setupTextModeSpinners() {

        // Labels come from TextModes.label in textModes order, keeping spinner position and mode
        // value aligned.
        binding.ruleeditTextMode.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            textModes.map { TextModes.label(it) }
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        binding.ruleeditTextMode.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                renderTextEditor()
                markDirty()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        // The three labels must stay in advanceModes order, since selectedAdvanceMode maps a
        // position back to a value by index.
        binding.ruleeditTextAdvMode.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            listOf(
                "任一匹配（ANY）",
                "全部匹配（ALL）",
                "都不匹配（NONE）",
            )
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        binding.ruleeditTextAdvMode.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                markDirty()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        binding.ruleeditTextIgnoreCase.setOnCheckedChangeListener { _, _ -> markDirty() }
        watchText(binding.ruleeditTextAnd)
        watchText(binding.ruleeditTextNot)
        watchText(binding.ruleeditTextRegex)
        watchText(binding.ruleeditTextAdvanced)
    }

    /**
     * A position outside the list, such as -1 when nothing is selected, falls back to
     * TextModes.DEFAULT.
     */
    private fun selectedTextMode() = textModes.getOrElse(binding.ruleeditTextMode.selectedItemPosition) { TextModes.DEFAULT }

    /**
     * Maps a position to ANY, ALL or NONE; an out-of-range position gives ANY.
     */
    private fun selectedAdvanceMode() = advanceModes.getOrElse(binding.ruleeditTextAdvMode.selectedItemPosition) { "ANY" }

    // Charge source checkboxes paired with their bit in the charge mask
    private fun getChargeBoxes(): List<Pair<CheckBox, Int>> = listOf(
        binding.ruleeditChargeAc to ChargeMasks.AC,
        binding.ruleeditChargeUsb to ChargeMasks.USB,
        binding.ruleeditChargeWireless to ChargeMasks.WIRELESS,
        binding.ruleeditChargeBattery to ChargeMasks.BATTERY,
        binding.ruleeditChargeWired to ChargeMasks.WIRED,
    )

    /**
     * Same pattern as the text spinners: labels come from the shared state lists, so positions map
     * back through selectedScreenState and selectedChargeType.
     */
    private fun setupScreenChargeSpinners() {
        binding.ruleeditScreen.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            screenStates.map { ScreenStates.label(it) }
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        binding.ruleeditScreen.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = markDirty()

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        binding.ruleeditCharge.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            chargeStates.map { ChargeStates.label(it) }
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        // Changing the charge type also re-evaluates whether the charge source boxes are editable.
        binding.ruleeditCharge.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                renderChargeMasks()
                markDirty()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        getChargeBoxes().forEach { (box, _) ->
            box.setOnCheckedChangeListener { _, _ -> markDirty() }
        }

        // Applies the enabled state for whatever the spinner shows now; load calls it again after
        // restoring the stored type.
        renderChargeMasks()
    }

    /**
     * An invalid position falls back to the both-states value.
     */
    private fun selectedScreenState() = screenStates.getOrElse(binding.ruleeditScreen.selectedItemPosition) {
        "SCREEN_STATE_BOTH"
    }

    private fun selectedChargeType() = chargeStates.getOrElse(binding.ruleeditCharge.selectedItemPosition) {
        "CHARGE_STATE_BOTH"
    }

    /**
     * ORs together the bits of the checked boxes. With AC and WIRELESS checked the result is
     * ChargeMasks.AC or ChargeMasks.WIRELESS, and with none checked it is 0. A checked box counts
     * even while disabled.
     */
    private fun selectedChargeMask(): Int {
        return getChargeBoxes().fold(0) { mask, (box, flag) ->
            if (box.isChecked) mask or flag else mask
        }
    }

    private fun renderChargeMasks() {
        // Source boxes are editable only for the charging-on state. For other states they are
        // greyed to half alpha, but their checks are kept.
        val enabled = selectedChargeType() == "CHARGE_STATE_ON"
        getChargeBoxes().forEach { (box, _) ->
            box.isEnabled = enabled
        }
        binding.ruleeditChargeMasks.alpha = if (enabled) 1f else 0.5f
    }

    /** 根据模式显示对应输入，隐藏不相关项。 */
    private fun renderTextEditor() {
        // Visibility follows the mode. Keyword modes other than AND/NOT show the single keyword
        // box, and AND/NOT shows its AND and NOT boxes. REGEX shows the regex box and hint, and
        // ADVANCED shows the advanced box, hint and mode spinner.
        val mode = selectedTextMode()
        val showKeywords = TextModes.usesKeywords(mode)
        val isBool = mode == TextModes.CONTAIN_AND_NOT
        val isRegex = mode == TextModes.REGEX
        val isAdv = mode == TextModes.ADVANCED
        binding.ruleeditKeywordsLabel.visibility = if (showKeywords && !isBool) View.VISIBLE else View.GONE
        binding.ruleeditTextKeywords.visibility = if (showKeywords && !isBool) View.VISIBLE else View.GONE
        binding.ruleeditTextAndLabel.visibility = if (isBool) View.VISIBLE else View.GONE
        binding.ruleeditTextAnd.visibility = if (isBool) View.VISIBLE else View.GONE
        binding.ruleeditTextNotLabel.visibility = if (isBool) View.VISIBLE else View.GONE
        binding.ruleeditTextNot.visibility = if (isBool) View.VISIBLE else View.GONE
        binding.ruleeditRegexLabel.visibility = if (isRegex) View.VISIBLE else View.GONE
        binding.ruleeditTextRegex.visibility = if (isRegex) View.VISIBLE else View.GONE
        binding.ruleeditRegexHint.visibility = if (isRegex) View.VISIBLE else View.GONE
        binding.ruleeditAdvancedLabel.visibility = if (isAdv) View.VISIBLE else View.GONE
        binding.ruleeditTextAdvanced.visibility = if (isAdv) View.VISIBLE else View.GONE
        binding.ruleeditAdvancedHint.visibility = if (isAdv) View.VISIBLE else View.GONE
        binding.ruleeditAdvancedModeLabel.visibility = if (isAdv) View.VISIBLE else View.GONE
        binding.ruleeditTextAdvMode.visibility = if (isAdv) View.VISIBLE else View.GONE
        // “忽略大小写”仅在关键字类模式显示；正则模式下禁用并取消勾选。
        binding.ruleeditTextIgnoreCase.visibility = if (showKeywords) View.VISIBLE else View.GONE
        // In regex mode the ignore-case box is disabled, and its hint explains why.
        binding.ruleeditTextIgnoreCase.isEnabled = showKeywords && !isRegex
        binding.ruleeditIgnoreCaseHint.visibility = if (isRegex) View.VISIBLE else View.GONE
        // Unchecking fires the box's listener, so a previously checked box makes the form dirty
        // once loaded is true.
        if (isRegex) binding.ruleeditTextIgnoreCase.isChecked = false
        binding.ruleeditTextHint.setText(TextModes.hint(mode))
        // 清掉校验错误提示。
        binding.ruleeditErrorRegex.visibility = View.GONE
        binding.ruleeditErrorText.visibility = View.GONE
    }

    /** “title: regex” 逐行解析 → 结构化节点；任一非法返回 null。 */
    private fun parseAdvancedNodes(raw: String): List<AdvancedTextNode>? {
        // The accepted field names; a line naming anything else invalidates the whole input.
        val fields = setOf("title", "text", "big_text", "sub_text")
        // Blank input is valid and yields no nodes, which is why checkTextCondition needs its own
        // blank check when content is required.
        if (raw.isBlank()) return emptyList()
        val out = mutableListOf<AdvancedTextNode>()
        // Lines are trimmed and empty ones skipped, so blank lines between entries are harmless.
        for (ln in raw.split('\n').map { it.trim() }.filter { it.isNotEmpty() }) {
            // Only the first colon separates field from pattern, so patterns may contain colons:
            // text: a:b gives field text and regex a:b. A missing colon (-1) or one at the start
            // (0) makes the input invalid.
            val idx = ln.indexOf(':')
            if (idx <= 0) return null
            val field = ln.substring(0, idx).trim()
            val regex = ln.substring(idx + 1).trim()
            // A single bad line, meaning an unknown field, an empty pattern or a pattern
            // RuleValidator cannot compile, returns null for the whole input rather than dropping
            // only that line.
            if (field !in fields || regex.isEmpty() || !RuleValidator.compiles(regex)) return null
            out.add(AdvancedTextNode(field, regex))
        }
        return out
    }

    // 周一到周日的勾选框，tag 为对应的数字。
    private fun buildWeekBoxes() {
        // Labels run Monday to Sunday. Index i gets tag i + 1, so Sunday is 7, and buildRule and
        // formSnapshot read days straight from the tags.
        val names = listOf("一", "二", "三", "四", "五", "六", "日")
        // Clears both the container and the list, so each box in weekBoxes is one shown in the
        // row.
        binding.ruleeditWeek.removeAllViews()
        weekBoxes.clear()
        names.forEachIndexed { i, n ->
            val d = i + 1                                      // 1..7，日=7
            val cb = CheckBox(this).apply {
                text = n
                tag = d
                contentDescription = "星期$n"
                // Width 0 with weight 1 splits the row into seven equal columns; the height is the
                // touch minimum dimension.
                layoutParams = LinearLayout.LayoutParams(0, resources.getDimensionPixelSize(R.dimen.touch_min), 1f)
                setOnCheckedChangeListener { _, _ -> markDirty() }
            }
            weekBoxes.add(cb); binding.ruleeditWeek.addView(cb)
        }
    }

    /**
     * Sets each box from whether its Int tag is in days, then marks the form dirty once. Boxes are
     * matched by tag, not by position.
     */
    private fun setWeek(days: Iterable<Int>) { weekBoxes.forEach { it.isChecked = it.tag in days.toList() }; markDirty() }

    /**
     * Only toggles whether the start and end fields react. Their text stays, and buildRule ignores
     * it while all day is checked.
     */
    private fun setTimeFieldsEnabled(enabled: Boolean) {
        binding.ruleeditTimeStart.isEnabled = enabled
        binding.ruleeditTimeEnd.isEnabled = enabled
    }

    // 弹出 TimePickerDialog 选时间；无法解析时开始默认 23 点、结束默认 7 点。
    private fun pickTime(target: EditText) {
        // Parses the field's current HH:mm text. For 08:30 the picker opens at 8 and 30. An empty
        // or non-numeric hour opens the start at 23 and the end at 7, and a missing minute opens
        // at 0.
        val parts = target.text.toString().split(":")
        val h = parts.getOrNull(0)?.toIntOrNull() ?: if (target === binding.ruleeditTimeStart) 23 else 7
        val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
        // true selects the 24-hour view. The chosen time is written zero-padded, e.g. 7 and 5
        // becomes 07:05.
        TimePickerDialog(this, { _, hh, mm ->
            target.setText("%02d:%02d".format(hh, mm))
            markDirty()
        }, h, m, true).show()
    }

    /**
     * Rebuilds the picked-apps area from apps on every call. The input, add button, rows and
     * exclude toggle are shown only in picked mode.
     */
    private fun renderAppEditor() {
        val wantApps = binding.ruleeditAppPicked.isChecked
        binding.ruleeditAppList.visibility = if (wantApps) View.VISIBLE else View.GONE
        binding.ruleeditAppAdd.visibility = if (wantApps) View.VISIBLE else View.GONE
        binding.ruleeditAppChips.visibility = if (wantApps) View.VISIBLE else View.GONE
        binding.ruleeditAppExclude.visibility = if (wantApps) View.VISIBLE else View.GONE

        // Emptying the container first keeps repeated renders from stacking duplicate rows.
        binding.ruleeditAppChips.removeAllViews()
        // The empty placeholder is added even when picked mode is off, but the container is hidden
        // then.
        if (apps.isEmpty()) {
            binding.ruleeditAppChips.addView(TextView(this).apply {
                text = getString(R.string.nf_ruleedit_app_empty)
                textSize = 13f
                setTextColor(getColor(R.color.text_secondary))
            })
        }
        apps.forEach { pkg ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = resources.getDimensionPixelSize(R.dimen.touch_min)
            }
            row.addView(TextView(this).apply {
                text = pkg
                textSize = 14f
                setTextColor(getColor(R.color.text_primary))
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
            row.addView(TextView(this).apply {
                text = getString(R.string.nf_action_delete)
                textSize = 13f
                setTextColor(getColor(R.color.danger))
                setPadding(16, 8, 8, 8)
                // Deletes by package name and re-renders, which drops this row together with its
                // listener.
                setOnClickListener { apps.remove(pkg); renderAppEditor(); markDirty() }
            })
            binding.ruleeditAppChips.addView(row)
        }
        // Warns without blocking: picked mode with an empty list still passes trySave's own
        // checks, and buildRule writes an empty package list.
        binding.ruleeditErrorApps.visibility =
            if (wantApps && apps.isEmpty()) View.VISIBLE else View.GONE
        if (wantApps && apps.isEmpty()) binding.ruleeditErrorApps.text = "指定应用但列表为空：这条规则不会命中任何通知"
    }

    /**
     * Adds the trimmed input once. Empty input is ignored, and a duplicate only clears the field.
     */
    private fun addPackageFromInput() {
        val v = binding.ruleeditAppList.text.toString().trim()
        if (v.isEmpty()) return
        if (!apps.contains(v)) apps.add(v)
        binding.ruleeditAppList.setText("")
        renderAppEditor(); markDirty()
    }

    // ---- 「动作」段联动附加参数 ----
    private fun renderActionParams() {
        // Only the parameter group of the checked action is visible. Hidden fields keep their
        // text.
        val action = selectedAction()
        binding.ruleeditGroupParams.visibility = if (action == "GROUP") View.VISIBLE else View.GONE
        binding.ruleeditDeferParams.visibility = if (action == "DEFER") View.VISIBLE else View.GONE
        binding.ruleeditMuteSummary.visibility = if (action == "MUTE") View.VISIBLE else View.GONE
    }

    /**
     * Any id other than the four named buttons, including none checked, maps to BLOCK.
     */
    private fun selectedAction(): String = when (binding.ruleeditActions.checkedRadioButtonId) {
        R.id.ruleedit_act_mute -> "MUTE"; R.id.ruleedit_act_group -> "GROUP"
        R.id.ruleedit_act_defer -> "DEFER"; R.id.ruleedit_act_allow -> "ALLOW"
        else -> "BLOCK"
    }

    // ---- 表单 ⇄ Rule ----
    private fun splitLines(text: String): List<String> =
        text.split('\n').map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Builds a Rule purely from the controls and existing, without validating; callers run
     * checkTextCondition and RuleValidator around it.
     */
    private fun buildRule(): Rule {
        val now = System.currentTimeMillis()

        // Scope names are added in a fixed order, e.g. title and big text checked gives [title,
        // big_text].
        val keywordFields = buildList {
            if (binding.ruleeditFieldTitle.isChecked) add("title")
            if (binding.ruleeditFieldText.isChecked) add("text")
            if (binding.ruleeditFieldBig.isChecked) add("big_text")
            if (binding.ruleeditFieldSub.isChecked) add("sub_text")
        }
        // All day gives no window. Otherwise the checked boxes' Int tags become the days, the
        // times are trimmed, and the zone is the device marker.
        val timeWindow = if (binding.ruleeditTimeAllDay.isChecked) null else TimeWindow(
            days = weekBoxes.filter { it.isChecked }.mapNotNull { it.tag as? Int },
            start = binding.ruleeditTimeStart.text.toString().trim(),
            end = binding.ruleeditTimeEnd.text.toString().trim(),
            tz = "device",
        )
        // Each text input is stored only for the mode that shows it, so stale text left in hidden
        // boxes does not reach the rule.
        val mode = selectedTextMode()
        // In all-apps mode packages is an empty list and appExclude is false, whatever the hidden
        // controls hold.
        val match = MatchRule(
            packages = if (binding.ruleeditAppPicked.isChecked) apps.toList() else emptyList(),
            appExclude = binding.ruleeditAppPicked.isChecked && binding.ruleeditAppExclude.isChecked,
            keywords = when (mode) {
                // The four keyword modes read the single keyword box and AND/NOT reads its AND
                // box; other modes store no keywords.
                TextModes.CONTAINS_ANY, TextModes.NOT_CONTAIN_ANY, TextModes.CONTAIN_ALL, TextModes.NOT_CONTAIN_ALL -> splitLines(binding.ruleeditTextKeywords.text.toString())
                TextModes.CONTAIN_AND_NOT -> splitLines(binding.ruleeditTextAnd.text.toString())
                else -> emptyList()
            },
            notKeywords = if (mode == TextModes.CONTAIN_AND_NOT) splitLines(binding.ruleeditTextNot.text.toString()) else emptyList(),
            textRegex = if (mode == TextModes.REGEX) binding.ruleeditTextRegex.text.toString().trim().ifEmpty { null } else null,
            textType = mode,
            keywordFields = keywordFields,
            timeWindow = timeWindow,
            textIgnoreCase = (mode != TextModes.REGEX) && binding.ruleeditTextIgnoreCase.isChecked,
            advancedMatchType = selectedAdvanceMode(),
            advancedNodes = if (mode == TextModes.ADVANCED) parseAdvancedNodes(binding.ruleeditTextAdvanced.text.toString()) ?: emptyList() else emptyList(),
            screenState = selectedScreenState(),
            chargeType = selectedChargeType(),
            chargeMask = selectedChargeMask(),
        )

        val action = selectedAction()
        // Numbers are trimmed and parsed with toIntOrNull, so text like 5m becomes null. Group and
        // defer values are null unless their action is selected.
        val params = RuleParams(
            groupWindowSec = if (action == "GROUP") binding.ruleeditGroupWindow.text.toString().trim().toIntOrNull() else null,
            deferMinutes = if (action == "DEFER") binding.ruleeditDeferMinutes.text.toString().trim().toIntOrNull() else null,
            deferUntilEnd = action == "DEFER" && binding.ruleeditDeferUntilEnd.isChecked,
            muteSummary = binding.ruleeditMuteSummary.isChecked,
        )
        // A rule with locked actions keeps its stored action
        return Rule(
            id = existing?.id ?: ("r_" + now.toString(36)),
            intId = existing?.intId,
            name = binding.ruleeditName.text.toString().trim(),
            enabled = existing?.enabled ?: true,
            action = if (existing?.lockedActionsJson != null) (existing?.action ?: action) else action,
            lockedActionsJson = existing?.lockedActionsJson,
            priority = binding.ruleeditPriority.value.toInt(),
            match = match,
            params = params,
            note = existing?.note ?: "",
            createdAtMs = existing?.createdAtMs ?: now,
            updatedAtMs = now,
        )
    }

    // ---------------- save ----------------

    private fun trySave() {
        // Steps run in order and stop at the first problem: the load guard, clearing errors, name
        // presence and length, the text condition with required content, then
        // RuleValidator.validateForSave. Last come an optional match-everything prompt and
        // persist.
        if (!loaded) return
        clearErrors()

        // UI-level presence checks with precise Chinese prompts; then contract
        // validation as the hard gate.
        val name = binding.ruleeditName.text.toString().trim()
        // An empty name goes through showErrorCode, which places the message under the name field.
        if (name.isEmpty()) { showErrorCode("E_NAME_EMPTY"); return }
        if (name.length > 80) {
            showInline(binding.ruleeditErrorName, binding.ruleeditName,
                "规则名最多 80 个字符"); return
        }
        // Passing true requires content, so an empty keyword list, a blank regex or blank advanced
        // text stops the save here.
        if (!checkTextCondition(true)) return

        // The rule is built only after the UI checks pass; the same object is validated and then
        // saved.
        val rule = buildRule()
        // Hard validation through RuleValidator (surface the exact error code).
        RuleValidator.validateForSave(rule)?.let { showErrorCode(it); return }

        // Empty match: warn, but let the user save anyway.
        if (RuleValidator.isEmptyMatch(rule)) {
            // Only the positive button saves; the negative one closes the dialog and leaves the
            // form as it is.
            AlertDialog.Builder(this)
                .setTitle(R.string.nf_ruleedit_match_all)
                .setMessage(R.string.nf_ruleedit_match_all_msg)
                .setPositiveButton(R.string.nf_ruleedit_match_all_ok) { _, _ -> persist(rule) }
                .setNegativeButton(R.string.nf_ruleedit_back_to_edit, null)
                .show()
            return
        }
        persist(rule)
    }

    /**
     * The save button stays disabled while the coroutine runs, so a second tap cannot start
     * another save. The finally block re-enables it.
     */
    private fun persist(rule: Rule) {
        binding.ruleeditSave.isEnabled = false
        binding.ruleeditSaveSpinner.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val savedId = repo.rules.upsertRule(rule)
                // The engine reloads only after the upsert returned. An exception from either step
                // is reported, and the screen does not finish.
                repo.engine.reload()
                // The caller gets the id the rule is stored under back as the "saved_rule_id" extra.
                setResult(RESULT_OK, Intent().putExtra("saved_rule_id", savedId))
                finish()
            } catch (e: ValidationException) {
                showErrorCode(e.errorCode)
            } catch (e: Exception) {
                showInline(binding.ruleeditErrorName, binding.ruleeditName,
                    getString(R.string.nf_ruleedit_save_failed))
            } finally {
                binding.ruleeditSave.isEnabled = true
                binding.ruleeditSaveSpinner.visibility = View.GONE
            }
        }
    }

    // ---------------- delete (destructive confirm) ----------------

    private fun confirmDelete() {
        // Needs a stored rule; after copyRule sets existing to null, this returns without asking.
        val rule = existing ?: return
        AlertDialog.Builder(this)
            .setTitle(R.string.nf_ruleedit_delete)
            .setMessage(R.string.nf_ruleedit_delete_msg)
            .setPositiveButton(R.string.nf_ruleedit_delete) { _, _ ->
                lifecycleScope.launch {
                    // Runs on the lifecycle scope, and only after the user confirms.
                    deleteRuleAndFinish(rule)
                }
            }
            .setNegativeButton(R.string.nf_action_cancel, null)
            .show()
    }

    // ---------------- dirty check / discard ----------------

    /** Finishes directly, or asks first when there are unsaved changes. */
    private fun closeWithDirtyCheck() {
        // With no changes the screen closes at once. Otherwise the positive button finishes
        // without saving and the negative one keeps editing.
        if (!hasUnsavedChanges()) { finish(); return }
        AlertDialog.Builder(this)
            .setTitle(R.string.nf_ruleedit_discard_title)
            .setPositiveButton(R.string.nf_ruleedit_discard_ok) { _, _ -> finish() }
            .setNegativeButton(R.string.nf_ruleedit_discard_continue, null)
            .show()
    }

    /**
     * The discard button shares the back path and is enabled only while refreshDirty finds
     * changes.
     */
    private fun confirmDiscard() = closeWithDirtyCheck()

    /**
     * Replaces the default back behaviour, so back goes through the same unsaved-changes check.
     */
    override fun onBackPressed() {
        closeWithDirtyCheck()
    }

    // ---------------- in-app live preview ----------------

    private fun preview() {
        // Like trySave, it waits for load. The text condition is checked without requiring
        // content, so an empty keyword box is allowed, while a malformed regex or advanced line is
        // still rejected.
        if (!loaded) return
        clearErrors()
        if (!checkTextCondition(false)) return
        val draft = buildRule()
        // A blank name is replaced only in the preview copy; the form keeps its empty name.
        val rule = if (draft.name.isBlank()) draft.copy(name = "（未命名规则）") else draft
        // Structural validation only; the save-only checks are skipped.
        RuleValidator.validate(rule)?.let { showErrorCode(it); return }
        // The sample is read off the click handler, inside the lifecycle scope.
        lifecycleScope.launch {
            // Sample of up to 20 recorded hits; a failed read counts as none.
            val hits = runCatching { repo.hits.list(HitFilter(), PREVIEW_HISTORY_LIMIT, 0) }.getOrDefault(emptyList())
            // With no sample, the result text shows the empty message and no preview run starts.
            if (hits.isEmpty()) {
                binding.ruleeditTestEmpty.visibility = View.VISIBLE
                binding.ruleeditTestResult.text = getString(R.string.nf_ruleedit_test_empty)
                return@launch
            }
            runPreview(rule, hits)
        }
    }

    /**
     * Starts runPreviewTask on the lifecycle scope with the sample and the draft.
     */
    private fun runPreview(rule: Rule, hits: List<HitRecord>) {
        lifecycleScope.launch {
            runPreviewTask(hits, rule)
        }
    }

    /**
     * 试运行结果面板：Dialog 内逐行呈现每条样本的时间+应用+标题+决策+「本条规则」命中与否，
     * 以及整套规则集裁决出的「命中规则」；有对应命中记录的行点开进命中详情。顶端注明引擎名与样本数。
     */
    internal fun showTestSheet(rule: Rule, hits: List<HitRecord>, results: List<EnginePreviewBridge.PreviewResult>) {
        // ruleId -> 显示名 映射（含本条草稿），读取失败时只含草稿。
        val nameById = runCatching {
            // runBlocking waits on the calling thread until listRules returns, and a failure gives
            // an empty map. The draft entry is added last with +, so it replaces a stored name
            // under the same id; an edited rule therefore shows its unsaved name.
            runBlocking { repo.rules.listRules().associate { it.id to it.name } }
        }.getOrElse { emptyMap() } + (rule.id to rule.name)

        // All rows go into this vertical layout, which is wrapped in a ScrollView so a long sample
        // scrolls inside the dialog.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 8, 16, 8)
        }
        root.addView(TextView(this).apply {
            // The header carries the engine name and the number of results.
            val header = getString(R.string.nf_test_engine_line, EnginePreviewBridge.engineName, results.size)
            text = "$header\n样本 = 最近的真实通知记录（不写库）；「本条规则」只答草稿自己命中与否，「命中规则」是整套规则集裁决出的那一条，别的规则的命中不算本条规则的命中（QA O-1）"
            textSize = 12f
            setTextColor(getColor(R.color.text_secondary))
            setPadding(16, 8, 16, 12)
        })
        val scroll = ScrollView(this)
        // Rows are numbered from 1 in results order and paired with hits by the same index.
        results.forEachIndexed { i, r ->
            val draftHit = r.draftMatched
            val matched = r.matchedRuleIntId
            // 命中规则列：命中对象恰是草稿 → 当前草稿；其他规则 → #id 名称；无命中 → 无（放行）
            val ruleHitLabel = when {
                // A positive matched id equal to the draft's id is labelled as the draft. Another
                // positive id shows #id with the name looked up by matchedRuleId, or an
                // unknown-rule label. Null, or 0 and below, shows the pass-through label. For
                // example, matched 12 with draft 12 gives the draft label.
                matched != null && matched > 0 ->
                    if (matched == r.draftIntId) "本条规则（当前草稿）"
                    else "#${matched} ${nameById[r.matchedRuleId] ?: "（未知规则）"}"
                else -> "无（放行）"
            }
            root.addView(TextView(this).apply {
                text = buildString {
                    // A blank title prints a placeholder; the decision part shows both its label
                    // and its wire value.
                    append("${i + 1}. ").append(Texts.time(r.postTimeMs))
                    append(" · ").append(r.appLabel).append(" · ").append(r.title.ifBlank { "（无标题）" })
                    append("\n决策：").append(r.decisionLabel).append("（").append(r.decisionWire).append("）")
                    append(" · 本条规则：").append(if (draftHit) "命中" else "未命中")
                    append("\n命中规则：").append(ruleHitLabel)
                }
                textSize = 13f
                setPadding(16, 12, 16, 12)
                // Rows where the draft matched use the primary text colour, the others the
                // secondary one.
                setTextColor(getColor(if (draftHit) R.color.text_primary else R.color.text_secondary))
                setBackgroundColor(getColor(R.color.surface))
                // 有对应命中记录的行可点进命中详情，其余不可点。
                hits.getOrNull(i).let { h ->
                    isClickable = h != null
                    // The listener is cleared first, then set only when a hit exists at this
                    // index; a result beyond the end of hits stays inert.
                    setOnClickListener(null)
                    if (h != null) setOnClickListener {
                        // Opens the detail screen for that hit's eventId.
                        startActivity(HitDetailActivity.intent(this@RuleEditActivity, h.eventId))
                    }
                }
            })
        }
        scroll.addView(root)
        // The dialog has only a close button and writes nothing.
        AlertDialog.Builder(this)
            .setTitle(R.string.nf_test_sheet_title)
            .setView(scroll)
            .setPositiveButton(R.string.nf_action_close, null)
            .show()
    }

    internal fun deviceContext(): EvalContext {
        // A failing snapshot falls back to DeviceState.DEFAULT, so a context is still built; the
        // receipt time is the current clock.
        val s = runCatching { DeviceStateReader(this).snapshot() }.getOrElse { DeviceState.DEFAULT }
        return EvalContext(
            receiptMs = System.currentTimeMillis(),
            screenOn = s.screenOn, charging = s.charging, pluggedTypeMask = s.pluggedTypeMask,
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

    /**
     * Every text change in a watched field runs markDirty; the before and after callbacks do
     * nothing.
     */
    private fun watchText(field: EditText) {
        field.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                markDirty()
            }
        })
    }
    /**
     * Entry point for every change listener in the form.
     */
    private fun markDirty() {
        // 未加载完前控件还是占位默认值，此时不触发脏记录（加载完成后 loaded=true 再接管）。
        if (!loaded) return
        refreshDirty()
    }
    /** 刷新丢弃按钮：有未保存修改才可点。 */
    private fun refreshDirty() {
        // Builds a fresh snapshot on each call through hasUnsavedChanges.
        binding.ruleeditDiscard.isEnabled = hasUnsavedChanges()
    }

    /** 当前表单与初始快照相比有没有改动。 */
    private fun hasUnsavedChanges(): Boolean =
        RuleFormSnapshot.isDirty(initialForm, formSnapshot())

    /** 当前表单逐字段快照，供 [hasUnsavedChanges] 做脏判定。 */
    private fun formSnapshot(): RuleFormSnapshot = RuleFormSnapshot(
        name = binding.ruleeditName.text.toString(),
        priority = binding.ruleeditPriority.value.toInt(),
        packages = apps.toList(),
        appPicked = binding.ruleeditAppPicked.isChecked,
        appExclude = binding.ruleeditAppExclude.isChecked,
        appInput = binding.ruleeditAppList.text.toString(),
        textMode = selectedTextMode(),
        keywords = binding.ruleeditTextKeywords.text.toString(),
        andKeywords = binding.ruleeditTextAnd.text.toString(),
        notKeywords = binding.ruleeditTextNot.text.toString(),
        regex = binding.ruleeditTextRegex.text.toString(),
        advanced = binding.ruleeditTextAdvanced.text.toString(),
        advanceMode = binding.ruleeditTextAdvMode.selectedItemPosition,
        ignoreCase = binding.ruleeditTextIgnoreCase.isChecked,
        fieldTitle = binding.ruleeditFieldTitle.isChecked,
        fieldText = binding.ruleeditFieldText.isChecked,
        fieldBigText = binding.ruleeditFieldBig.isChecked,
        fieldSubText = binding.ruleeditFieldSub.isChecked,
        timeAllDay = binding.ruleeditTimeAllDay.isChecked,
        timeStart = binding.ruleeditTimeStart.text.toString(),
        timeEnd = binding.ruleeditTimeEnd.text.toString(),
        weekDays = weekBoxes.filter { it.isChecked }.mapNotNull { it.tag as? Int },
        screenState = selectedScreenState(),
        chargeType = selectedChargeType(),
        chargeMask = selectedChargeMask(),
        action = selectedAction(),
        groupWindow = binding.ruleeditGroupWindow.text.toString(),
        deferMinutes = binding.ruleeditDeferMinutes.text.toString(),
        deferUntilEnd = binding.ruleeditDeferUntilEnd.isChecked,
        muteSummary = binding.ruleeditMuteSummary.isChecked,
    )

    /**
     * Hides all six inline error views. trySave and preview call it first, so only the current
     * attempt's errors show.
     */
    private fun clearErrors() {
        binding.ruleeditErrorName.visibility = View.GONE
        binding.ruleeditErrorTime.visibility = View.GONE
        binding.ruleeditErrorText.visibility = View.GONE
        binding.ruleeditErrorApps.visibility = View.GONE
        binding.ruleeditErrorRegex.visibility = View.GONE
        binding.ruleeditErrorCharge.visibility = View.GONE
    }

    /**
     * 按当前文本匹配方式检查文本条件是否合法；不合法时就地显示错误并返回 false。
     * requireContent 为 true 时还要求条件内容非空。
     * 正则只校验非空与语法。
     */
    private fun checkTextCondition(requireContent: Boolean): Boolean {
        // Modes not listed in this when return true without any check.
        return when (val mode = selectedTextMode()) {
            // 方式 1 / 7 使用关键词输入框
            TextModes.CONTAINS_ANY, TextModes.NOT_CONTAIN_ALL -> {
                // Only the keyword box is checked, with blank lines ignored, so a box holding only
                // newlines counts as empty.
                if (requireContent && splitLines(binding.ruleeditTextKeywords.text.toString()).isEmpty()) {
                    showInline(binding.ruleeditErrorText, binding.ruleeditTextKeywords,
                        "文本条件为空（E_KEYWORD_EMPTY）：「${TextModes.label(mode)}」" +
                            "至少要一个关键词，否则这条规则永远不会命中；不需要文本过滤请把文本条件改成「默认（不做文本过滤）」")
                    false
                } else true
            }
            // 方式 3：正则
            TextModes.REGEX -> {
                // A blank pattern fails only when content is required; a non-empty pattern must
                // compile in both save and preview.
                val pattern = binding.ruleeditTextRegex.text.toString().trim()
                when {
                    requireContent && pattern.isEmpty() -> {
                        showInline(binding.ruleeditErrorRegex, binding.ruleeditTextRegex,
                            "正则条件不能为空（E_REGEX_EMPTY）：正则为空时这条规则永远不会命中。" +
                                "要按正则过滤请填表达式；不需要文本过滤请把文本条件改成「默认（不做文本过滤）」")
                        false
                    }
                    pattern.isNotEmpty() && !RuleValidator.compiles(pattern) -> {
                        showInline(binding.ruleeditErrorRegex, binding.ruleeditTextRegex,
                            "正则表达式不合法（E_REGEX_INVALID）：请检查括号、转义与量词")
                        false
                    }
                    else -> true
                }
            }
            // 方式 5 使用"同时包含"输入框
            TextModes.CONTAIN_AND_NOT -> {
                // For AND/NOT only the AND box must have content; the NOT box may stay empty.
                if (requireContent && splitLines(binding.ruleeditTextAnd.text.toString()).isEmpty()) {
                    showInline(binding.ruleeditErrorText, binding.ruleeditTextAnd,
                        "文本条件为空（E_KEYWORD_EMPTY）：「${TextModes.label(mode)}」" +
                            "至少要一个关键词，否则这条规则永远不会命中；不需要文本过滤请把文本条件改成「默认（不做文本过滤）」")
                    false
                } else true
            }
            // 方式 4：高级表达式
            TextModes.ADVANCED -> {
                // When content is not required, blank text passes, because parseAdvancedNodes
                // returns an empty list, not null, for blank input.
                val expr = binding.ruleeditTextAdvanced.text.toString()
                when {
                    requireContent && expr.isBlank() -> {
                        showInline(binding.ruleeditErrorRegex, binding.ruleeditTextAdvanced,
                            "高级表达式为空（E_ADVANCED_SYNTAX）：至少写一行 字段:正则，否则这条规则永远不会命中")
                        false
                    }
                    parseAdvancedNodes(expr) == null -> {
                        showInline(binding.ruleeditErrorRegex, binding.ruleeditTextAdvanced,
                            "高级表达式不合法（E_ADVANCED_SYNTAX）：每行写成 字段:正则，字段只能是 title / text / big_text / sub_text")
                        false
                    }
                    else -> true
                }
            }
            else -> true
        }
    }

    /**
     * Writes the message, shows the error view, and scrolls the form to the field's top offset.
     */
    private fun showInline(view: TextView, field: View, message: String) {
        view.text = message
        view.isVisible = true
        // post defers the scroll until after the pending layout, so the newly shown error is
        // already measured.
        binding.ruleeditForm.post { binding.ruleeditForm.smoothScrollTo(0, field.top) }
    }

    private fun showErrorCode(code: String) {
        // E_NAME_TOO_LONG uses a local text; every other code gets ErrorCodes.message.
        val message = when (code) {
            "E_NAME_TOO_LONG" -> "规则名最多 80 个字符"
            else -> ErrorCodes.message(code)
        }
        // Chooses the error view and the field to scroll to by code; codes not listed fall back to
        // the name area.
        when (code) {
            "E_NAME_EMPTY", "E_NAME_TOO_LONG" ->
                showInline(binding.ruleeditErrorName, binding.ruleeditName, message)
            "E_KEYWORD_EMPTY", "E_KEYWORD_FIELD" ->
                showInline(binding.ruleeditErrorText, binding.ruleeditTextKeywords, message)
            "E_REGEX_EMPTY", "E_REGEX_INVALID" ->
                showInline(binding.ruleeditErrorRegex, binding.ruleeditTextRegex, message)
            "E_TEXT_TYPE", "E_ADVANCED_SYNTAX" ->
                showInline(binding.ruleeditErrorText, binding.ruleeditTextAdvanced, message)
            "E_TIME_FORMAT", "E_TIME_RANGE_EMPTY" ->
                showInline(binding.ruleeditErrorTime, binding.ruleeditTimeStart, message)
            "E_CHARGE_MASK" ->
                showInline(binding.ruleeditErrorCharge, binding.ruleeditCharge, message)
            "E_DEFER_PARAM" ->
                showInline(binding.ruleeditErrorText, binding.ruleeditDeferMinutes, message)
            "E_GROUP_WINDOW" ->
                showInline(binding.ruleeditErrorText, binding.ruleeditGroupWindow, message)
            else ->
                showInline(binding.ruleeditErrorName, binding.ruleeditName, message)
        }
    }

    /**
     * Turns the screen into a new-rule editor holding the same form. With existing null, buildRule
     * gives a fresh id, a null intId, enabled true, no lock, an empty note and a new creation
     * time. The action then comes from the radio group.
     */
    private fun copyRule() {
        val source = existing ?: return
        existing = null   // 副本按新规则编辑
        binding.ruleeditTitle.setText(R.string.title_rule_new)
        // Delete and copy are hidden because no stored rule stands behind the form any more.
        binding.ruleeditDelete.isGone = true
        binding.ruleeditMore.isGone = true
        binding.ruleeditName.setText(source.name + "（副本）")
        // The baseline from load is kept, and the renamed copy is compared against it.
        markDirty()
    }

    companion object {
        /**
         * Key read by onCreate; a null value opens the new-rule form.
         */
        const val EXTRA_RULE_ID = "rule_id"
        /**
         * These two values equal the literal keys load reads for prefilling.
         */
        const val EXTRA_PREFILL_PACKAGE = "prefill_package"
        const val EXTRA_PREFILL_KEYWORD = "prefill_keyword"
        /**
         * Passed as the page size of the hit query in preview.
         */
        private const val PREVIEW_HISTORY_LIMIT = 20   // 预览历史条数上限

        /**
         * A null ruleId stores a null extra, which getStringExtra reads back as null, giving
         * new-rule mode.
         */
        fun intent(context: Context, ruleId: String?): Intent =
            Intent(context, RuleEditActivity::class.java).putExtra(EXTRA_RULE_ID, ruleId)

        /**
         * Prefills from a hit: its package, and its title cut to 40 characters. A null or blank
         * title sends a null keyword, which load ignores.
         */
        fun intentForHit(context: Context, hit: HitRecord): Intent =
            Intent(context, RuleEditActivity::class.java)
                .putExtra(EXTRA_PREFILL_PACKAGE, hit.packageName)
                .putExtra(EXTRA_PREFILL_KEYWORD, hit.title?.takeIf { it.isNotBlank() }?.take(40))
    }
}
