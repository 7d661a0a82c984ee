/*
 * Lists updater failures; each entry carries a persisted code string, a user-facing message and a
 * retry flag, and several entries share one message. UpdateStateResults.failed stores the code
 * string, and fromCode maps that string back to its entry.
 */
package com.allelor.updater

/**
 * 应用内更新错误码（E_UPDATE_ 前缀）。每个错误携带面向用户的文案与是否可重试。
 */
enum class UpdateErrorCode(
    val code: String,
    val userMessage: String,
    val retryable: Boolean,
) {
    /** 检查时网络不可达。 */
    E_UPDATE_NETWORK(
        "E_UPDATE_NETWORK", "检查失败，可稍后重试", true,
    ),
    /** manifest 非法。 */
    E_UPDATE_MANIFEST(
        "E_UPDATE_MANIFEST", "检查失败，可稍后重试", true,
    ),
    /** 更新地址非 HTTPS 或无法解析。 */
    E_UPDATE_URL_SCHEME(
        "E_UPDATE_URL_SCHEME", "更新地址无效", false,
    ),
    /** host 不在白名单。 */
    E_UPDATE_URL_HOST(
        "E_UPDATE_URL_HOST", "更新地址无效", false,
    ),
    /** 下载失败。 */
    E_UPDATE_DOWNLOAD_FAILED(
        "E_UPDATE_DOWNLOAD_FAILED", "下载失败，请重试", true,
    ),
    /** 安装包超过大小上限。 */
    E_UPDATE_TOO_LARGE(
        "E_UPDATE_TOO_LARGE", "安装包异常", false,
    ),
    /** SHA-256 与 manifest 不一致。 */
    E_UPDATE_HASH_MISMATCH(
        "E_UPDATE_HASH_MISMATCH", "校验失败，安装包已删除", true,
    ),
    /** 下载已取消。 */
    E_UPDATE_CANCELLED(
        "E_UPDATE_CANCELLED", "已取消", true,
    ),
    /** 缺少安装应用的权限。 */
    E_UPDATE_INSTALL_PERMISSION(
        "E_UPDATE_INSTALL_PERMISSION", "请允许安装应用后重试", true,
    ),
    /** 无法打开系统安装器。 */
    E_UPDATE_INSTALL_FAILED(
        "E_UPDATE_INSTALL_FAILED", "无法打开系统安装器，请手动安装", true,
    );

    /**
     * Alias of retryable; both return the same constructor value.
     */
    val isRetryable: Boolean
        get() = retryable

    companion object {
        /**
         * Built once from the code strings; every code equals its entry name, so the keys are
         * unique and no entry is lost. As a result, fromCode returns null for a null or unknown
         * string.
         */
        private val BY_CODE = entries.associateBy { it.code }

        /** 按 code 字符串反查。 */
        fun fromCode(code: String?): UpdateErrorCode? = code?.let { BY_CODE[it] }
    }
}
