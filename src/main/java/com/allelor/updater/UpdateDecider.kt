package com.allelor.updater

/**
 * 纯更新决策（零 Android 依赖）。
 *
 * 规则：`remote.versionCode > current.versionCode`
 * → [CheckResult.Available]（`mandatory` = `current.versionCode < remote.minVersionCode`）；
 * 否则 [CheckResult.UpToDate]。占位 manifest（versionCode=0 或 url 空白）一律按
 * UpToDate 处理。
 */
object UpdateDecider {

    fun decide(remote: UpdateInfo, current: AppVersion): CheckResult = when {
        // Placeholder is tested first, so versionCode 0 or a blank url never yields Available,
        // however high the code.
        remote.isPlaceholder -> CheckResult.UpToDate
        // Example: current 5, remote 7, minVersionCode 6 gives Available with mandatory true; equal
        // codes give UpToDate.
        remote.versionCode > current.versionCode ->
            CheckResult.Available(remote, mandatory = current.versionCode < remote.minVersionCode)
        else -> CheckResult.UpToDate
    }

    /**
     * 从解析结果直接决策：占位 → UpToDate；无效 → [CheckResult.Failed]（[UpdateErrorCode.E_UPDATE_MANIFEST]）；
     * 有效 → [decide]。
     */
    fun decide(parsed: ManifestParse, current: AppVersion): CheckResult = when (parsed) {
        is ManifestParse.Placeholder -> CheckResult.UpToDate
        is ManifestParse.Invalid -> CheckResult.Failed(UpdateErrorCode.E_UPDATE_MANIFEST)
        is ManifestParse.Valid -> decide(parsed.info, current)
    }
}
