/*
 * Logs a message and an optional error as a warning, under the same tag as MigrateDraftSeedLogger.
 */
package org.allelor.app.data

import android.util.Log

internal object SeedOnceLogger : (String, Throwable?) -> Unit {
    override fun invoke(message: String, error: Throwable?) {
        Log.w("NotifyZenSeed", message, error)
    }
}
