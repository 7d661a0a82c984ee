/*
 * Fetches an update manifest as text and opens an update download stream with plain GETs,
 * following redirects one hop at a time. Both public methods loop over open, which builds a GET
 * with automatic redirects and caching turned off. For each status in 300..399 the loop reads
 * Location, reports the hop to the optional sink, and asks UpdateUrlPolicy.redirectTarget whether
 * to go on, passing the running redirect count. After redirects, a status outside 200..299 becomes
 * a failure. The manifest path reads a size-capped body and disconnects in finally, while the
 * download path hands the open stream to the caller and disconnects only when it fails.
 */
package com.allelor.updater.android

import com.allelor.updater.DownloadResponse
import com.allelor.updater.HttpTransport
import com.allelor.updater.RedirectDecision
import com.allelor.updater.TextResponse
import com.allelor.updater.UpdateEndpoints
import com.allelor.updater.UpdateErrorCode
import com.allelor.updater.UpdateUrlPolicy

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Default Android [HttpTransport] backed by [HttpURLConnection]. Tight GET timeouts
 * bound an activity-scope call. Redirects are driven manually so every hop's Location runs
 * through [UpdateUrlPolicy.redirectTarget].
 */
class UrlConnectionHttpTransport(
    /** Optional per-hop observer (hop URL · status · raw Location) for the diagnosis log;
     *  null disables it entirely. */
    private val hopSink: ((HttpHop) -> Unit)? = null,
) : HttpTransport {

    override fun fetchManifest(url: String): TextResponse {
        var current = url
        var redirects = 0
        // A single connection owns this whole manifest GET: we read its body and disconnect
        // it ourselves in the finally below.
        while (true) {
            // open returns null for a URL that cannot be parsed or opened. Each pass of the loop
            // opens a fresh connection for the current hop.
            val connection = open(current) ?: return TextResponse.Failed(UpdateErrorCode.E_UPDATE_NETWORK)
            try {
                // Reading responseCode sends the request, and an IOException from here onward
                // lands in the catch below.
                val status = connection.responseCode
                val location = if (status in REDIRECT_STATUSES) connection.getHeaderField("Location") else null
                hopSink?.invoke(HttpHop(current, status, location))
                if (status in REDIRECT_STATUSES) {
                    // redirects counts hops already followed, so the policy sees 0 on the first
                    // redirect. A null Location is passed through for the policy to decide.
                    when (val decision = UpdateUrlPolicy.redirectTarget(current, location, redirects)) {
                        is RedirectDecision.Follow -> {
                            redirects++
                            current = decision.next
                            // continue still runs the finally, so this hop's connection is closed
                            // before the next one opens.
                            continue
                        }
                        RedirectDecision.TooMany -> return TextResponse.Failed(UpdateErrorCode.E_UPDATE_NETWORK)
                        is RedirectDecision.Rejected -> return TextResponse.Failed(decision.code)
                    }
                }
                if (status !in OK_STATUSES) return TextResponse.Failed(UpdateErrorCode.E_UPDATE_NETWORK)

                // A body over MAX_MANIFEST_BYTES makes readCapped return null, which is reported
                // as a manifest error rather than a network error.
                val bytes = connection.inputStream.use { it.readCapped(UpdateEndpoints.MAX_MANIFEST_BYTES) }
                    ?: return TextResponse.Failed(UpdateErrorCode.E_UPDATE_MANIFEST)
                // The URL reached after any redirects is returned along with the body.
                return TextResponse.Ok(String(bytes, Charsets.UTF_8), current)
            } catch (_: IOException) {
                return TextResponse.Failed(UpdateErrorCode.E_UPDATE_NETWORK)
            } finally {
                connection.disconnect()
            }
        }
    }

    override fun openDownload(url: String): DownloadResponse {
        var current = url
        var redirects = 0
        while (true) {
            val connection = open(current) ?: return DownloadResponse.Failed(UpdateErrorCode.E_UPDATE_DOWNLOAD_FAILED)
            try {
                val status = connection.responseCode
                val location = if (status in REDIRECT_STATUSES) connection.getHeaderField("Location") else null
                hopSink?.invoke(HttpHop(current, status, location))
                if (status in REDIRECT_STATUSES) {
                    // The redirect handling matches fetchManifest, but there is no finally here,
                    // so every exit except success disconnects by hand.
                    when (val decision = UpdateUrlPolicy.redirectTarget(current, location, redirects)) {
                        is RedirectDecision.Follow -> {
                            redirects++
                            connection.disconnect()
                            current = decision.next
                            continue
                        }
                        RedirectDecision.TooMany -> {
                            connection.disconnect()
                            return DownloadResponse.Failed(UpdateErrorCode.E_UPDATE_DOWNLOAD_FAILED)
                        }
                        is RedirectDecision.Rejected -> {
                            connection.disconnect()
                            return DownloadResponse.Failed(decision.code)
                        }
                    }
                }
                if (status !in OK_STATUSES) {
                    connection.disconnect()
                    return DownloadResponse.Failed(UpdateErrorCode.E_UPDATE_DOWNLOAD_FAILED)
                }
                // The connection stays open because the caller now owns the stream.
                // contentLengthLong is -1 when the server sends no length.
                return DownloadResponse.Ok(connection.inputStream, connection.contentLengthLong, current)
            } catch (_: IOException) {
                connection.disconnect()
                return DownloadResponse.Failed(UpdateErrorCode.E_UPDATE_DOWNLOAD_FAILED)
            }
        }
    }

    private fun open(url: String): HttpURLConnection? {
        return try {
            (URL(url).openConnection() as? HttpURLConnection)?.apply {
                requestMethod = "GET"
                connectTimeout = UpdateEndpoints.CONNECT_TIMEOUT_MS
                readTimeout = UpdateEndpoints.READ_TIMEOUT_MS
                // Turning off automatic redirects sends every hop back to the caller's loop for
                // the policy check.
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", USER_AGENT)
            }
        } catch (_: IOException) {
            // MalformedURLException is an IOException, so bad URLs and open failures both end up
            // here as null.
            null
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /** Reads [this] at most [maxBytes] deep; returns the bytes, or null if the cap is exceeded
     *  (the caller maps that to `E_UPDATE_MANIFEST`). */
    private fun InputStream.readCapped(maxBytes: Int): ByteArray? {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        val out = java.io.ByteArrayOutputStream()
        while (true) {
            val read = read(buffer)
            if (read < 0) return out.toByteArray()
            // The check runs before the write. With maxBytes 10 and 8 bytes already held, a 4-byte
            // read gives 12 > 10 and returns null. A body of exactly maxBytes is accepted.
            if (out.size() + read > maxBytes) return null
            out.write(buffer, 0, read)
        }
    }

    private companion object {
        const val USER_AGENT = "NotifyZen-Updater"
        /**
         * The range is inclusive, so 304 also counts as a redirect and is sent to redirectTarget
         * like any other 3xx.
         */
        val REDIRECT_STATUSES = 300..399
        val OK_STATUSES = 200..299
    }
}
