/*
 * Kinds of notification events: posted, updated, removed, or a gap.
 */
package com.allelor.engine

enum class EventKind { POSTED, UPDATED, REMOVED, GAP }
