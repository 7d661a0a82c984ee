/*
 * Five restore states, NONE through UNAVAILABLE, as an enum.
 */
package com.allelor.engine.record

enum class RestoreState { NONE, SNOOZED, RESTORED, RESTORED_COPY, UNAVAILABLE }
