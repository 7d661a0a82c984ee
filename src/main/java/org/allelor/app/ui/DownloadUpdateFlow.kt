/*
 * Downloads an update while reporting throttled progress, closes the dialog once the download
 * returns, then routes the result: a verified APK goes to the install flow, a failure shows its
 * error, and a cancellation shows a snackbar. The update row is re-rendered afterwards in every
 * case.
 */
package org.allelor.app.ui

import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.allelor.updater.DownloadResult
import com.allelor.updater.UpdateErrorCode
import com.allelor.updater.UpdateInfo
import com.allelor.updater.android.AndroidUpdateChecker

import kotlin.jvm.internal.Ref

internal suspend fun runDownloadUpdate(
    checker: AndroidUpdateChecker,
    info: UpdateInfo,
    dialog: AlertDialog,
    activity: MainActivity,
    progress: ProgressBar,
    label: TextView
) {
    // Starts at 0, so the first progress callback always paints.
    val lastPaint = Ref.LongRef()
    val result = checker.download(info, DownloadProgressReporter(lastPaint, activity, progress, label))
    dialog.dismiss()
    when (result) {
        is DownloadResult.Verified ->
            if (activity.installFlow.install(result.apkPath) ==
                UpdateInstallFlow.Outcome.NEEDS_PERMISSION) {
                activity.showInstallPermissionNeeded()
            }
        is DownloadResult.Failed ->
            activity.showUpdateFailure(result.code, info)
        DownloadResult.Cancelled ->
            activity.showSnackbar(UpdateUi.failureText(UpdateErrorCode.E_UPDATE_CANCELLED))
    }
    activity.renderUpdateRow()
}
