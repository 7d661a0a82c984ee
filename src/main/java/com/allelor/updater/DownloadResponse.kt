package com.allelor.updater

import java.io.InputStream

/**
 * İndirme isteğinin sonucu: ya açılmış bir akış ya da güvenli bir hata kodu.
 */
sealed class DownloadResponse {

    /**
     * Holds an open stream, its byte count and the URL it finally came from.
     */
    data class Ok(
        val stream: InputStream,
        val totalBytes: Long,
        /** Bu akışın geldiği son URL. */
        val finalUrl: String,
    ) : DownloadResponse()

    /**
     * Failed carries only an error code, never a partial stream.
     */
    data class Failed(val code: UpdateErrorCode) : DownloadResponse()
}
