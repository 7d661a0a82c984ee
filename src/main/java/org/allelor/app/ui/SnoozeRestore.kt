package org.allelor.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import org.allelor.app.contract.HitRecord
import org.allelor.app.contract.RestoreState
import org.allelor.app.data.Repository

/** Helpers for restoring snoozed notifications. */
internal object SnoozeRestore {

    /** POST_NOTIFICATIONS available? Pre-Tiramisu has no runtime permission. */
    fun canPost(context: Context): Boolean = Build.VERSION.SDK_INT < 33 ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /** Mark a hit as restored. Returns whether any key was marked. Tries in order: sbnKey → eventId. */
    suspend fun markRestored(
        repo: Repository,
        hit: HitRecord,
        state: RestoreState = RestoreState.RESTORED_COPY,
    ): Boolean {
        // Blank and duplicate keys are dropped, and any stops at the first key the repository
        // marks. No usable key returns false.
        return listOfNotNull(hit.sbnKey, hit.eventId)
            .filter { it.isNotBlank() }
            .distinct()
            .any { repo.hits.markRestored(it, state) }
    }
}
