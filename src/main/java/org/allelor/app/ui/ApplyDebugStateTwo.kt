package org.allelor.app.ui

private suspend fun applyDebugState(activity: MainActivity) = runCatching {
        // Errors come back inside the returned Result instead of reaching the caller.
        activity.repo.hits.clearBefore(Long.MAX_VALUE)
    }
