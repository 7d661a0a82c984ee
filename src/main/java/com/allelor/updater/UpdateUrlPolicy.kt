package com.allelor.updater

import java.net.URI
import java.net.URISyntaxException

/**
 * 更新 URL 安全守卫（java.net.URI）。URL 与重定向目标均只信任 HTTPS + 白名单完整 host。
 */
object UpdateUrlPolicy : UpdateUrlGuard {

    /**
     * 校验 URL：空、无法解析或非 HTTPS → [UpdateErrorCode.E_UPDATE_URL_SCHEME]；
     * host 不在 [UpdateEndpoints.ALLOWED_HOSTS]（完整 host 精确匹配）→ [UpdateErrorCode.E_UPDATE_URL_HOST]。
     */
    override fun check(url: String?): UpdateErrorCode? {
        // Null, empty and whitespace-only input all reduce to "" and fail as a scheme error.
        val u = url?.trim().orEmpty()
        if (u.isEmpty()) return UpdateErrorCode.E_UPDATE_URL_SCHEME

        val uri = try {
            URI(u)
        } catch (e: URISyntaxException) {
            return UpdateErrorCode.E_UPDATE_URL_SCHEME
        }

        // 仅 https；其余 scheme 一律拒绝。
        if (!uri.scheme.equals("https", ignoreCase = true)) {
            // A relative URI has a null scheme, which equals() treats as not https.
            return UpdateErrorCode.E_UPDATE_URL_SCHEME
        }

        // 完整 host 精确匹配（lowercase() 使用 Locale.ROOT）。
        val host = uri.host?.lowercase()
        // A null host is rejected, and exact membership stops hosts that merely contain an allowed
        // name.
        if (host == null || host !in UpdateEndpoints.ALLOWED_HOSTS) {
            return UpdateErrorCode.E_UPDATE_URL_HOST
        }
        return null
    }

    /**
     * 将重定向目标解析为绝对地址（相对 → 绝对），返回决策：
     * - Location 为空、无法解析或跳数达到 [UpdateEndpoints.MAX_REDIRECTS] → [RedirectDecision.TooMany]；
     * - 目标未通过 [check] → [RedirectDecision.Rejected]；
     * - 否则 → [RedirectDecision.Follow]。
     */
    fun redirectTarget(
        currentUrl: String,
        location: String?,
        followed: Int,
    ): RedirectDecision {
        val loc = location?.trim().orEmpty()
        if (loc.isEmpty()) return RedirectDecision.TooMany
        // With MAX_REDIRECTS 3, followed values 0, 1 and 2 may continue; the fourth redirect is
        // refused.
        if (followed >= UpdateEndpoints.MAX_REDIRECTS) return RedirectDecision.TooMany
        // An unresolvable Location is also reported as TooMany, not as a URL error.
        val resolved = resolve(currentUrl, loc)
            ?: return RedirectDecision.TooMany
        // Every hop is rechecked, so a redirect can never leave HTTPS or the allowed hosts.
        val err = check(resolved)
        return if (err != null) RedirectDecision.Rejected(err) else RedirectDecision.Follow(resolved)
    }

    /** 相对 → 绝对解析（[URI.resolve]）；失败返回 null。 */
    fun resolve(baseUrl: String, location: String): String? = try {
        URI(baseUrl).resolve(location.trim()).toString()
    } catch (e: URISyntaxException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }
}
