/*
 * Wraps launching the installer for a verified APK path as a function.
 */
package org.allelor.app.ui

internal class InstallVerifiedApkAction(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(apkPath: String) { activity.launchVerifiedInstaller(apkPath) }
}
