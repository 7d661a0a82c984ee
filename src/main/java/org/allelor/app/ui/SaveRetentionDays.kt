package org.allelor.app.ui

/** Persists the retention day count setting. */
internal suspend fun saveRetentionDays(activity: MainActivity, days: String) {
    // Stored as the raw string, with no parsing or range check here.
    activity.repo.settings.put("history_retention_days", days)
}
