package org.allelor.app.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import org.allelor.app.R
import org.allelor.app.contract.ErrorCodes
import org.allelor.app.contract.HitRecord
import org.allelor.app.contract.Rule
import org.allelor.app.contract.TextModes
import org.allelor.app.data.RuleValidator
import org.allelor.app.databinding.ActivityRuleEditBinding

class RuleEditActivity : NfActivity() {
    private lateinit var binding: ActivityRuleEditBinding

    /** 当前正在编辑的已存在规则；null 表示"新建"模式 */
    private var existing: Rule? = null

    /**
     * 按当前文本匹配方式检查文本条件是否合法；不合法时就地显示错误并返回 false。
     * requireContent 为 true 时还要求条件内容非空。
     * 正则只校验非空与语法。
     */
    private fun checkTextCondition(requireContent: Boolean): Boolean {
        // Only modes 1, 3, 4, 5 and 7 carry text input; every other mode passes without a check.
        return when (val mode = selectedTextMode()) {
            // 方式 1 / 7 使用关键词输入框
            1, 7 -> {
                if (requireContent && splitLines(binding.ruleeditTextKeywords.text.toString()).isEmpty()) {
                    showInline(binding.ruleeditErrorText, binding.ruleeditTextKeywords,
                        "文本条件为空（E_KEYWORD_EMPTY）：「${TextModes.label(mode)}」" +
                            "至少要一个关键词，否则这条规则永远不会命中；不需要文本过滤请把文本条件改成「默认（不做文本过滤）」")
                    false
                } else true
            }
            // 方式 3：正则
            3 -> {
                val pattern = binding.ruleeditTextRegex.text.toString().trim()
                when {
                    requireContent && pattern.isEmpty() -> {
                        showInline(binding.ruleeditErrorRegex, binding.ruleeditTextRegex,
                            "正则条件不能为空（E_REGEX_EMPTY）：正则为空时这条规则永远不会命中。" +
                                "要按正则过滤请填表达式；不需要文本过滤请把文本条件改成「默认（不做文本过滤）」")
                        false
                    }
                    // A non-empty pattern must compile even when requireContent is false, so an
                    // invalid regex is reported on every check, not only on save.
                    pattern.isNotEmpty() && !RuleValidator.compiles(pattern) -> {
                        showInline(binding.ruleeditErrorRegex, binding.ruleeditTextRegex,
                            "正则表达式不合法（E_REGEX_INVALID）：请检查括号、转义与量词")
                        false
                    }
                    else -> true
                }
            }
            // 方式 5 使用"同时包含"输入框
            5 -> {
                if (requireContent && splitLines(binding.ruleeditTextAnd.text.toString()).isEmpty()) {
                    showInline(binding.ruleeditErrorText, binding.ruleeditTextAnd,
                        "文本条件为空（E_KEYWORD_EMPTY）：「${TextModes.label(mode)}」" +
                            "至少要一个关键词，否则这条规则永远不会命中；不需要文本过滤请把文本条件改成「默认（不做文本过滤）」")
                    false
                } else true
            }
            // 方式 4：高级表达式
            4 -> {
                val expr = binding.ruleeditTextAdvanced.text.toString()
                when {
                    requireContent && expr.isBlank() -> {
                        showInline(binding.ruleeditErrorRegex, binding.ruleeditTextAdvanced,
                            "高级表达式为空（E_ADVANCED_SYNTAX）：至少写一行 字段:正则，否则这条规则永远不会命中")
                        false
                    }
                    // Syntax is checked even when content is not required; a null parse result
                    // means the expression is rejected.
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

    private fun showInline(view: TextView, field: View, message: String) {
        view.text = message
        view.isVisible = true
        // The scroll is posted so it runs after the now-visible error label has been laid out,
        // letting field.top reflect the new layout.
        binding.ruleeditForm.post { binding.ruleeditForm.smoothScrollTo(0, field.top) }
    }

    private fun showErrorCode(code: String) {
        // E_NAME_TOO_LONG replaces the shared message with the 80-character limit; every other
        // code uses ErrorCodes.message.
        val message = when (code) {
            "E_NAME_TOO_LONG" -> "规则名最多 80 个字符"
            else -> ErrorCodes.message(code)
        }
        // Each code picks the error label and the field to scroll to; unknown codes fall back to
        // the name field.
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

    private fun copyRule() {
        // Has no effect in "new" mode, where there is no source rule.
        val source = existing ?: return
        // Clearing existing switches the screen to "new" mode, so the copy is edited as a separate
        // rule while its fields keep the source values.
        existing = null   // 副本按新规则编辑
        binding.ruleeditTitle.setText(R.string.title_rule_new)
        binding.ruleeditDelete.isGone = true
        binding.ruleeditMore.isGone = true
        binding.ruleeditName.setText(source.name + "（副本）")
        markDirty()
    }

    companion object {
        const val EXTRA_RULE_ID = "rule_id"
        const val EXTRA_PREFILL_PACKAGE = "prefill_package"
        const val EXTRA_PREFILL_KEYWORD = "prefill_keyword"

        fun intent(context: Context, ruleId: String?): Intent =
            Intent(context, RuleEditActivity::class.java).putExtra(EXTRA_RULE_ID, ruleId)

        fun intentForHit(context: Context, hit: HitRecord): Intent =
            Intent(context, RuleEditActivity::class.java)
                .putExtra(EXTRA_PREFILL_PACKAGE, hit.packageName)
                .putExtra(EXTRA_PREFILL_KEYWORD, hit.title?.takeIf { it.isNotBlank() }?.take(40))
    }
}
