package com.allelor.capture.exec

/** A suppressed action — metadata only. */
data class SuppressedAction(val type: Int, val ruleId: Long, val eliminatedBy: String)
