package com.allelor.updater

/**
 * Manifest ayrıştırma sonucu. `Placeholder` yer tutucu gövde için;
 * `Invalid` doğrulamada başarısız olan gövdeler için.
 */
sealed class ManifestParse {
    data class Valid(val info: UpdateInfo) : ManifestParse()
    /**
     * An object because a placeholder body carries no data.
     */
    object Placeholder : ManifestParse()
    data class Invalid(val reason: String) : ManifestParse()
}
