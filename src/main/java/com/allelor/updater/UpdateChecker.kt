package com.allelor.updater

/**
 * 应用内更新检查器：版本比较、manifest 解析、带 SHA-256 校验的下载与安装跳转。
 */
interface UpdateChecker {

    /** 当前安装版本。 */
    fun currentVersion(): AppVersion

    /** 非手动检查。 */
    suspend fun check(): CheckResult

    /** 手动检查（由用户触发）。 */
    suspend fun checkFromUser(): CheckResult

    /**
     * 带 SHA-256 校验的下载。[onProgress] `(downloaded, total)`。
     */
    suspend fun download(info: UpdateInfo, onProgress: (Long, Long) -> Unit): DownloadResult

    /**
     * 打开系统安装器安装 [apkPath] 处的安装包。
     */
    suspend fun openInstaller(apkPath: String): UpdateErrorCode?
}
