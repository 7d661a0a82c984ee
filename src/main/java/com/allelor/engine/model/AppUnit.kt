/*
 * Identifies an app by package name and user id, with the user id defaulting to 0.
 */
package com.allelor.engine.model

data class AppUnit(
    val packageName: String,
    val userId: Int = 0,
)
