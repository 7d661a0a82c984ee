package com.allelor.updater

import java.net.URI
import java.net.URISyntaxException

/**
 * DEBUG yerel geliştirme için dar bir [UpdateUrlGuard]:
 *  - 127.0.0.1 veya localhost üzerindeki http/https adresleri izinlidir.
 *  - Diğer her adres için [strict] denetimine geri döner.
 */
class LocalDebugUrlGuard(
    private val strict: UpdateUrlGuard = UpdateUrlPolicy,
) : UpdateUrlGuard {

    /**
     * Null means accepted; strict receives the original untrimmed url.
     */
    override fun check(url: String?): UpdateErrorCode? {
        val trimmed = url?.trim().orEmpty()
        if (trimmed.isNotEmpty()) {
            val uri = try {
                URI(trimmed)
            } catch (_: URISyntaxException) {
                null
            }
            if (uri != null && isLoopbackHttp(uri)) {
                return null
            }
        }
        return strict.check(url)
    }

    private fun isLoopbackHttp(uri: URI): Boolean {
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") return false
        val host = uri.host?.lowercase() ?: return false
        return host in LOOPBACK_HOSTS
    }

    companion object {
        val LOOPBACK_HOSTS: Set<String> = setOf("127.0.0.1", "localhost")

        /**
         * Release builds get UpdateUrlPolicy directly, with no loopback exception.
         */
        fun forDebugBuild(debugBuild: Boolean): UpdateUrlGuard =
            if (debugBuild) LocalDebugUrlGuard() else UpdateUrlPolicy
    }
}
