package org.allelor.app.ui

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import org.allelor.app.contract.ChargeStates
import org.allelor.app.contract.ScreenStates
import org.allelor.app.contract.TextModes
import org.allelor.app.databinding.ActivityRuleEditBinding

class RuleEditActivity : NfActivity() {

    private lateinit var binding: ActivityRuleEditBinding

    private val textModes = listOf(0, 1, 2, 3, 4, 5, 6, 7)
    private val advanceModes = listOf("ANY", "ALL", "NONE")
    private val screenStates = ScreenStates.ALL
    private val chargeStates = ChargeStates.ALL

    private fun setupTextModeSpinners() {

        binding.ruleeditTextMode.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            textModes.map { TextModes.label(it) }
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        binding.ruleeditTextMode.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Spinner also reports its initial selection after layout, so this can run and
                // mark the rule dirty without a user change.
                renderTextEditor()
                markDirty()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        // These labels must stay in the same order as advanceModes, since the chosen mode is read
        // back by position.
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
     * The spinner position indexes textModes directly, because the labels are built from it in the
     * same order. INVALID_POSITION (-1) or any out-of-range position falls back to mode 0.
     */
    private fun selectedTextMode() = textModes.getOrElse(binding.ruleeditTextMode.selectedItemPosition) { 0 }

    private fun selectedAdvanceMode() = advanceModes.getOrElse(binding.ruleeditTextAdvMode.selectedItemPosition) { "ANY" }

    // Charge source checkboxes paired with their bit in the charge mask
    private fun getChargeBoxes(): List<Pair<CheckBox, Int>> = listOf(
        binding.ruleeditChargeAc to 1,
        binding.ruleeditChargeUsb to 2,
        binding.ruleeditChargeWireless to 4,
        binding.ruleeditChargeBattery to 8,
        binding.ruleeditChargeWired to 16,
    )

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

        // Sets the boxes' enabled state for the current selection right away, before any selection
        // callback has run.
        renderChargeMasks()
    }

    /**
     * Falls back to SCREEN_STATE_BOTH when the position is outside screenStates, such as -1 with
     * nothing selected.
     */
    private fun selectedScreenState() = screenStates.getOrElse(binding.ruleeditScreen.selectedItemPosition) {
        "SCREEN_STATE_BOTH"
    }

    private fun selectedChargeType() = chargeStates.getOrElse(binding.ruleeditCharge.selectedItemPosition) {
        "CHARGE_STATE_BOTH"
    }

    /**
     * ORs together the flag of every checked box. For example, AC and wireless checked gives 1 or
     * 4 = 5, and no box checked gives 0. Disabled boxes still count if they are checked.
     */
    private fun selectedChargeMask(): Int {
        return getChargeBoxes().fold(0) { mask, (box, flag) ->
            if (box.isChecked) mask or flag else mask
        }
    }

    /**
     * The charge boxes only apply when the charge type is CHARGE_STATE_ON. Otherwise they are
     * disabled and the group is dimmed to half opacity, but their checked state is kept.
     */
    private fun renderChargeMasks() {
        val enabled = selectedChargeType() == "CHARGE_STATE_ON"
        getChargeBoxes().forEach { (box, _) ->
            box.isEnabled = enabled
        }
        binding.ruleeditChargeMasks.alpha = if (enabled) 1f else 0.5f
    }

}
