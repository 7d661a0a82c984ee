package com.allelor.capture

/**
 * An app in a specific user (profile), identified by package name and user id.
 * A work-profile copy of an app is a distinct AppUnit from the personal copy.
 *
 * userId defaults to 0.
 *
 * Equality/hash are by (packageName, userId).
 */
data class AppUnit(val packageName: String, val userId: Int = 0)
