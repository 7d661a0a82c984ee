package com.allelor.updater

/**
 * Test edilebilir HTTP geçiş yüzeyi: manifest metnini çeker ve indirme akışını açar.
 */
interface HttpTransport {

    /**
     * Both calls return response types from this package, keeping HTTP details behind this
     * interface.
     */
    fun fetchManifest(url: String): TextResponse

    fun openDownload(url: String): DownloadResponse
}
