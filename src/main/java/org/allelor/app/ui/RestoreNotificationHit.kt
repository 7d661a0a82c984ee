/*
 * Restores a hit through restoreHitNow and discards its Boolean result.
 */
package org.allelor.app.ui

import org.allelor.app.contract.HitRecord

internal suspend fun MainActivity.restoreNotificationHit(record: HitRecord) {
    restoreHitNow(record)
}
