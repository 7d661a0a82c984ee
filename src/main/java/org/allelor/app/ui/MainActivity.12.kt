package org.allelor.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.allelor.updater.UpdateErrorCode
import com.allelor.updater.UpdateInfo
import com.allelor.updater.UpdateSettings
import com.allelor.updater.android.AndroidUpdateChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.allelor.app.R
import org.allelor.app.data.Repository
import org.allelor.app.data.TimelineRow
import org.allelor.app.databinding.ActivityMainBinding
import org.allelor.app.databinding.PageRulesBinding
import org.allelor.app.databinding.PageSettingsBinding

class MainActivity : NfActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var rulesPage: PageRulesBinding
    private lateinit var settingsPage: PageSettingsBinding

    private var updateChecker: AndroidUpdateChecker? = null
    /**
     * The lazy block reads updateChecker only on first access, so it must be assigned before
     * installFlow is first used; a later assignment never reaches the flow.
     */
    private val installFlow: UpdateInstallFlow by lazy {
        val app = application as NfApp
        UpdateInstallFlow(
            scope = lifecycleScope,
            checker = updateChecker,
            settings = repo.settings,
            isDebuggable = app.isDebuggable,
            status = { app.updateStatus },
            canInstall = { canRequestPackageInstalls() },
            openSettings = { openUnknownSourcesSettings() },
            onReady = { launchVerifiedInstaller(it.apkPath) },
            onError = { code -> showUpdateFailure(code, app.updateStatus.updateInfo) },
            onPermissionNeeded = { showInstallPermissionNeeded() },
            onChanged = { renderUpdateRow() },
        )
    }

    private fun downloadUpdate(info: UpdateInfo) {
        // Without a checker nothing is shown at all.
        val checker = updateChecker ?: return
        val ctx = this
        val content = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
        }
        val bar = android.widget.ProgressBar(
            ctx, null, android.R.attr.progressBarStyleHorizontal,
        ).apply {
            max = 100
            progressTintList = android.content.res.ColorStateList.valueOf(
                androidx.core.content.ContextCompat.getColor(ctx, R.color.brand_primary),
            )
        }
        val percent = android.widget.TextView(ctx).apply {
            textSize = 13f
        }
        content.addView(bar)
        content.addView(percent)

        val dialog = androidx.appcompat.app.AlertDialog.Builder(ctx)
            .setTitle(R.string.nf_update_downloading)
            .setView(content)
            .setNegativeButton(R.string.nf_action_cancel) { _, _ -> checker.cancel() }
            .setCancelable(false)
            .create()
        dialog.show()

        lifecycleScope.launch {
            val total = info.apkSize
            when (
                val r = checker.download(info.url) { downloaded, reported ->
                    runOnUiThread {
                        // The size from the update info wins when positive; the size reported
                        // during download is the fallback, and with neither positive the bar stays
                        // indeterminate.
                        val t = if (total > 0) total else reported
                        if (t > 0) {
                            bar.isIndeterminate = false
                            // Multiplying before dividing keeps precision: 512 of 2048 bytes gives
                            // 51200 / 2048 = 25, where dividing first would truncate to 0.
                            bar.progress = (downloaded * 100 / t).toInt()
                            percent.text = "$downloaded / $t"
                        } else {
                            bar.isIndeterminate = true
                        }
                    }
                }
            ) {
                is NfResult.Ok -> {
                    withContext(Dispatchers.Main) {
                        // The progress dialog is closed before the installer or failure dialog
                        // appears so it never stays on screen behind them.
                        dialog.dismiss()
                        launchVerifiedInstaller(r.value.apkPath)
                    }
                }
                is NfResult.Err -> {
                    withContext(Dispatchers.Main) {
                        dialog.dismiss()
                        showUpdateFailure(r.code, info)
                    }
                }
            }
        }
    }

    /**
     * Whether this app may launch the package installer; reports true when the check itself fails.
     */
    private fun canRequestPackageInstalls(): Boolean =
        runCatching { packageManager.canRequestPackageInstalls() }.getOrDefault(true)

    /** Opens this app's "install unknown apps" permission page. */
    private fun openUnknownSourcesSettings() {
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:$packageName"),
        )
        // If the settings page cannot be opened, the hint is shown instead; its action only
        // retries when the user taps it.
        runCatching { startActivity(intent) }
            .onFailure {
                showInstallPermissionNeeded()
            }
    }

    /**
     * The install needs a permission we do not hold. Shows a hint with a way to the settings page.
     */
    private fun showInstallPermissionNeeded() {
        // The update row is refreshed first so it matches the state the hint describes.
        renderUpdateRow()
        val base = getString(R.string.nf_update_install_permission_hint)
        showSnackbar(
            text = base,
            actionLabel = getString(R.string.nf_update_install_permission_action),
            action = { openUnknownSourcesSettings() },
        )
    }

    /**
     * Launch the downloaded APK through the system package installer once the checker has
     * prepared and verified it.
     */
    private fun launchVerifiedInstaller(apkPath: String) {
        val checker = updateChecker ?: return
        lifecycleScope.launch {
            val prepared = checker.prepareInstall(apkPath)
            // Starting an activity or showing a dialog happens on the main thread, after
            // prepareInstall has finished.
            withContext(Dispatchers.Main) {
                when (prepared) {
                    is NfResult.Ok -> {
                        startActivity(checker.installIntent(prepared.value))
                    }
                    is NfResult.Err -> showUpdateFailure(prepared.code)
                }
            }
        }
    }

    /**
     * Asks the install flow for its outcome after the user returns from the permission settings
     * page, and shows the permission hint again if it is still missing.
     */
    private fun resumePendingInstall() {
        when (installFlow.onReturnFromSettings()) {
            // Only a still missing permission needs action here; other outcomes are left alone.
            UpdateInstallFlow.Outcome.NEEDS_PERMISSION -> showInstallPermissionNeeded()
            else -> Unit
        }
    }

    /**
     * Without info the copy action passes a null URL on to the direct link helper.
     */
    private fun showUpdateFailure(code: UpdateErrorCode, info: UpdateInfo? = null) {
        val message = buildString {
            append(UpdateUi.failureText(code))
            append("\n\n")
            append(getString(R.string.nf_update_failure_code, UpdateUi.errorCodeText(code)))
            append("\n")
            append(getString(R.string.nf_update_failure_offline_hint))
        }
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(UpdateUi.failureTitle(code))
            .setMessage(message)
            .setPositiveButton(R.string.nf_update_failure_open_page) { _, _ -> openDownloadPage() }
            .setNeutralButton(R.string.nf_update_failure_copy_link) { _, _ ->
                copyDownloadLink(info?.url)
            }
            .setNegativeButton(R.string.nf_action_close, null)
            .show()
    }

    private fun openDownloadPage() {
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://code.example/releases")))
        }.onFailure {
            showSnackbar(getString(R.string.nf_update_failure_open_failed))
        }
    }

    private fun copyDownloadLink(apkUrl: String?) {
        val link = UpdateUi.directLink(apkUrl)
        // A thrown error and a null service both end in the same failure snackbar.
        val clipboard = runCatching {
            getSystemService(ClipboardManager::class.java)
        }.getOrNull()
        if (clipboard == null) {
            showSnackbar(getString(R.string.nf_update_failure_open_failed))
            return
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("update_link", link))
        showSnackbar(getString(R.string.nf_update_failure_copied, link))
    }

    private fun applyDebugState() {}

    private fun seedPostTimeOrder() {}

    companion object

    private inner class PagerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Exactly two pages: position 0 is rules, position 1 is settings.
         */
        override fun getItemCount(): Int = 2

        /**
         * Each position gets its own view type so each pre-inflated root is handed to one holder
         * only, since a view can have just one parent.
         */
        override fun getItemViewType(position: Int): Int = position

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(
                if (viewType == 0) rulesPage.root else settingsPage.root,
            ) {}

        /**
         * Page content lives in the bindings, so nothing is bound per position.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
    }

    /**
     * Exposes the repository's settings store to the update checker through [UpdateSettings].
     * Failures read as absent values and writes that fail are ignored.
     */
    class RepoSettingsAdapter(private val repo: Repository) : UpdateSettings {
        /**
         * runBlocking holds the calling thread until the read finishes; any failure reads as null.
         */
        override fun get(key: String): String? =
            kotlinx.coroutines.runBlocking { runCatching { repo.settings.get(key) }.getOrNull() }

        override fun put(key: String, value: String) {
            kotlinx.coroutines.runBlocking { runCatching { repo.settings.put(key, value) } }
        }
    }

    private data class RowsPage(val rows: List<TimelineRow>, val hasMore: Boolean)
}
