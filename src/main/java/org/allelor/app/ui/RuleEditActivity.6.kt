package org.allelor.app.ui

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.allelor.app.R
import org.allelor.app.contract.HitFilter
import org.allelor.app.contract.HitRecord
import org.allelor.app.contract.Rule
import org.allelor.app.contract.ValidationException
import org.allelor.app.data.RuleValidator
import org.allelor.app.databinding.ActivityRuleEditBinding

// This file is one excerpt of the RuleEditActivity class. It covers saving, deleting,
// closing with a dirty check, and previewing a rule. The members it uses but does not
// declare are listed below; they live in the other parts of the class:
//
//   val repo: Repository
//   private fun buildRule(): Rule
//   private fun hasUnsavedChanges(): Boolean
//   private fun clearErrors()
//   private fun checkTextCondition(requireContent: Boolean): Boolean
//   private fun showInline(view: TextView, field: View, message: String)
//   private fun showErrorCode(code: String)
class RuleEditActivity : NfActivity() {

    private lateinit var binding: ActivityRuleEditBinding

    /** The loaded rule (edit mode) — null in create mode. */
    private var existing: Rule? = null
    /** True once everything is loaded; guards interactions. */
    private var loaded = false

    // ---------------- save ----------------

    private fun trySave() {
        if (!loaded) return
        clearErrors()

        // UI-level presence checks with precise Chinese prompts; then contract
        // validation as the hard gate.
        val name = binding.ruleeditName.text.toString().trim()
        if (name.isEmpty()) { showErrorCode("E_NAME_EMPTY"); return }
        // The limit applies to the trimmed name, counted in UTF-16 chars.
        if (name.length > 80) {
            showInline(binding.ruleeditErrorName, binding.ruleeditName,
                "规则名最多 80 个字符"); return
        }
        if (!checkTextCondition(true)) return

        val rule = buildRule()
        // Hard validation through RuleValidator (surface the exact error code).
        RuleValidator.validateForSave(rule)?.let { showErrorCode(it); return }

        // Empty match: warn, but let the user save anyway.
        if (RuleValidator.isEmptyMatch(rule)) {
            AlertDialog.Builder(this)
                .setTitle(R.string.nf_ruleedit_match_all)
                .setMessage(R.string.nf_ruleedit_match_all_msg)
                .setPositiveButton(R.string.nf_ruleedit_match_all_ok) { _, _ -> persist(rule) }
                .setNegativeButton(R.string.nf_ruleedit_back_to_edit, null)
                .show()
            // Saving then happens only through the dialog's confirm button; cancelling leaves the
            // editor open as it is.
            return
        }
        persist(rule)
    }

    private fun persist(rule: Rule) {
        // Disabling the button keeps a second tap from starting another upsert while this one is
        // running.
        binding.ruleeditSave.isEnabled = false
        binding.ruleeditSaveSpinner.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                repo.rules.upsertRule(rule)
                // The engine reloads only after the upsert, so it picks up the stored rule.
                repo.engine.reload()
                // The caller gets the saved rule's id back as the "saved_rule_id" extra.
                setResult(RESULT_OK, Intent().putExtra("saved_rule_id", rule.id))
                finish()
            } catch (e: ValidationException) {
                showErrorCode(e.errorCode)
            } catch (e: Exception) {
                showInline(binding.ruleeditErrorName, binding.ruleeditName,
                    getString(R.string.nf_ruleedit_save_failed))
            } finally {
                // Runs after finish() too; after a failed save it makes the button usable again so
                // the user can retry.
                binding.ruleeditSave.isEnabled = true
                binding.ruleeditSaveSpinner.visibility = View.GONE
            }
        }
    }

    // ---------------- delete (destructive confirm) ----------------

    private fun confirmDelete() {
        // In create mode there is no stored rule, so this does nothing.
        val rule = existing ?: return
        AlertDialog.Builder(this)
            .setTitle(R.string.nf_ruleedit_delete)
            .setMessage(R.string.nf_ruleedit_delete_msg)
            .setPositiveButton(R.string.nf_ruleedit_delete) { _, _ ->
                lifecycleScope.launch {
                    // The rule is deleted before the reload, so the engine stops applying it.
                    repo.rules.deleteRule(rule.id)
                    repo.engine.reload()
                    finish()
                }
            }
            .setNegativeButton(R.string.nf_action_cancel, null)
            .show()
    }

    // ---------------- dirty check / discard ----------------

    /** Finishes directly, or asks first when there are unsaved changes. */
    private fun closeWithDirtyCheck() {
        if (!hasUnsavedChanges()) { finish(); return }
        AlertDialog.Builder(this)
            .setTitle(R.string.nf_ruleedit_discard_title)
            .setPositiveButton(R.string.nf_ruleedit_discard_ok) { _, _ -> finish() }
            .setNegativeButton(R.string.nf_ruleedit_discard_continue, null)
            .show()
    }

    private fun confirmDiscard() = closeWithDirtyCheck()

    override fun onBackPressed() {
        // Back and confirmDiscard both go through the same unsaved-changes prompt.
        closeWithDirtyCheck()
    }

    // ---------------- in-app live preview ----------------

    private fun preview() {
        if (!loaded) return
        clearErrors()
        // Passing false means text content is not required here, unlike trySave, which passes
        // true.
        if (!checkTextCondition(false)) return
        val draft = buildRule()
        // A preview does not need a name, so a blank one is replaced by a placeholder before
        // validation.
        val rule = if (draft.name.isBlank()) draft.copy(name = "（未命名规则）") else draft
        // Structural validation only; the save-only checks are skipped.
        RuleValidator.validate(rule)?.let { showErrorCode(it); return }
        lifecycleScope.launch {
            // Sample of up to 20 recorded hits; a failed read counts as none.
            val hits = runCatching { repo.hits.list(HitFilter(), 20, 0) }.getOrDefault(emptyList())
            if (hits.isEmpty()) {
                binding.ruleeditTestEmpty.visibility = View.VISIBLE
                binding.ruleeditTestResult.text = getString(R.string.nf_ruleedit_test_empty)
                return@launch
            }
            runPreview(rule, hits)
        }
    }

    private fun runPreview(rule: Rule, hits: List<HitRecord>) {
        lifecycleScope.launch {
            // hits is never empty here because preview() returns early when there are none.
            val matched = hits.filter { repo.engine.matches(rule, it) }
            binding.ruleeditTestEmpty.visibility = View.GONE
            // For example, if 3 of 20 sampled hits match, this shows "3 / 20".
            binding.ruleeditTestResult.text = "${matched.size} / ${hits.size}"
        }
    }

}
