/*
 * Wraps opening the unknown-sources settings screen as a no-argument function.
 */
package org.allelor.app.ui

internal class OpenUnknownSourcesAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.openUnknownSourcesSettings() }
}
