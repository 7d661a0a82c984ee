/*
 * Saves a rule's enabled flag, then reloads the engine; the Result goes back to the caller.
 */
package org.allelor.app.ui

import org.allelor.app.R
import org.allelor.app.contract.Rule

internal suspend fun toggleRuleSave(activity: MainActivity, rule: Rule, enabled: Boolean) = runCatching {
        activity.repo.rules.setEnabled(rule.id, enabled)
        // Runs only after the write succeeds; a failed write skips the reload and shows the
        // snackbar.
        activity.repo.engine.reload()
    }.onFailure {
        activity.showSnackbar(activity.getString(R.string.nf_ruleedit_save_failed))
    }
