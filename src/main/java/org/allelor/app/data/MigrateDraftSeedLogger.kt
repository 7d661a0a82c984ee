/*
 * Function object that logs a message and an optional error at warning level.
 */
package org.allelor.app.data

import android.util.Log

internal object MigrateDraftSeedLogger : (String, Throwable?) -> Unit {
    override fun invoke(message: String, error: Throwable?) {
        Log.w("NotifyZenSeed", message, error)
    }
}
