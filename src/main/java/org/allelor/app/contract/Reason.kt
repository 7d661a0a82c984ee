/*
 * Lists eight reason constants; reordering them changes each constant's ordinal value.
 */
package org.allelor.app.contract

enum class Reason {
    RULE_MATCH,
    ALLOWLIST_MATCH,
    SAFETY_EXEMPT,
    SYSTEM_EXEMPT,
    QUIET_HOURS_DEFAULT,
    DEFAULT_PASS,
    QUEUE_OVERFLOW,
    DUPLICATE,
}
