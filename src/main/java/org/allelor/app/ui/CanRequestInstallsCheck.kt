/*
 * Wraps the activity's install-permission check as a no-argument Boolean function.
 */
package org.allelor.app.ui

internal class CanRequestInstallsCheck(private val activity: MainActivity) : () -> Boolean {
    override fun invoke(): Boolean = activity.canRequestPackageInstalls()
}
