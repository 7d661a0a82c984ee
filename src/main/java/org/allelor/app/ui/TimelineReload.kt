/*
 * Reloads the engine, silently dropping any thrown error.
 */
package org.allelor.app.ui

private suspend fun reloadTimeline(activity: MainActivity) {
        runCatching { activity.repo.engine.reload() }
    }
