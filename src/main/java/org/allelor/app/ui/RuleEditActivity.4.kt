package org.allelor.app.ui

import android.app.TimePickerDialog
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import org.allelor.app.R
import org.allelor.app.contract.AdvancedTextNode
import org.allelor.app.contract.TextModes
import org.allelor.app.data.RuleValidator
import org.allelor.app.databinding.ActivityRuleEditBinding

/**
 * 规则编辑页。
 */
class RuleEditActivity : NfActivity() {

    private lateinit var binding: ActivityRuleEditBinding
    private val weekBoxes = mutableListOf<CheckBox>()

    /** 根据模式显示对应输入，隐藏不相关项。 */
    private fun renderTextEditor() {
        val mode = selectedTextMode()
        val showKeywords = TextModes.usesKeywords(mode)
        val isBool = mode == 5
        val isRegex = mode == 3
        val isAdv = mode == 4
        // Mode 5 shows the AND/NOT fields in place of the keyword field, whatever usesKeywords
        // returns.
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
        binding.ruleeditTextIgnoreCase.isEnabled = showKeywords && !isRegex
        binding.ruleeditIgnoreCaseHint.visibility = if (isRegex) View.VISIBLE else View.GONE
        if (isRegex) binding.ruleeditTextIgnoreCase.isChecked = false
        binding.ruleeditTextHint.setText(TextModes.hint(mode))
        // 清掉校验错误提示。
        binding.ruleeditErrorRegex.visibility = View.GONE
        binding.ruleeditErrorText.visibility = View.GONE
    }

    /** “title: regex” 逐行解析 → 结构化节点；任一非法返回 null。 */
    private fun parseAdvancedNodes(raw: String): List<AdvancedTextNode>? {
        val fields = setOf("title", "text", "big_text", "sub_text")
        // Blank input means "no conditions" and returns an empty list; null is kept for invalid
        // input.
        if (raw.isBlank()) return emptyList()
        val out = mutableListOf<AdvancedTextNode>()
        for (ln in raw.split('\n').map { it.trim() }.filter { it.isNotEmpty() }) {
            val idx = ln.indexOf(':')
            // A missing colon (-1) or an empty field name (0) rejects the whole input. Only the
            // first colon splits, so "title: a:b" gives field "title" and regex "a:b".
            if (idx <= 0) return null
            val field = ln.substring(0, idx).trim()
            val regex = ln.substring(idx + 1).trim()
            // One bad line invalidates every line. Repeated fields are kept as separate nodes.
            if (field !in fields || regex.isEmpty() || !RuleValidator.compiles(regex)) return null
            out.add(AdvancedTextNode(field, regex))
        }
        return out
    }

    // 周一到周日的勾选框，tag 为对应的数字。
    private fun buildWeekBoxes() {
        val names = listOf("一", "二", "三", "四", "五", "六", "日")
        // Clearing both views and list together keeps weekBoxes in step with the layout, so a
        // rebuild never duplicates days.
        binding.ruleeditWeek.removeAllViews()
        weekBoxes.clear()
        names.forEachIndexed { i, n ->
            val d = i + 1                                      // 1..7，日=7
            val cb = CheckBox(this).apply {
                text = n
                tag = d
                contentDescription = "星期$n"
                // Zero width with weight 1 splits the row into seven equal columns, each at least
                // touch_min tall.
                layoutParams = LinearLayout.LayoutParams(0, resources.getDimensionPixelSize(R.dimen.touch_min), 1f)
                setOnCheckedChangeListener { _, _ -> markDirty() }
            }
            weekBoxes.add(cb); binding.ruleeditWeek.addView(cb)
        }
    }

    /**
     * Days must use the same 1..7 numbering as the tags, with Sunday as 7.
     */
    private fun setWeek(days: Iterable<Int>) { weekBoxes.forEach { it.isChecked = it.tag in days.toList() }; markDirty() }

    private fun setTimeFieldsEnabled(enabled: Boolean) {
        binding.ruleeditTimeStart.isEnabled = enabled
        binding.ruleeditTimeEnd.isEnabled = enabled
    }

    // 弹出 TimePickerDialog 选时间；无法解析时开始默认 23 点、结束默认 7 点。
    private fun pickTime(target: EditText) {
        val parts = target.text.toString().split(":")
        // "8:30" gives 8 and 30. Text with no numeric hour falls back to the default hour and
        // minute 0.
        val h = parts.getOrNull(0)?.toIntOrNull() ?: if (target === binding.ruleeditTimeStart) 23 else 7
        val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
        // The true argument selects the 24-hour picker. The result is zero-padded, so 7 and 5
        // become "07:05".
        TimePickerDialog(this, { _, hh, mm ->
            target.setText("%02d:%02d".format(hh, mm))
            markDirty()
        }, h, m, true).show()
    }

}
