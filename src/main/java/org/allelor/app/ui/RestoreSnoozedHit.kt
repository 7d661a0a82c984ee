/*
 * Restores a snoozed hit, and only on success closes the dialog and reopens the snoozed sheet.
 */
package org.allelor.app.ui

import android.app.Dialog
import org.allelor.app.contract.HitRecord

internal suspend fun MainActivity.restoreSnoozedHit(hit: HitRecord, dialog: Dialog) {
    if (restoreHitNow(hit)) {
        dialog.dismiss()
        showSnoozedSheet()
    }
}
