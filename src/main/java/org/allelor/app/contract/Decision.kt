/*
 * Enumerates the five decision outcomes, from PASS to DEFER.
 */
package org.allelor.app.contract

enum class Decision { PASS, BLOCK, MUTE, GROUP, DEFER }
