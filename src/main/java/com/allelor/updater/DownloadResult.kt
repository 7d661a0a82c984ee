package com.allelor.updater

/**
 * İndirme adaptörünün sonucu:
 *     - Verified   → doğrulanmış APK hazır.
 *     - Cancelled  → iptal edildi.
 *     - Failed     → güvenli hata kodu.
 */
sealed class DownloadResult {

    data class Verified(val apkPath: String) : DownloadResult()

    /**
     * An object, not a data class, because cancellation carries no payload.
     */
    object Cancelled : DownloadResult()

    data class Failed(val code: UpdateErrorCode) : DownloadResult()
}
