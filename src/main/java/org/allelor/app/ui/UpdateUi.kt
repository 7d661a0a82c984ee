/*
 * Turns stored update-check results and UpdateErrorCode values into Chinese UI labels, progress
 * text and failure explanations. A stored result such as "AVAILABLE:<code>" or "FAILED:<code>"
 * goes through resultLabel. Failures go through failureCategory, which failureTitle, failureText
 * and errorText all read, so that one mapping sets both the title and the message a user sees.
 */
package org.allelor.app.ui

import com.allelor.updater.UpdateErrorCode

object UpdateUi {

    fun versionLabel(versionName: String, versionCode: Int) = "v$versionName ($versionCode)"

    /** 摘要行标签：除"有新版本"外，若给出 currentVersionCode 则 remoteCode<=current 视为"已是最新"。 */
    fun resultLabel(raw: String?, currentVersionCode: Int? = null): String? {
        // A null or blank raw value gives null, so callers show no summary line.
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        if (value == "UP_TO_DATE") return "已是最新"
        if (value.startsWith("AVAILABLE:")) {
            // Example: "AVAILABLE: 42" with currentVersionCode 42 gives "已是最新". A non-numeric
            // code, or no current code, falls back to "有新版本".
            val remoteCode = value.removePrefix("AVAILABLE:").trim().toIntOrNull()
            if (remoteCode != null && currentVersionCode != null && remoteCode <= currentVersionCode) return "已是最新"
            return "有新版本"
        }
        if (value.startsWith("FAILED:")) {
            // Whatever fromCode returns, including null, goes through failureCategory, where null
            // maps to UNKNOWN.
            val code = UpdateErrorCode.fromCode(value.removePrefix("FAILED:").trim())
            return failureTitle(code)
        }
        // Any other prefix also gives null.
        return null
    }

    /** lastCheckMs <= 0 时显示"从未检查"。 */
    fun lastCheckLabel(lastCheckMs: Long): String =
        if (lastCheckMs <= 0L) "从未检查" else "最近检查 ${Texts.time(lastCheckMs)}"

    /** 下载进度文案：已下载字节数 / 总字节数。 */
    fun progressText(downloaded: Long, total: Long): String =
        "已下载 ${Texts.bytes(downloaded)} / ${Texts.bytes(total)}"

    fun progressPercent(downloaded: Long, total: Long): Int {
        // A zero or negative total would divide by zero or give a meaningless ratio, so it reports
        // 0.
        if (total <= 0L) return 0
        // Example: 512 of 2048 bytes gives 25. More bytes than the total is clamped to 100.
        return ((downloaded * 100 / total).toInt()).coerceIn(0, 100)
    }

    /** 更新失败的分类，带标题和说明文案。 */
    enum class UpdateFailureCategory(
        val id: String,
        val title: String,
        val message: String,
    ) {
        NETWORK("network", "网络或服务器暂时不可用", "检查更新或下载时没连上服务器：可能是网络不稳，也可能是更新服务临时不可用。请联网后重试；一直失败请手动打开下载页安装。"),
        ADDRESS("address", "下载地址不被当前版本支持", "当前版本太旧、请手动打开下载页安装。这一版认不出新版安装包的下载地址，在线自动更新走不通，装上新版后应用内更新即可恢复。"),
        VERIFY("verify", "文件校验没通过", "下载到的文件与清单对不上，已删除，没有安装任何东西。请重试一次；仍失败请手动打开下载页重新下载安装。"),
        INSTALL("install", "没有安装权限", "安装包已下载并校验通过，但本机没允许本应用安装应用。请在系统设置里允许「安装未知应用」后重试，或手动打开下载页安装。"),
        CANCELLED("cancelled", "已取消", "这次更新已经停下，没有安装任何东西。需要时可以重新检查更新。"),
        UNKNOWN("unknown", "更新没有成功", "这次更新没完成，暂时认不出具体原因。请重试一次；一直不行请手动打开下载页安装，并把下面的错误码一起反馈。"),
    }

    enum class FailureAction(val label: String) {
        OPEN_DOWNLOAD_PAGE("打开下载页"),
        COPY_LINK("复制直链"),
    }

    /**
     * With no else branch, this when must cover every UpdateErrorCode constant, so a new constant
     * needs a branch here.
     */
    fun failureCategory(code: UpdateErrorCode?): UpdateFailureCategory = when (code) {
        null -> UpdateFailureCategory.UNKNOWN
        UpdateErrorCode.E_UPDATE_NETWORK,
        UpdateErrorCode.E_UPDATE_MANIFEST,
        UpdateErrorCode.E_UPDATE_DOWNLOAD_FAILED -> UpdateFailureCategory.NETWORK
        UpdateErrorCode.E_UPDATE_URL_SCHEME,
        UpdateErrorCode.E_UPDATE_URL_HOST -> UpdateFailureCategory.ADDRESS
        UpdateErrorCode.E_UPDATE_TOO_LARGE,
        UpdateErrorCode.E_UPDATE_HASH_MISMATCH -> UpdateFailureCategory.VERIFY
        UpdateErrorCode.E_UPDATE_INSTALL_PERMISSION -> UpdateFailureCategory.INSTALL
        // A failed install has no category of its own and shows the generic UNKNOWN title and
        // message.
        UpdateErrorCode.E_UPDATE_INSTALL_FAILED -> UpdateFailureCategory.UNKNOWN
        UpdateErrorCode.E_UPDATE_CANCELLED -> UpdateFailureCategory.CANCELLED
    }

    fun failureTitle(code: UpdateErrorCode?): String = failureCategory(code).title

    fun failureText(code: UpdateErrorCode?): String = failureCategory(code).message

    fun failureActions(code: UpdateErrorCode?): List<FailureAction> {
        return listOf(FailureAction.OPEN_DOWNLOAD_PAGE, FailureAction.COPY_LINK)
    }

    fun errorCodeText(code: UpdateErrorCode?, rawCode: String? = null): String {
        // A known code wins over rawCode. Otherwise the trimmed raw text is shown, or a fixed
        // notice when it is blank.
        if (code != null) return code.code
        val raw = rawCode?.trim().orEmpty()
        return raw.ifEmpty { "未提供错误码" }
    }

    fun errorText(code: UpdateErrorCode): String = failureText(code)
    fun directLink(infoUrl: String?): String =
        infoUrl?.trim()?.takeIf { it.isNotEmpty() } ?: DOWNLOAD_PAGE_URL
    const val DOWNLOAD_PAGE_URL = "https://downloads.example/app"
}
