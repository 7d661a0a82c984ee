package com.allelor.updater

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import com.allelor.stubs.UpdateServer
import com.allelor.updater.android.AndroidUpdateChecker
import com.allelor.updater.android.UrlConnectionHttpTransport
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The three update jobs through AndroidUpdateChecker against the local update server in stubs/. */
@RunWith(RobolectricTestRunner::class)
class UpdateJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val settings = object : UpdateSettings {
        val map = HashMap<String, String>()
        override fun get(key: String) = map[key]
        override fun put(key: String, value: String) { map[key] = value }
    }
    private val servers = ArrayList<UpdateServer>()
    private lateinit var apk: File
    private var current = 0

    @Before fun setUp() {
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        apk = File(app.cacheDir, "new.apk").apply { writeBytes(ByteArray(150_000) { (it % 251).toByte() }) }
        current = checker("").currentVersion().versionCode
    }

    @After fun tearDown() = servers.forEach { it.close() }

    private fun serve(code: Int = current + 1, name: String = "9.9", min: Int? = null) =
        UpdateServer(apk, code, name, min, "notes", 0).also { servers += it }

    private fun checker(url: String): AndroidUpdateChecker {
        settings.put(UpdateSettingsKeys.UPDATE_MANIFEST_URL, url)
        return AndroidUpdateChecker.create(app, settings)
    }

    private fun available(server: UpdateServer) =
        runBlocking { checker(server.manifestUrl()).checkFromUser() } as CheckResult.Available

    @Test fun checkFindsNewerVersionAndRecordsIt() = runBlocking {
        val result = checker(serve().manifestUrl()).checkFromUser() as CheckResult.Available
        assertEquals(current + 1, result.info.versionCode)
        assertEquals(Sha256.ofFile(apk), result.info.sha256)
        assertFalse(result.mandatory)
        assertEquals("AVAILABLE:${current + 1}", settings.get(UpdateSettingsKeys.UPDATE_LAST_RESULT))
        assertNotNull(settings.get(UpdateSettingsKeys.UPDATE_LAST_CHECK_MS))
    }

    @Test fun checkRules() = runBlocking {
        assertTrue(available(serve(min = current + 1)).mandatory)
        assertEquals(CheckResult.UpToDate, checker(serve(code = current).manifestUrl()).checkFromUser())
        // The APK is not a JSON manifest.
        val notJson = checker(serve().baseUrl() + UpdateServer.APK_PATH).checkFromUser()
        assertEquals(CheckResult.Failed(UpdateErrorCode.E_UPDATE_MANIFEST), notJson)
        assertEquals("FAILED:E_UPDATE_MANIFEST", settings.get(UpdateSettingsKeys.UPDATE_LAST_RESULT))
        // Outside loopback the strict policy holds; these are refused before any connection.
        assertEquals(CheckResult.Failed(UpdateErrorCode.E_UPDATE_URL_SCHEME), checker("http://updates.example/v.json").checkFromUser())
        assertEquals(CheckResult.Failed(UpdateErrorCode.E_UPDATE_URL_HOST), checker("https://evil.example/v.json").checkFromUser())
        // The switch stops checks: nothing is fetched or recorded.
        val off = checker(serve().manifestUrl())
        settings.map.clear()
        settings.put(UpdateSettingsKeys.UPDATE_CHECK_ENABLED, "false")
        assertEquals(CheckResult.UpToDate, off.checkFromUser())
        assertNull(settings.get(UpdateSettingsKeys.UPDATE_LAST_CHECK_MS))
    }

    @Test fun downloadStreamsAndVerifies() = runBlocking {
        val info = available(serve()).info
        var last = 0L to 0L
        val result = checker("").download(info) { done, total -> last = done to total } as DownloadResult.Verified
        val file = File(result.apkPath)
        assertTrue(file.path.startsWith(File(app.filesDir, UpdateEndpoints.UPDATE_DIR).path))
        assertEquals(Sha256.ofFile(apk), Sha256.ofFile(file))
        assertEquals(apk.length() to apk.length(), last)
    }

    @Test fun downloadRules() = runBlocking {
        val server = serve()
        val info = available(server).info
        val checker = checker("")
        // Cancelled from the first progress call: the partial file is deleted.
        assertEquals(DownloadResult.Cancelled, checker.download(info) { _, _ -> checker.cancel() })
        assertEquals(0, File(app.filesDir, "updates/${info.versionCode}").list()!!.size)
        // Over the size cap.
        val capped = DefaultUpdateChecker(
            settings, UrlConnectionHttpTransport(), FileUpdateFileStore(File(app.filesDir, "updates")), SystemWallClock,
            { AppVersion(current, "") }, NoInstaller, maxApkBytes = 1000, urlGuard = LocalDebugUrlGuard(),
        )
        assertEquals(DownloadResult.Failed(UpdateErrorCode.E_UPDATE_TOO_LARGE), capped.download(info) { _, _ -> })
        // The served file no longer matches the manifest's sha256: nothing is kept.
        val good = apk.readBytes()
        apk.writeBytes(good.reversedArray())
        assertEquals(DownloadResult.Failed(UpdateErrorCode.E_UPDATE_HASH_MISMATCH), checker.download(info) { _, _ -> })
        assertEquals(0, File(app.filesDir, "updates/${info.versionCode}").list()!!.size)
        // A verified file is reused without the server.
        apk.writeBytes(good)
        val first = checker.download(info) { _, _ -> } as DownloadResult.Verified
        server.close()
        assertEquals(first, checker.download(info) { _, _ -> })
    }

    @Test fun installStartsSystemInstallerOnVerifiedApk() = runBlocking {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val checker = checker(serve().manifestUrl())
        val path = (checker.download(available(servers[0]).info) { _, _ -> } as DownloadResult.Verified).apkPath
        assertNull(checker.openInstaller(path))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(UpdateEndpoints.APK_MIME, intent.type)
        assertEquals(UpdateEndpoints.FILE_PROVIDER_AUTHORITY, intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun installRules() = runBlocking {
        val checker = checker(serve().manifestUrl())
        val path = (checker.download(available(servers[0]).info) { _, _ -> } as DownloadResult.Verified).apkPath
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        assertEquals(UpdateErrorCode.E_UPDATE_INSTALL_PERMISSION, checker.openInstaller(path))
        val settingsPage = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settingsPage.action)
        assertEquals("package:${app.packageName}", settingsPage.dataString)
        // A file this checker did not verify is refused, even inside the update folder.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(UpdateErrorCode.E_UPDATE_DOWNLOAD_FAILED, checker(servers[0].manifestUrl()).openInstaller(path))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    private object NoInstaller : InstallerPort {
        override fun isInstallPermissionGranted() = false
        override fun openInstallSettings() = false
        override fun launchInstaller(apkPath: String) = false
    }
}
