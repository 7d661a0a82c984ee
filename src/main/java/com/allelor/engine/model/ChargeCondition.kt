/*
 * Pairs a charge state with a ChargeMask bitmask; by default it is BOTH with every bit set.
 */
package com.allelor.engine.model

data class ChargeCondition(
    val type: ChargeState = ChargeState.BOTH,
    val typeMask: Int = ChargeMask.ALL,
)
