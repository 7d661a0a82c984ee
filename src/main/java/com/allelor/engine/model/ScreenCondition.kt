/*
 * Screen-state condition; Rule counts its BOTH default as not narrowing.
 */
package com.allelor.engine.model

data class ScreenCondition(val state: ScreenState = ScreenState.BOTH)
