package org.allelor.app.ui

import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import org.allelor.app.R
import org.allelor.app.contract.MatchRule
import org.allelor.app.contract.Rule
import org.allelor.app.contract.RuleParams
import org.allelor.app.contract.TimeWindow
import org.allelor.app.databinding.ActivityRuleEditBinding

class RuleEditActivity : NfActivity() {

    private lateinit var binding: ActivityRuleEditBinding
    private var existing: Rule? = null

    private var apps = mutableListOf<String>()                 // 已添加应用包名
    private val weekBoxes = mutableListOf<CheckBox>()

    private fun renderAppEditor() {
        val wantApps = binding.ruleeditAppPicked.isChecked
        binding.ruleeditAppList.visibility = if (wantApps) View.VISIBLE else View.GONE
        binding.ruleeditAppAdd.visibility = if (wantApps) View.VISIBLE else View.GONE
        binding.ruleeditAppChips.visibility = if (wantApps) View.VISIBLE else View.GONE
        binding.ruleeditAppExclude.visibility = if (wantApps) View.VISIBLE else View.GONE

        // Clear the chips first; this method runs again after every add or delete, so without it
        // the rows would pile up.
        binding.ruleeditAppChips.removeAllViews()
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
                // Deleting rebuilds the whole list from apps rather than removing just this row.
                setOnClickListener { apps.remove(pkg); renderAppEditor(); markDirty() }
            })
            binding.ruleeditAppChips.addView(row)
        }
        // The warning shows only when app picking is on and the list is empty.
        binding.ruleeditErrorApps.visibility =
            if (wantApps && apps.isEmpty()) View.VISIBLE else View.GONE
        if (wantApps && apps.isEmpty()) binding.ruleeditErrorApps.text = "指定应用但列表为空：这条规则不会命中任何通知"
    }

    private fun addPackageFromInput() {
        val v = binding.ruleeditAppList.text.toString().trim()
        // Blank input is ignored and the field is left as typed.
        if (v.isEmpty()) return
        // A package already in the list is not added again, but the field is still cleared.
        if (!apps.contains(v)) apps.add(v)
        binding.ruleeditAppList.setText("")
        renderAppEditor(); markDirty()
    }

    // ---- 「动作」段联动附加参数 ----
    private fun renderActionParams() {
        val action = selectedAction()
        binding.ruleeditGroupParams.visibility = if (action == "GROUP") View.VISIBLE else View.GONE
        binding.ruleeditDeferParams.visibility = if (action == "DEFER") View.VISIBLE else View.GONE
        binding.ruleeditMuteSummary.visibility = if (action == "MUTE") View.VISIBLE else View.GONE
    }

    /**
     * No selection or an unlisted id falls back to BLOCK.
     */
    private fun selectedAction(): String = when (binding.ruleeditActions.checkedRadioButtonId) {
        R.id.ruleedit_act_mute -> "MUTE"; R.id.ruleedit_act_group -> "GROUP"
        R.id.ruleedit_act_defer -> "DEFER"; R.id.ruleedit_act_allow -> "ALLOW"
        else -> "BLOCK"
    }

    // ---- 表单 ⇄ Rule ----
    private fun splitLines(text: String): List<String> =
        text.split('\n').map { it.trim() }.filter { it.isNotEmpty() }

    private fun buildRule(): Rule {
        val now = System.currentTimeMillis()

        val rawText = buildList {
            if (binding.ruleeditFieldTitle.isChecked) add("title")
            if (binding.ruleeditFieldText.isChecked) add("text")
            if (binding.ruleeditFieldBig.isChecked) add("big_text")
            if (binding.ruleeditFieldSub.isChecked) add("sub_text")
        }
        // All day means no time window; only checkboxes whose tag is an Int count as days.
        val timeWindow = if (binding.ruleeditTimeAllDay.isChecked) null else TimeWindow(
            daysOfWeek = weekBoxes.filter { it.isChecked }.mapNotNull { it.tag as? Int },
            start = binding.ruleeditTimeStart.text.toString().trim(),
            end = binding.ruleeditTimeEnd.text.toString().trim(),
            zone = "device",
        )
        val mode = selectedTextMode()
        val match = MatchRule(
            apps = if (binding.ruleeditAppPicked.isChecked) apps.toList() else emptyList(),
            appsExclude = binding.ruleeditAppPicked.isChecked && binding.ruleeditAppExclude.isChecked,
            textIncludes = when (mode) {
                // Modes 1, 2, 6 and 7 share the keyword box; mode 5 reads the AND box here and the
                // NOT box below.
                1, 2, 6, 7 -> splitLines(binding.ruleeditTextKeywords.text.toString())
                5 -> splitLines(binding.ruleeditTextAnd.text.toString())
                else -> emptyList()
            },
            textNot = if (mode == 5) splitLines(binding.ruleeditTextNot.text.toString()) else emptyList(),
            textRegex = if (mode == 3) binding.ruleeditTextRegex.text.toString().trim().ifEmpty { null } else null,
            textMode = mode,
            textFields = rawText,
            timeWindow = timeWindow,
            textIgnoreCase = (mode != 3) && binding.ruleeditTextIgnoreCase.isChecked,
            advanceMode = selectedAdvanceMode(),
            advancedText = if (mode == 4) parseAdvancedNodes(binding.ruleeditTextAdvanced.text.toString()) ?: emptyList() else emptyList(),
            screenState = selectedScreenState(),
            chargeType = selectedChargeType(),
            chargeMask = selectedChargeMask(),
        )

        val action = selectedAction()
        val params = RuleParams(
            groupWindowSeconds = if (action == "GROUP") binding.ruleeditGroupWindow.text.toString().trim().toIntOrNull() else null,
            deferMinutes = if (action == "DEFER") binding.ruleeditDeferMinutes.text.toString().trim().toIntOrNull() else null,
            deferUntilEnd = action == "DEFER" && binding.ruleeditDeferUntilEnd.isChecked,
            muteIfAllDuplicates = binding.ruleeditMuteSummary.isChecked,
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
}
