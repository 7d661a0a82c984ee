package com.allelor.updater

/**
 * Yönlendirme karar sonucu: takip et, sınır aşıldı ya da reddedildi.
 */
sealed class RedirectDecision {
    /** [next] hedefini takip et. */
    data class Follow(val next: String) : RedirectDecision()
    /** En fazla yönlendirme sınırı aşıldı. */
    object TooMany : RedirectDecision()
    /** Hedef [code] hata koduyla reddedildi. */
    data class Rejected(val code: UpdateErrorCode) : RedirectDecision()
}
