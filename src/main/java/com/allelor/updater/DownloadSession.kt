package com.allelor.updater

/**
 * Devam eden indirmeye yalnızca iptal yüzeyini açar.
 */
interface DownloadSession {
    /**
     * Only cancellation is exposed here; progress and results are not reachable.
     */
    fun cancel()
}
