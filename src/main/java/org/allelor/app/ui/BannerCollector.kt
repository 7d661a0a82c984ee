/*
 * Forwards each string emitted by a collected flow to the activity's renderBanner.
 */
package org.allelor.app.ui

import kotlinx.coroutines.flow.FlowCollector

internal class BannerCollector(private val activity: MainActivity) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        activity.renderBanner(value)
    }
}
