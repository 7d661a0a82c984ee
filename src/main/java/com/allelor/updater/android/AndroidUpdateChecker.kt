package com.allelor.updater.android

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.allelor.updater.AppVersion
import com.allelor.updater.DefaultUpdateChecker
import com.allelor.updater.DownloadSession
import com.allelor.updater.FileUpdateFileStore
import com.allelor.updater.InstallerPort
import com.allelor.updater.LocalDebugUrlGuard
import com.allelor.updater.SystemWallClock
import com.allelor.updater.UpdateChecker
import com.allelor.updater.UpdateEndpoints
import com.allelor.updater.UpdateSettings
import com.allelor.updater.UpdateSettingsKeys
import com.allelor.updater.VersionSource
import java.io.File

/**
 * Android side of [DefaultUpdateChecker]: the app's version from PackageManager, the system installer through
 * [AndroidInstallerPort], APKs under `files/updates`, [UrlConnectionHttpTransport] and [UpdateEndpoints.MANIFEST_URL].
 * Only a debuggable build reads [UpdateSettingsKeys.UPDATE_MANIFEST_URL] and lets loopback URLs through.
 */
class AndroidUpdateChecker private constructor(
    private val checker: DefaultUpdateChecker,
) : UpdateChecker by checker, DownloadSession by checker {

    companion object {
        fun create(context: Context, settings: UpdateSettings): AndroidUpdateChecker {
            val app = context.applicationContext
            val debuggable = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
            val manifestUrl = settings.get(UpdateSettingsKeys.UPDATE_MANIFEST_URL)?.trim()
                ?.takeIf { debuggable && it.isNotEmpty() } ?: UpdateEndpoints.MANIFEST_URL
            val versionSource = VersionSource {
                val info = app.packageManager.getPackageInfo(app.packageName, 0)
                AppVersion(PackageInfoCompat.getLongVersionCode(info).toInt(), info.versionName.orEmpty())
            }
            return AndroidUpdateChecker(
                DefaultUpdateChecker(
                    settings,
                    UrlConnectionHttpTransport(),
                    FileUpdateFileStore(File(app.filesDir, UpdateEndpoints.UPDATE_DIR)),
                    SystemWallClock,
                    versionSource,
                    AndroidInstallerPort(app),
                    manifestUrl,
                    UpdateEndpoints.MAX_APK_BYTES,
                    LocalDebugUrlGuard.forDebugBuild(debuggable),
                ),
            )
        }
    }
}

/** "Install unknown apps" permission, its settings page, and the system installer on a FileProvider URI. */
private class AndroidInstallerPort(private val context: Context) : InstallerPort {

    override fun isInstallPermissionGranted(): Boolean = context.packageManager.canRequestPackageInstalls()

    override fun openInstallSettings(): Boolean =
        start(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))

    override fun launchInstaller(apkPath: String): Boolean {
        // A path outside the provider's roots throws here and counts as a failed launch.
        val uri = runCatching {
            FileProvider.getUriForFile(context, UpdateEndpoints.FILE_PROVIDER_AUTHORITY, File(apkPath))
        }.getOrNull() ?: return false
        return start(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, UpdateEndpoints.APK_MIME)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    /** The application context starts activities only in a new task. */
    private fun start(intent: Intent): Boolean =
        runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess
}
