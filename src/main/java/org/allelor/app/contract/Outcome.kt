/*
 * Declares five outcome constants, with ordinals following declaration order from APPLIED to
 * DROPPED.
 */
package org.allelor.app.contract

enum class Outcome { APPLIED, DEGRADED, SKIPPED, EXPIRED, DROPPED }
