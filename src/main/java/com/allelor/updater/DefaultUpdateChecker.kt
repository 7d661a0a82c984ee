/*
 * Checks a JSON manifest for a newer app version, downloads the APK while computing its SHA-256 on
 * the fly, and passes only verified files to the system installer. Both check paths go through
 * runCheck, which guards the URLs, fetches and parses the manifest, asks UpdateDecider for a
 * verdict and stores it via record. download either reuses a matching file on disk or streams a
 * new one through transfer, and adds each verified path to verifiedPaths, which openInstaller
 * requires. cancel sets a volatile flag that the transfer loop polls; download clears that flag
 * first, so only a download already in progress can be cancelled.
 */
package com.allelor.updater

import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * [UpdateChecker] 默认实现：清单拉取、裁决、流式下载 + SHA-256 校验、安装拉起。
 *
 * - 一切重活在 [Dispatchers.IO]。
 * - [settings] 承载自更开关（[UpdateSettingsKeys.isCheckEnabled]）与最近一次检查结果（"update_last_*" 键）。
 * - 开关关闭时 [check] 与 [checkFromUser] 均直接返回“已最新”，不联网、不写 `update_last_check_ms`。
 * - [check] 为自动检查：同一实例首次得到结果后复用，直到实例重建；[checkFromUser] 每次重新检查。
 * - 不自动重试。
 */
