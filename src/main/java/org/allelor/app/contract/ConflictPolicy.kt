/*
 * Enumerates the three conflict policies: overwrite, skip or keep both.
 */
package org.allelor.app.contract

enum class ConflictPolicy { OVERWRITE, SKIP, KEEP_BOTH }
