package com.allelor.updater

/**
 * Platform kurulum davranışı bu küçük sınırın arkasında tutulur.
 */
interface InstallerPort {
    /**
     * When this is false, openInstallSettings is the way to the permission screen.
     */
    fun isInstallPermissionGranted(): Boolean
    fun openInstallSettings(): Boolean
    fun launchInstaller(apkPath: String): Boolean
}