class DefaultUpdateChecker(
    private val settings: UpdateSettings,
    private val transport: HttpTransport,
    private val fileStore: UpdateFileStore,
    private val clock: Clock,
    private val versionSource: VersionSource,
    private val installer: InstallerPort,
    private val manifestUrl: String = "https://updates.example/notifyzen/releases/download/update/version.json",
    /** APK 流式下载字节上限（默认 100MB），超出即返回 [UpdateErrorCode.E_UPDATE_TOO_LARGE]。 */
    private val maxApkBytes: Long = UpdateEndpoints.MAX_APK_BYTES,
    /** 清单地址、下载目标及其最终跳转 URL 的闸门；默认 [UpdateUrlPolicy]，可注入替身。 */
    private val urlGuard: UpdateUrlGuard = UpdateUrlPolicy,
) : UpdateChecker, DownloadSession {

    /**
     * Written by cancel on any thread and read once per chunk on the IO thread, so it must be
     * volatile. It is reset at the start of each download, so a cancel issued before download
     * starts is lost.
     */
    @Volatile
    private var cancelRequested: Boolean = false

    /** [check] 自动检查的进程内缓存：首次结果后复用；[checkFromUser] 不读不写。 */
    @Volatile
    private var lastAutoResult: CheckResult? = null

    /**
     * 本实例下载或复用时经 SHA-256 校验通过的 APK 路径集合。
     * [openInstaller] 仅放行其中的路径，拒绝把任意本地 APK 交给系统安装器。
     * 仅存于进程内，进程重启后需重新下载或校验。
     */
    private val verifiedPaths: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    override fun currentVersion(): AppVersion = versionSource.currentVersion()

    override suspend fun check(): CheckResult {
        // The switch is checked before the cache, so turning updates off hides a cached Available
        // result, and turning them back on shows it again.
        if (!UpdateSettingsKeys.isCheckEnabled(settings)) return CheckResult.UpToDate
        // Failed results are cached too, so one failed automatic check is not repeated until the
        // instance is rebuilt.
        lastAutoResult?.let { return it }
        return runCheck().also { lastAutoResult = it }
    }

    override suspend fun checkFromUser(): CheckResult = runCheck()

    override suspend fun download(
        info: UpdateInfo,
        onProgress: (Long, Long) -> Unit,
    ): DownloadResult = withContext(Dispatchers.IO) {
        // 下载入口同样受更新开关约束：检查之后若开关被关闭，不再联网取 APK。
        cancelRequested = false
        // A disabled switch reports the generic download-failed code; no separate code exists for
        // it.
        if (!UpdateSettingsKeys.isCheckEnabled(settings)) {
            return@withContext DownloadResult.Failed(UpdateErrorCode.E_UPDATE_DOWNLOAD_FAILED)
        }
        // 下载目标须通过 URL 闸门。
        urlGuard.check(info.url)?.let { return@withContext DownloadResult.Failed(it) }
        // The path is derived only from versionCode and versionName, so a retry for the same
        // release finds the earlier file and can reuse it.
        val path = fileStore.apkPath(info.versionCode, info.versionName)
        // 已有文件的 SHA-256 与清单吻合时直接复用，免再下载。
        if (reuseVerifiedFile(path, info, onProgress)) return@withContext DownloadResult.Verified(path)
        when (val response = transport.openDownload(info.url)) {
            is DownloadResponse.Failed -> DownloadResult.Failed(response.code)
            is DownloadResponse.Ok -> {
                // 跳转后的最终 URL 同样须过闸门；不合法则关闭流并失败。
                urlGuard.check(response.finalUrl)?.let {
                    // Close errors are ignored so that the guard's error code, not an IO failure,
                    // is what gets returned.
                    runCatching { response.stream.close() }
                    return@withContext DownloadResult.Failed(it)
                }
                // transfer is not a suspend function, so the scope's ensureActive is passed in as
                // a lambda to let the loop observe coroutine cancellation.
                transfer(info, response, path, onProgress) { ensureActive() }.also {
                    if (it is DownloadResult.Verified) verifiedPaths.add(path)
                }
            }
        }
    }

    override suspend fun openInstaller(apkPath: String): UpdateErrorCode? = withContext(Dispatchers.IO) {
        // 拉起前守卫：路径须存在、属于更新文件目录，且须是本实例校验通过的 APK（[verifiedPaths]）。
        if (!fileStore.exists(apkPath) || !fileStore.belongsToStore(apkPath)) {
            return@withContext UpdateErrorCode.E_UPDATE_DOWNLOAD_FAILED
        }
        if (apkPath !in verifiedPaths) return@withContext UpdateErrorCode.E_UPDATE_DOWNLOAD_FAILED
        // 未开"安装未知应用"时打开设置页并返回权限错误。
        if (!installer.isInstallPermissionGranted()) {
            // The settings screen is opened as a side effect, but the caller still gets an error
            // and has to call openInstaller again once permission is granted.
            installer.openInstallSettings()
            return@withContext UpdateErrorCode.E_UPDATE_INSTALL_PERMISSION
        }
        // A null result means the installer was launched.
        if (!installer.launchInstaller(apkPath)) UpdateErrorCode.E_UPDATE_INSTALL_FAILED else null
    }

    override fun cancel() {
        cancelRequested = true
    }

    /**
     * A rejected URL, a transport failure or any verdict is passed through record, so
     * update_last_* keys reflect every check that gets past the switch.
     */
    private suspend fun runCheck(): CheckResult = withContext(Dispatchers.IO) {
        // 开关关闭时，手动检查也在此短路，不联网。
        if (!UpdateSettingsKeys.isCheckEnabled(settings)) return@withContext CheckResult.UpToDate
        urlGuard.check(manifestUrl)?.let { return@withContext record(CheckResult.Failed(it)) }
        when (val response = transport.fetchManifest(manifestUrl)) {
            is TextResponse.Ok -> {
                // 清单跳转后的最终 URL 在裁决前再验一遍。
                urlGuard.check(response.finalUrl)?.let { return@withContext record(CheckResult.Failed(it)) }
                // A manifest that fails to parse goes straight to the decider without a URL check,
                // because only a Valid result carries a download URL.
                val parsed = VersionJson.parse(response.body)
                // 清单中的下载目标在裁决前即过闸门。
                if (parsed is ManifestParse.Valid) {
                    urlGuard.check(parsed.info.url)?.let { return@withContext record(CheckResult.Failed(it)) }
                }
                record(UpdateDecider.decide(parsed, versionSource.currentVersion()))
            }
            is TextResponse.Failed -> record(CheckResult.Failed(response.code))
        }
    }

    /**
     * 已存在文件非空且 SHA-256 与清单 `sha256` 一致（忽略大小写）时视为可复用；
     * 为空、读取失败或哈希不符时删除该文件并返回 false（调用方走正常下载）。
     */
    private fun reuseVerifiedFile(path: String, info: UpdateInfo, onProgress: (Long, Long) -> Unit): Boolean {
        if (!fileStore.exists(path)) return false
        val size = fileStore.size(path)
        // A zero-length file would hash to the empty digest and could never match a real manifest,
        // so it is removed right away.
        if (size <= 0) {
            fileStore.delete(path)
            return false
        }
        val hash = try {
            Sha256.ofFile(File(path))
        } catch (_: IOException) {
            fileStore.delete(path)
            return false
        }
        if (!hash.equals(info.sha256, ignoreCase = true)) {
            fileStore.delete(path)
            return false
        }
        // 复用的文件同样登记为已验证，随后 openInstaller 才会放行。
        verifiedPaths.add(path)
        // Progress is reported once as complete, for example (5242880, 5242880) for a 5 MiB file,
        // so the UI can finish without streaming.
        onProgress(size, size)
        return true
    }

    /**
     * 流式写入并逐块计算 SHA-256；中止、协程取消及 IO/权限异常都会删除残留文件。
     * 协程取消继续向外抛出；仅哈希吻合时返回 [DownloadResult.Verified]。
     */
    private fun transfer(
        info: UpdateInfo,
        response: DownloadResponse.Ok,
        path: String,
        onProgress: (Long, Long) -> Unit,
        ensureActive: () -> Unit,
    ): DownloadResult {
        // The digest is fed exactly the bytes that are written, so the final hash describes the
        // file on disk without a second read.
        val digest = Sha256.newDigest()
        try {
            response.stream.use { input ->
                fileStore.openOutput(path).use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    var read: Int
                    var transferred = 0L
                    while (true) {
                        // Cancellation is checked only between reads, so a blocked read delays the
                        // abort until it returns.
                        if (cancelRequested) throw DownloadAborted(DownloadResult.Cancelled)
                        ensureActive()
                        read = input.read(buffer)
                        if (read < 0) break
                        transferred += read
                        // 累计超过 maxApkBytes 即中止。
                        if (transferred > maxApkBytes) {
                            throw DownloadAborted(DownloadResult.Failed(UpdateErrorCode.E_UPDATE_TOO_LARGE))
                        }
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        // totalBytes is passed on exactly as the transport reports it.
                        onProgress(transferred, response.totalBytes)
                    }
                    output.flush()
                }
            }
        } catch (aborted: DownloadAborted) {
            fileStore.delete(path)
            return aborted.result
        } catch (cancelled: CancellationException) {
            fileStore.delete(path)
            // Rethrowing after cleanup keeps structured concurrency intact, so the caller's
            // coroutine sees the cancellation.
            throw cancelled
        } catch (_: IOException) {
            fileStore.delete(path)
            return DownloadResult.Failed(UpdateErrorCode.E_UPDATE_DOWNLOAD_FAILED)
        } catch (_: SecurityException) {
            // 存储/文件权限类失败同样归为下载失败。
            fileStore.delete(path)
            return DownloadResult.Failed(UpdateErrorCode.E_UPDATE_DOWNLOAD_FAILED)
        }
        val actual = Sha256.hex(digest.digest())
        // Case is ignored because Sha256.hex and the manifest may use different hex letter case.
        if (!actual.equals(info.sha256, ignoreCase = true)) {
            fileStore.delete(path)
            return DownloadResult.Failed(UpdateErrorCode.E_UPDATE_HASH_MISMATCH)
        }
        return DownloadResult.Verified(path)
    }

    private fun record(result: CheckResult): CheckResult {
        // 记录检查时间与结果；写失败吞掉，不影响返回的检查结果。
        try {
            // The timestamp is stored as decimal milliseconds in string form, because settings
            // only accept strings.
            settings.put("update_last_check_ms", clock.nowMs().toString())
            settings.put(
                "update_last_result",
                when (result) {
                    CheckResult.UpToDate -> "UP_TO_DATE"
                    is CheckResult.Available -> UpdateStateResults.available(result.info.versionCode)
                    is CheckResult.Failed -> UpdateStateResults.failed(result.code)
                },
            )
        } catch (_: RuntimeException) {
            // 写入失败不影响检查结果。
        }
        return result
    }

    /**
     * A private exception is used only to carry a DownloadResult out of the nested use blocks.
     */
    private class DownloadAborted(val result: DownloadResult) : RuntimeException("download aborted")

    private companion object {
        /**
         * Each read requests up to 65536 bytes.
         */
        const val BUFFER_SIZE: Int = 64 * 1024
    }
}
