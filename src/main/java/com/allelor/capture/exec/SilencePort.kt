package com.allelor.capture.exec

/**
 * The silence side-effect seam: requests that future notifications be silenced and reports the
 * result as an [ActionResult].
 */
fun interface SilencePort {
    /**
     * Takes no arguments, so the implementation decides what gets silenced.
     */
    fun requestSilence(): ActionResult
}
