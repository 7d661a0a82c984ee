/*
 * Stores the switch as the text "true" or "false" under filter_enabled.
 */
package org.allelor.app.ui

internal suspend fun saveFilterEnabled(activity: MainActivity, enabledValue: Boolean) {
        activity.repo.settings.put("filter_enabled", if (enabledValue) "true" else "false")
    }
