package com.allelor.updater

/**
 * Varsayılan duvar saati — System.currentTimeMillis() değerini döndürür.
 */
object SystemWallClock : Clock {
    /**
     * Wall-clock time can jump when the device clock changes, so it is unsuited to measuring
     * durations.
     */
    override fun nowMs(): Long = System.currentTimeMillis()
}
