package com.allelor.updater

import com.allelor.updater.android.HttpHop
import com.allelor.updater.android.UrlConnectionHttpTransport
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** URL policy, the debug loopback rule and redirect handling. */
class UpdateUrlRulesTest {

    @Test fun policyAllowsOnlyHttpsOnListedHosts() {
        assertNull(UpdateUrlPolicy.check(UpdateEndpoints.MANIFEST_URL))
        assertNull(UpdateUrlPolicy.check("https://GITEE.com/a"))
        for (url in listOf(null, " ", "ftp://gitee.com/a", "http://gitee.com/a", "gitee.com/a", "https://gitee.com/a b")) {
            assertEquals(url, UpdateErrorCode.E_UPDATE_URL_SCHEME, UpdateUrlPolicy.check(url))
        }
        for (url in listOf("https://evil-gitee.com/a", "https://gitee.com.evil.example/a", "https://sub.gitee.com/a")) {
            assertEquals(url, UpdateErrorCode.E_UPDATE_URL_HOST, UpdateUrlPolicy.check(url))
        }
    }

    @Test fun loopbackPassesOnlyInDebugBuilds() {
        val debug = LocalDebugUrlGuard.forDebugBuild(true)
        assertNull(debug.check("http://127.0.0.1:8080/version.json"))
        assertNull(debug.check(" HTTP://LOCALHOST/x "))
        assertEquals(UpdateErrorCode.E_UPDATE_URL_SCHEME, debug.check("http://[::1]/x"))
        assertEquals(UpdateErrorCode.E_UPDATE_URL_SCHEME, debug.check("http://10.0.2.2/x"))
        assertEquals(UpdateErrorCode.E_UPDATE_URL_HOST, debug.check("https://127.0.0.2/x"))
        assertEquals(UpdateErrorCode.E_UPDATE_URL_SCHEME, LocalDebugUrlGuard.forDebugBuild(false).check("http://127.0.0.1/x"))
    }

    @Test fun redirectTargets() {
        val base = "https://gitee.com/a/b/version.json"
        assertEquals(RedirectDecision.Follow("https://gitee.com/a/c.json"), UpdateUrlPolicy.redirectTarget(base, "../c.json", 0))
        assertEquals(RedirectDecision.Follow("https://objects.gitee.com/x"), UpdateUrlPolicy.redirectTarget(base, "https://objects.gitee.com/x", 2))
        assertEquals(RedirectDecision.TooMany, UpdateUrlPolicy.redirectTarget(base, "/x", UpdateEndpoints.MAX_REDIRECTS))
        assertEquals(RedirectDecision.TooMany, UpdateUrlPolicy.redirectTarget(base, null, 0))
        assertEquals(RedirectDecision.Rejected(UpdateErrorCode.E_UPDATE_URL_SCHEME), UpdateUrlPolicy.redirectTarget(base, "http://gitee.com/x", 0))
        assertEquals(RedirectDecision.Rejected(UpdateErrorCode.E_UPDATE_URL_HOST), UpdateUrlPolicy.redirectTarget(base, "//evil.example/x", 0))
    }

    @Test fun transportChecksEveryRedirectHop() {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            ex.responseHeaders.set("Location", "/next.json")
            ex.sendResponseHeaders(302, -1)
            ex.close()
        }
        server.start()
        try {
            val hops = ArrayList<HttpHop>()
            val url = "http://127.0.0.1:${server.address.port}/version.json"
            // The loopback start is allowed by the caller's guard, but a hop must pass the strict policy.
            assertEquals(TextResponse.Failed(UpdateErrorCode.E_UPDATE_URL_SCHEME), UrlConnectionHttpTransport { hops += it }.fetchManifest(url))
            assertEquals(listOf(HttpHop(url, 302, "/next.json")), hops)
            assertEquals(DownloadResponse.Failed(UpdateErrorCode.E_UPDATE_URL_SCHEME), UrlConnectionHttpTransport().openDownload(url))
        } finally {
            server.stop(0)
        }
    }
}
