package org.allelor.app.ui

/**
 * Pure outcome logic for the update-install flow.
 *
 * Kept platform-free: the caller supplies "may this device install packages
 * right now?" ([isInstallAllowed]), a way to open the per-app
 * "install unknown apps" settings page ([openUnknownSourcesSettings]), and a way
 * to hand the downloaded APK to the system package installer
 * ([launchInstaller]). The class only owns the branch — install vs. route the
 * user to Settings and resume later — and the pending-install hand-off, so it
 * is testable on the JVM.
 */
class UpdateInstallFlow(
    private val isInstallAllowed: () -> Boolean,
    private val openUnknownSourcesSettings: () -> Unit,
    private val launchInstaller: (apkPath: String) -> Unit,
) {
    /** What happened when an install was attempted. */
    enum class Outcome {
        /** Permission already granted — the system installer was launched. */
        INSTALLING,

        /** Permission missing — the settings page was opened; install is pending. */
        NEEDS_PERMISSION,
    }

    /** APK path parked while the user is in the settings page. Null = no pending install. */
    var pendingApkPath: String? = null
        /**
         * Only install and onReturnFromSettings change the parked path.
         */
        private set

    /**
     * User tapped install on a downloaded APK. Either hands off to the
     * installer immediately, or parks the path and opens the settings page.
     *
     * @param apkPath path of the downloaded APK.
     */
    fun install(apkPath: String): Outcome {
        return if (isInstallAllowed()) {
            // A granted install drops any earlier parked path, so a later return from Settings
            // cannot launch a stale APK.
            pendingApkPath = null
            launchInstaller(apkPath)
            Outcome.INSTALLING
        } else {
            // A newer denied install replaces any earlier parked path, so only the latest APK is
            // kept.
            pendingApkPath = apkPath
            openUnknownSourcesSettings()
            Outcome.NEEDS_PERMISSION
        }
    }

    /**
     * The app just came back to the foreground (the user left the settings
     * page). If a hand-off is parked AND permission is now granted, launch the
     * installer for that APK and clear the parked path. No-op when nothing is
     * pending.
     *
     * @return the outcome for the parked APK, or `null` if nothing was pending.
     */
    fun onReturnFromSettings(): Outcome? {
        // Permission is checked again because the user may leave Settings without granting it.
        val path = pendingApkPath ?: return null
        if (!isInstallAllowed()) {
            // Still denied — leave the parked path so a later return can pick it up.
            return Outcome.NEEDS_PERMISSION
        }
        // Cleared before launching, so a second return finds nothing pending and the installer
        // runs once per parked APK.
        pendingApkPath = null
        launchInstaller(path)
        return Outcome.INSTALLING
    }
}
