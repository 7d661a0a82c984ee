package com.allelor.updater

/** 服务端 manifest（`version.json`）解析后的领域模型。 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val sha256: String,
    val minVersionCode: Int,
    val notes: String,
) {
    /** 占位远端（versionCode 为 0 或 url 空白）：检查结果按「已是最新」处理。 */
    val isPlaceholder: Boolean
        get() = versionCode == 0 || url.isBlank()
}
