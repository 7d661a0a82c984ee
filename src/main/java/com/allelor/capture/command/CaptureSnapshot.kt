/*
 * Capture status for commands. The defaults mean no access, no connection, zero counters and
 * unknown timestamps.
 */
package com.allelor.capture.command

data class CaptureSnapshot(
    val accessGranted: Boolean = false, val serviceConnected: Boolean = false,
    val buffered: Int = 0, val dropped: Long = 0, val suppressed: Long = 0,
    val lastConnectedMs: Long? = null, val lastDisconnectedMs: Long? = null)
