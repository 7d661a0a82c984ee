/*
 * Three-valued access outcome: undetermined, granted or denied.
 */
package com.allelor.capture

enum class AccessState { UNKNOWN, GRANTED, DENIED }
