package org.allelor.app.ui

suspend fun applyDebugState(activity: MainActivity) = runCatching {
        // Errors come back inside the returned Result instead of reaching the caller.
        // The largest possible cutoff, so every stored hit falls before it.
        activity.repo.hits.clearBefore(Long.MAX_VALUE)
}
