package org.allelor.app.ui

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.allelor.app.R
import org.allelor.app.contract.ChargeStates
import org.allelor.app.contract.Rule
import org.allelor.app.contract.ScreenStates
import org.allelor.app.data.Repository
import org.allelor.app.data.RepositoryProvider
import org.allelor.app.databinding.ActivityRuleEditBinding

class RuleEditActivity : NfActivity() {

    /**
     * A getter rather than a stored field, so every access reads RepositoryProvider.current
     * afresh.
     */
    private val repo: Repository get() = RepositoryProvider.current
    private lateinit var binding: ActivityRuleEditBinding
    private var existing: Rule? = null
    private var initialForm: RuleFormSnapshot? = null
    private var loaded = false
    private var apps: List<String> = mutableListOf()
    private val weekBoxes = mutableListOf<CheckBox>()

    private val textModes = listOf(0, 1, 2, 3, 4, 5, 6, 7)
    private val advanceModes = listOf("ANY", "ALL", "NONE")
    private val screenStates = ScreenStates.ALL
    private val chargeStates = ChargeStates.ALL

    companion object {
        private const val EXTRA_PREFILL_KEYWORD = "prefill_keyword"
        private const val EXTRA_PREFILL_PACKAGE = "prefill_package"
        private const val EXTRA_RULE_ID = "rule_id"
        private const val PREVIEW_HISTORY_LIMIT = 20   // 预览历史条数上限
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRuleEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.ruleeditBack.setOnClickListener { onBackPressed() }
        binding.ruleeditMore.setOnClickListener { copyRule() }
        binding.ruleeditSave.setOnClickListener { trySave() }
        binding.ruleeditDiscard.setOnClickListener { confirmDiscard() }
        binding.ruleeditDelete.setOnClickListener { confirmDelete() }
        binding.ruleeditTestBtn.setOnClickListener { preview() }
        binding.ruleeditAppAdd.setOnClickListener { addPackageFromInput() }
        binding.ruleeditAppMode.setOnCheckedChangeListener { _, _ -> renderAppEditor(); markDirty() }
        binding.ruleeditActions.setOnCheckedChangeListener { _, _ -> renderActionParams(); markDirty() }
        // The slider reports a Float; it is truncated for display, so 499.9 shows as 499.
        binding.ruleeditPriority.addOnChangeListener { _, v, _ ->
            binding.ruleeditPriorityValue.text = v.toInt().toString(); markDirty()
        }
        // Shown before any rule is loaded, until the slider next reports a change.
        binding.ruleeditPriorityValue.setText("500")
        // 时间条件:全天开关勾选则禁用起止输入;起止输入框本身不可手输,
        // 点击选择时间
        binding.ruleeditTimeAllDay.setOnCheckedChangeListener { _, isChecked ->
            setTimeFieldsEnabled(!isChecked); markDirty()
        }
        binding.ruleeditTimeStart.setOnClickListener { pickTime(binding.ruleeditTimeStart) }
        binding.ruleeditTimeEnd.setOnClickListener { pickTime(binding.ruleeditTimeEnd) }
        // TYPE_NULL keeps the soft keyboard from opening, so start and end times only ever come
        // from pickTime.
        binding.ruleeditTimeStart.inputType = android.text.InputType.TYPE_NULL
        binding.ruleeditTimeEnd.inputType = android.text.InputType.TYPE_NULL
        // Days use ISO numbering, Monday = 1, so 1..5 is Monday to Friday and 6, 7 is the weekend.
        binding.ruleeditWeekWeekday.setOnClickListener { setWeek((1..5)) }   // 工作日
        binding.ruleeditWeekWeekend.setOnClickListener { setWeek(listOf(6, 7)) }   // 周末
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
        setupTextModeSpinners(); setupScreenChargeSpinners()

        // A missing id means a new rule. The id picks the title and whether delete and copy are
        // shown.
        val ruleId = intent.getStringExtra(EXTRA_RULE_ID)
        binding.ruleeditTitle.setText(if (ruleId == null) R.string.title_rule_new else R.string.title_rule_edit)
        binding.ruleeditDelete.visibility = if (ruleId != null) View.VISIBLE else View.GONE
        binding.ruleeditMore.visibility = if (ruleId != null) View.VISIBLE else View.GONE   // 复制
        // The rule is loaded asynchronously in lifecycleScope, which cancels it if the activity is
        // destroyed; the listeners above are already attached by then.
        lifecycleScope.launch { load(ruleId) }
    }

}
