/*
 * Build-time constants for the updater: the default manifest address, the host allow-list that
 * UpdateUrlPolicy matches exactly, size and redirect caps, network timeouts, and the storage and
 * install identifiers.
 */
package com.allelor.updater

/**
 * 更新功能的构建期常量。
 */
object UpdateEndpoints {
    /**
     * Default manifest address; a debuggable build may replace it through the
     * UpdateSettingsKeys.UPDATE_MANIFEST_URL setting.
     */
    const val MANIFEST_URL =
        "https://gitee.com/example-user/example-app/releases/download/update/version.json"

    /** 允许的完整 host 精确匹配（禁止子串匹配）。 */
    val ALLOWED_HOSTS: Set<String> = setOf(
        "gitee.com",
        "raw.giteeusercontent.com",
        "objects.gitee.com",
        "foruda.gitee.com",
    )

    /** manifest 读取上限（bytes）。 */
    const val MAX_MANIFEST_BYTES = 256 * 1024   // 256 KiB

    /** APK 下载硬上限（bytes）。 */
    const val MAX_APK_BYTES = 100L * 1024 * 1024   // 100 MiB

    /** 最大重定向跳数。 */
    const val MAX_REDIRECTS = 3

    /**
     * Timeouts in milliseconds: 5 s to connect, 10 s to read.
     */
    const val CONNECT_TIMEOUT_MS = 5_000
    const val READ_TIMEOUT_MS = 10_000

    /** 更新私有目录名。 */
    const val UPDATE_DIR = "updates"

    /** 更新安装包使用的 FileProvider authority。 */
    const val FILE_PROVIDER_AUTHORITY = "com.allelor.fileprovider.updater"

    /**
     * Standard MIME type of an Android package archive.
     */
    const val APK_MIME = "application/vnd.android.package-archive"
}
