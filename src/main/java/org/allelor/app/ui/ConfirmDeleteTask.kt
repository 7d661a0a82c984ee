/*
 * Removes a rule from storage, reloads the engine, confirms with a toast, then finishes the
 * editor.
 */
package org.allelor.app.ui

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import org.allelor.app.R
import org.allelor.app.contract.Rule

internal suspend fun RuleEditActivity.deleteRuleAndFinish(rule: Rule) {
  repo.rules.deleteRule(rule.id)
  repo.engine.reload()
  Toast.makeText(this, R.string.nf_ruleedit_deleted, Toast.LENGTH_SHORT).show()
  // The caller receives the deleted id under saved_rule_id.
  setResult(Activity.RESULT_OK, Intent().putExtra("saved_rule_id", rule.id))
  finish()
}
