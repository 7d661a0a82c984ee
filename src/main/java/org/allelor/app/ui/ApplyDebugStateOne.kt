package org.allelor.app.ui

suspend fun applyDebugState(activity: MainActivity) = runCatching {
        // Errors come back inside the returned Result instead of reaching the caller.
        val store = activity.repo.hits
        // The largest possible cutoff, so every stored hit falls before it.
        store.clearBefore(Long.MAX_VALUE)
}
