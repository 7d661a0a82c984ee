/*
 * Binds one hit so each feedback choice is submitted through the activity for that hit.
 */
package org.allelor.app.ui

import org.allelor.app.contract.HitRecord

internal class FeedbackChoiceHandler(
    private val activity: MainActivity,
    private val hit: HitRecord,
) : (AiFeedbackChoice) -> Unit {
    override fun invoke(choice: AiFeedbackChoice) = activity.submitFeedback(hit, choice)
}
