/*
 * Asks the checker to open the installer for an APK. A null code means success, a missing install
 * permission gets its own prompt, and any other code shows a failure. The update row is
 * re-rendered in every case.
 */
package org.allelor.app.ui

import com.allelor.updater.UpdateErrorCode
import com.allelor.updater.android.AndroidUpdateChecker

import org.allelor.app.R

internal suspend fun verifyAndLaunchInstaller(
    checker: AndroidUpdateChecker,
    apkPath: String,
    activity: MainActivity
) {
    val code: UpdateErrorCode? = checker.openInstaller(apkPath)
    if (code == null) {
        activity.showSnackbar(activity.getString(R.string.nf_update_verified))
    } else if (code == UpdateErrorCode.E_UPDATE_INSTALL_PERMISSION) {
        activity.showInstallPermissionNeeded()
    } else {
        activity.showUpdateFailure(code)
    }
    activity.renderUpdateRow()
}
