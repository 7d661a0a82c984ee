package org.allelor.app.ui

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.allelor.capture.android.DecisionRuntime
import com.allelor.engine.samples.ExportSummary
import com.allelor.engine.samples.SampleScope
import com.allelor.engine.samples.SampleSelector
import com.allelor.engine.samples.StopReason
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.allelor.app.R
import org.allelor.app.databinding.PageSampleExportBinding
import org.allelor.app.export.SampleExportChoice
import org.allelor.app.export.SampleExportError
import org.allelor.app.export.SampleExportException
import org.allelor.app.export.SampleExportFlow

/**
 * Opt-in local sample export. The user first picks a directory via SAF; the export is
 * written as `samples.jsonl` + `manifest.json` into a new time-stamped directory under
 * it, teed to a staging copy in the cache that the share button sends via a FileProvider.
 *
 * The directory is created only after the picker returns, so a cancelled picker leaves
 * nothing. After writing, [verifyWritten] re-reads both files (line count + manifest
 * fields). On a write/verify failure or a cancelled export coroutine (Activity onStop)
 * the entries this run created are deleted and the staging dir is cleared.
 */
class SampleExportActivity : NfActivity() {
    private lateinit var binding: PageSampleExportBinding
    private var exportJob: kotlinx.coroutines.Job? = null
    private var exporting: Boolean = false

    // URIs/dir created by THIS run, so a failure deletes only ours, never pre-existing data.
    private var createdJsonlUri: Uri? = null
    private var createdManifestUri: Uri? = null
    private var createdDirUri: Uri? = null

    // The manifest Uri of the last successful run; cleared before each run and on failure.
    private var savedManifestUri: Uri? = null
    private var interrupted: Boolean = false

    // Staging dir for the teed write, shared with a FileProvider once at the end.
    private val stagingDir: File by lazy { File(cacheDir, "sample-share") }

    // Time the consent box was checked, 0 while unchecked.
    private var consentAtMs: Long = 0L

    // Time-stamped name of the export directory, set when the picker is launched.
    private var pendingBaseName: String? = null

    private val openTree = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { treeUri ->
        if (treeUri == null) {
            // Picker cancelled: nothing has been created yet.
            onExportCancelled()
        } else {
            startExport(treeUri)
        }
    }

    private val shareLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { clearStaging() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PageSampleExportBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Staged files from a previous instance are removed so a stale export can't be shared.
        clearStaging() // remove any leftover staged export files

        binding.sampleExportBack.setOnClickListener { finish() }
        binding.sampleExportPrivacyLink.setOnClickListener {
            startActivity(Intent(this, PrivacyActivity::class.java))
        }
        binding.sampleExportRandom.setOnClickListener { randomContributor() }
        binding.sampleExportContributorError.visibility = View.GONE
        binding.sampleExportConsent.setOnCheckedChangeListener { _, checked ->
            consentAtMs = if (checked) System.currentTimeMillis() else 0L
            updateStartEnabled()
        }
        binding.sampleExportStart.setOnClickListener { onStartClicked() }
        binding.sampleExportCancel.setOnClickListener { finish() }
        binding.sampleExportShare.setOnClickListener { shareExport() }
        binding.sampleExportShare.visibility = View.GONE
        updateStartEnabled()
    }

    // An export interrupted by onStop is reported as cancelled on return.
    override fun onStart() {
        super.onStart()
        if (interrupted) {
            interrupted = false
            exporting = false
            exportJob = null
            updateStartEnabled()
            binding.sampleExportProgress.visibility = View.GONE
            binding.sampleExportResultGroup.visibility = View.VISIBLE
            binding.sampleExportResult.setTextColor(getColor(R.color.brand_primary))
            binding.sampleExportResult.text = getString(R.string.nf_sample_err_cancelled)
            binding.sampleExportShare.visibility = View.GONE
            clearStaging()
        }
    }

    // Cancel an in-flight export when the screen stops, so it can't produce writes after
    // the screen is gone. onStart then shows a cancelled (not a false success).
    override fun onStop() {
        super.onStop()
        // onStop marks the export interrupted only when a job exists. While the picker is open no
        // job has been launched yet, so stopping then does not set the flag.
        exportJob?.let {
            interrupted = true
            it.cancel()
            exportJob = null
        }
    }

    private fun onStartClicked() {
        if (exporting) return
        binding.sampleExportContributorError.visibility = View.GONE
        if (!binding.sampleExportConsent.isChecked) {
            toast(getString(R.string.nf_sample_need_consent))
            return
        }
        if (!validateContributor()) return
        val include = includeText()
        if (include) {
            AlertDialog.Builder(this)
                .setTitle(R.string.nf_sample_confirm_title)
                .setMessage(R.string.nf_sample_confirm_body)
                .setPositiveButton(R.string.nf_sample_confirm_include) { _, _ -> beginExport() }
                // Switch to Redact and stay on the screen without starting the export.
                .setNeutralButton(R.string.nf_sample_confirm_redact) { _, _ ->
                    binding.sampleExportTextRedact.isChecked = true
                    binding.sampleExportResultGroup.visibility = View.VISIBLE
                    binding.sampleExportResult.setTextColor(getColor(R.color.brand_primary))
                    binding.sampleExportResult.text = getString(R.string.nf_sample_redacted_switch)
                    binding.sampleExportShare.visibility = View.GONE
                }
                .setNegativeButton(R.string.nf_action_cancel, null)
                .show()
        } else {
            beginExport()
        }
    }

    /** Mint the directory base name, then open the tree picker. */
    private fun beginExport() {
        // exporting is set before the picker opens, so Start stays disabled and a second tap is
        // ignored until the picker returns.
        exporting = true
        updateStartEnabled()
        binding.sampleExportResultGroup.visibility = View.GONE
        binding.sampleExportProgress.visibility = View.VISIBLE
        binding.sampleExportProgress.text = getString(R.string.nf_sample_pick_dir)
        // Clear any staged files and created-entry records left from an earlier run.
        clearStaging()
        resetCreated()
        pendingBaseName =
            "nf-samples-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())}"
        // Dismiss the progress on a launch exception, never spin forever.
        runCatching { openTree.launch(null) }.onFailure {
            exporting = false
            updateStartEnabled()
            binding.sampleExportProgress.visibility = View.GONE
            showError(SampleExportError.NO_PICKER)
        }
    }

    /**
     * Nothing was created (picker cancelled) → show "cancelled" and clear any staged files.
     */
    private fun onExportCancelled() {
        exporting = false
        exportJob = null
        updateStartEnabled()
        binding.sampleExportProgress.visibility = View.GONE
        binding.sampleExportResultGroup.visibility = View.VISIBLE
        binding.sampleExportResult.setTextColor(getColor(R.color.brand_primary))
        binding.sampleExportResult.text = getString(R.string.nf_sample_err_cancelled)
        binding.sampleExportShare.visibility = View.GONE
        clearStaging()
    }

    private fun startExport(treeUri: Uri) {
        val choice = currentChoice()
        // Clearing this before the run starts means a failed run never leaves an earlier run's
        // manifest behind.
        savedManifestUri = null
        binding.sampleExportProgress.text = getString(R.string.nf_sample_exporting)
        exportJob = lifecycleScope.launch {
            try {
                val outcome = writeExport(treeUri, choice)
                onExportDone(outcome)
            } catch (error: CancellationException) {
                // The coroutine is already cancelled here, so without NonCancellable this
                // withContext would throw at once and the deletes would never run. The deletes and
                // file removal run on IO.
                withContext(kotlinx.coroutines.NonCancellable + Dispatchers.IO) {
                    discardCreated(); clearStaging()
                }
                // The exception is rethrown so the job ends as cancelled and neither onExportDone
                // nor onExportFailed runs. onStart shows the cancelled state when the interrupted
                // flag is set.
                throw error
            } catch (error: Exception) {
                withContext(kotlinx.coroutines.NonCancellable + Dispatchers.IO) {
                    discardCreated(); clearStaging()
                }
                onExportFailed(error)
            }
        }
    }

    /**
     * The export/write pipeline (directory and file creation, staging tee, verify, path),
     * with the jsonl sink checking for cancellation before each write.
     */
    private suspend fun writeExport(
        treeUri: Uri,
        choice: SampleExportChoice,
    ): ExportOutcome = withContext(Dispatchers.IO) {
        val job = coroutineContext[kotlinx.coroutines.Job]
        // With no Job in the context, the sink treats the export as always active.
        val active = { job == null || job.isActive }
        val selector = choice.toSelector()
        val exporter = SampleExportFlow.exporter(DecisionRuntime.ensureStore(applicationContext))
        // This fallback name is used if the field was never set.
        val baseName = pendingBaseName ?: "nf-samples"

        // The picker returns a tree URI. createDocument needs a document URI for the tree's root
        // as the parent.
        val docTree = DocumentsContract.buildDocumentUriUsingTree(
            treeUri,
            DocumentsContract.getTreeDocumentId(treeUri),
        )
        val dirUri = createEntry(docTree, baseName, DocumentsContract.Document.MIME_TYPE_DIR)
            ?: throw SampleExportException(SampleExportError.DIR_UNWRITABLE)
        // Each URI is recorded right after it is created, so any later throw lets discardCreated
        // remove it.
        createdDirUri = dirUri
        val jsonlUri = createEntry(dirUri, "samples.jsonl", "application/octet-stream")
            ?: throw SampleExportException(SampleExportError.DIR_UNWRITABLE)
        createdJsonlUri = jsonlUri

        stagingDir.mkdirs()
        val stagingJsonl = File(stagingDir, "samples.jsonl")
        val stagingManifest = File(stagingDir, "manifest.json")
        // The manifest URI, set once the manifest entry is created; verify reads it back.
        var finalizedManifestUri: Uri? = null

        val summary = try {
            SampleExportFlow.run(
                exporter,
                selector,
                appVersion(),
                {
                    // "wt" opens the file for writing and truncates it, so no stale bytes remain
                    // past the new content.
                    val out = contentResolver.openOutputStream(jsonlUri, "wt")
                        ?: throw SampleExportException(SampleExportError.WRITE_FAILED)
                    // The cancellation check wraps the tee, so a cancelled write reaches neither
                    // the SAF file nor the staging copy.
                    CancellableOutputStream(TeeOutputStream(out, FileOutputStream(stagingJsonl)), active)
                },
                {
                    // The manifest entry is created only when the flow asks for its stream. If the
                    // flow stops earlier, finalizedManifestUri stays null and the export fails
                    // verification below.
                    val m = createEntry(dirUri, "manifest.json", "application/json")
                        ?: throw SampleExportException(SampleExportError.WRITE_FAILED)
                    finalizedManifestUri = m
                    createdManifestUri = m
                    val out = contentResolver.openOutputStream(m, "wt")
                        ?: throw SampleExportException(SampleExportError.WRITE_FAILED)
                    TeeOutputStream(out, FileOutputStream(stagingManifest))
                },
            )
        } catch (error: SampleExportException) {
            throw error
        } catch (error: SecurityException) {
            throw SampleExportException(SampleExportError.DIR_UNWRITABLE, error)
        } catch (error: IOException) {
            throw SampleExportException(SampleExportError.WRITE_FAILED, error)
        }
        // The sink checks for cancellation only before a write, so a cancel after the last write
        // lets run return normally. This check turns that case into a cancellation, so the created
        // entries are still discarded instead of being reported as a success.
        if (job != null && !job.isActive) throw CancellationException()
        val manifestUri = finalizedManifestUri
            ?: throw SampleExportException(SampleExportError.VERIFY_FAILED)
        verifyWritten(jsonlUri, manifestUri, summary, selector)
        ExportOutcome(summary, manifestUri, readablePath(treeUri, baseName))
    }

    /** Creates a child doc, returning null when the provider throws. */
    private fun createEntry(parent: Uri, name: String, mime: String): Uri? =
        runCatching { DocumentsContract.createDocument(contentResolver, parent, mime, name) }.getOrNull()

    /**
     * Independent check from the bytes actually written (read back by URI):
     * the jsonl line count == the counter, the manifest carries the right schema/count/
     * redaction, and redact mode wrote no title/text/sub_text in the first record.
     */
    private fun verifyWritten(
        jsonlUri: Uri,
        manifestUri: Uri,
        summary: ExportSummary,
        selector: SampleSelector,
    ) {
        // Stream the jsonl line-by-line: count non-blank lines + keep the FIRST for the redact probe.
        val (writtenCount, firstLine) = try {
            contentResolver.openInputStream(jsonlUri)?.bufferedReader()?.useLines { lines ->
                var n = 0
                var first: String? = null
                // Blank lines are not counted, so a trailing newline does not inflate the count.
                // For example, "a\n\nb\n" counts 2 with first = "a".
                for (ln in lines) if (ln.isNotBlank()) { if (first == null) first = ln; n++ }
                n to first
            } ?: throw SampleExportException(SampleExportError.VERIFY_FAILED)
        } catch (e: SampleExportException) {
            throw e
        } catch (e: Exception) {
            throw SampleExportException(SampleExportError.VERIFY_FAILED, e)
        }
        if (writtenCount != summary.count) throw SampleExportException(SampleExportError.VERIFY_FAILED)

        val manifestText = try {
            contentResolver.openInputStream(manifestUri)?.bufferedReader()?.use { it.readText() }
        } catch (e: Exception) {
            // Any read error is collapsed to null here, so it is reported as VERIFY_FAILED.
            null
        } ?: throw SampleExportException(SampleExportError.VERIFY_FAILED)
        val manifest = try {
            JSONObject(manifestText)
        } catch (e: Exception) {
            throw SampleExportException(SampleExportError.VERIFY_FAILED, e)
        }
        if (manifest.optString("schema") != "nf-samples/1" ||
            manifest.optInt("count", -1) != summary.count ||
            manifest.optString("redaction") != summary.redaction.wire
        ) throw SampleExportException(SampleExportError.VERIFY_FAILED)
        // With text excluded, the first record must carry NONE of title/text/sub_text.
        if (!selector.includeText && firstLine != null) {
            val first = try {
                JSONObject(firstLine)
            } catch (e: Exception) {
                throw SampleExportException(SampleExportError.VERIFY_FAILED, e)
            }
            // isNull is true both for a missing key and for a JSON null, so either form passes the
            // redaction check.
            if (!first.isNull("title") || !first.isNull("text") || !first.isNull("sub_text")) {
                throw SampleExportException(SampleExportError.VERIFY_FAILED)
            }
        }
    }

    /** Reader-friendly relative path of the export dir under the picked SAF tree. */
    private fun readablePath(treeUri: Uri, dirName: String): String {
        // For a tree id like "vol:Documents/", rel is "Documents" and the result is
        // "Documents/<dirName>". An id with no ':' or nothing after it yields just dirName.
        val docId = runCatching { DocumentsContract.getTreeDocumentId(treeUri) }.getOrNull().orEmpty()
        val rel = docId.substringAfter(':', "").trim('/')
        return if (rel.isEmpty()) dirName else "$rel/$dirName"
    }

    private fun onExportDone(outcome: ExportOutcome) {
        exporting = false
        exportJob = null
        savedManifestUri = outcome.manifestUri
        resetCreated() // the export succeeded; these files are now the user's, NOT rollback targets
        updateStartEnabled()
        binding.sampleExportProgress.visibility = View.GONE
        binding.sampleExportResultGroup.visibility = View.VISIBLE
        binding.sampleExportResult.setTextColor(getColor(R.color.brand_primary))
        binding.sampleExportResult.text = resultText(outcome)
        binding.sampleExportShare.visibility = View.VISIBLE
    }

    private fun onExportFailed(error: Exception) {
        exporting = false
        exportJob = null
        savedManifestUri = null // no successful manifest of the CURRENT run to share
        resetCreated() // the failure path has already deleted what it created
        updateStartEnabled()
        binding.sampleExportProgress.visibility = View.GONE
        binding.sampleExportResultGroup.visibility = View.VISIBLE
        binding.sampleExportResult.setTextColor(getColor(R.color.danger))
        // Any error that is not a SampleExportException is shown as a write failure.
        val reason = (error as? SampleExportException)?.error ?: SampleExportError.WRITE_FAILED
        binding.sampleExportResult.text = getString(messageRes(reason))
        binding.sampleExportShare.visibility = View.GONE
    }

    private fun showError(error: SampleExportError) {
        binding.sampleExportResultGroup.visibility = View.VISIBLE
        binding.sampleExportResult.setTextColor(getColor(R.color.danger))
        binding.sampleExportResult.text = getString(messageRes(error))
    }

    private fun messageRes(error: SampleExportError): Int = when (error) {
        SampleExportError.CANCELLED -> R.string.nf_sample_err_cancelled
        SampleExportError.NO_PICKER -> R.string.nf_sample_err_no_picker
        SampleExportError.DIR_UNWRITABLE -> R.string.nf_sample_err_dir
        SampleExportError.WRITE_FAILED -> R.string.nf_sample_err_write
        SampleExportError.VERIFY_FAILED -> R.string.nf_sample_err_verify
    }

    // Precedence: empty dominates; truncation says which cap, naming the ACTUAL reason+count.
    private fun resultText(outcome: ExportOutcome): String {
        val summary = outcome.summary
        return when {
            // A count of 0 is reported as empty even if a stop reason was also set.
            summary.count == 0 -> getString(R.string.nf_sample_done_empty, outcome.path)
            summary.stopReason == StopReason.COUNT_LIMIT -> getString(
                R.string.nf_sample_truncated_count,
                summary.count,
                outcome.path,
            )
            summary.stopReason == StopReason.SIZE_LIMIT -> getString(
                R.string.nf_sample_truncated_size,
                summary.count,
                outcome.path,
            )
            else -> getString(R.string.nf_sample_done, summary.count, outcome.path)
        }
    }

    private fun currentChoice(): SampleExportChoice {
        val scope = selectedScope()
        val days = selectedDays()
        val include = includeText()
        val contributor = binding.sampleExportContributor.text.toString().trim()
            .ifBlank { null }
        // Start requires consent, so consentAtMs is normally set. If it is 0, the current time is
        // used.
        val consent = if (consentAtMs > 0L) consentAtMs else System.currentTimeMillis()
        return SampleExportChoice(scope, days, include, false, contributor, consent)
    }

    private fun selectedScope(): SampleScope = when (binding.sampleExportScopeGroup.checkedRadioButtonId) {
        R.id.sample_export_scope_filtered -> SampleScope.FILTERED
        R.id.sample_export_scope_ai -> SampleScope.AI_FLAGGED
        else -> SampleScope.ALL
    }

    private fun selectedDays(): Int? = when (binding.sampleExportDaysGroup.checkedRadioButtonId) {
        R.id.sample_export_days_7 -> 7
        R.id.sample_export_days_30 -> 30
        R.id.sample_export_days_90 -> 90
        else -> null
    }

    /**
     * Anything other than an explicit Redact choice, including no selection, counts as including
     * text.
     */
    private fun includeText(): Boolean =
        binding.sampleExportTextGroup.checkedRadioButtonId != R.id.sample_export_text_redact

    private fun validateContributor(): Boolean {
        val id = binding.sampleExportContributor.text.toString().trim()
        // An empty contributor is accepted and becomes null in currentChoice.
        if (id.isEmpty()) return true
        val ok = id.matches(CONTRIBUTOR_ID)
        binding.sampleExportContributorError.visibility = if (ok) View.GONE else View.VISIBLE
        return ok
    }

    private fun randomContributor() {
        val alphabet = "abcdefghijklmnopqrstuvwxyz0123456789"
        val rnd = SecureRandom()
        // Eight characters are drawn from 36 symbols. With the "nf-" prefix that gives 11
        // characters, which fits CONTRIBUTOR_ID's 4..32 range.
        val suffix = (1..8).map { alphabet[rnd.nextInt(alphabet.length)] }.joinToString("")
        binding.sampleExportContributor.setText("nf-$suffix")
        // This puts the cursor at the end of the generated id.
        binding.sampleExportContributor.setSelection(binding.sampleExportContributor.text.length)
        binding.sampleExportContributorError.visibility = View.GONE
    }

    private fun updateStartEnabled() {
        binding.sampleExportStart.isEnabled = !exporting && binding.sampleExportConsent.isChecked
    }

    /** Best-effort deletion of each entry this run created, then forget them. */
    private fun discardCreated() {
        // The two files are deleted before their directory. Each delete is best-effort, so one
        // failure does not stop the rest.
        createdManifestUri?.let { runCatching { DocumentsContract.deleteDocument(contentResolver, it) } }
        createdJsonlUri?.let { runCatching { DocumentsContract.deleteDocument(contentResolver, it) } }
        createdDirUri?.let { runCatching { DocumentsContract.deleteDocument(contentResolver, it) } }
        resetCreated()
    }

    private fun resetCreated() {
        createdJsonlUri = null
        createdManifestUri = null
        createdDirUri = null
    }

    /**
     * Share the staged jsonl (and manifest, if present) via a FileProvider
     * `ACTION_SEND_MULTIPLE` (streams + a ClipData, grant READ), falling back to
     * `ACTION_SEND` with the first file when nothing handles the multi-send.
     * Nothing is uploaded — the user picks the receiving app.
     */
    private fun shareExport() {
        val jsonl = File(stagingDir, "samples.jsonl")
        if (!jsonl.isFile) {
            toast(getString(R.string.nf_sample_share_failed))
            return
        }
        val uris = ArrayList<Uri>().apply {
            // getUriForFile throws for a file outside the provider's configured paths. runCatching
            // drops such a file instead of aborting the share.
            runCatching { FileProvider.getUriForFile(this@SampleExportActivity, "com.allelor.fileprovider", jsonl) }
                .getOrNull()?.let { add(it) }
            val manifest = File(stagingDir, "manifest.json")
            if (manifest.isFile) {
                runCatching { FileProvider.getUriForFile(this@SampleExportActivity, "com.allelor.fileprovider", manifest) }
                    .getOrNull()?.let { add(it) }
            }
        }
        if (uris.isEmpty()) {
            toast(getString(R.string.nf_sample_share_failed))
            return
        }
        var share = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = "application/octet-stream"
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // FLAG_GRANT_READ_URI_PERMISSION applies to the URIs in the ClipData. Putting every
            // stream URI in the clip lets the receiver read all of them, not just the first.
            clipData = ClipData.newRawUri("samples.jsonl", uris.first()).also { clip ->
                uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
            }
        }
        // A null result means no app handles the multi-send, so the first file is sent on its own.
        if (share.resolveActivity(packageManager) == null) {
            toast(getString(R.string.nf_sample_share_fallback))
            share = Intent(Intent.ACTION_SEND).apply {
                type = "application/octet-stream"
                putExtra(Intent.EXTRA_STREAM, uris.first())
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                clipData = ClipData.newRawUri("samples.jsonl", uris.first())
            }
        }
        // Staging is cleared when the chooser returns, so each export can be shared once. A second
        // tap then finds no jsonl and shows share_failed.
        runCatching { shareLauncher.launch(Intent.createChooser(share, getString(R.string.nf_sample_share_title))) }
            .onFailure { toast(getString(R.string.nf_sample_share_failed)) }
    }

    private fun clearStaging() {
        // Only the files are removed and the directory is kept. listFiles returns null when the
        // directory does not exist yet.
        runCatching { stagingDir.listFiles()?.forEach { it.delete() } }
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    private fun appVersion(): String = "1.2.1 (10)"

    private data class ExportOutcome(
        val summary: ExportSummary,
        val manifestUri: Uri,
        val path: String,
    )

    /** Mirror a write into a second stream (SAF target + staging) — same bytes. */
    private class TeeOutputStream(
        private val first: OutputStream,
        private val second: OutputStream,
    ) : OutputStream() {
        override fun write(b: Int) {
            first.write(b)
            second.write(b)
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            first.write(b, off, len)
            second.write(b, off, len)
        }

        override fun flush() {
            first.flush()
            second.flush()
        }

        // Close BOTH sinks best-effort (a throwing first close must not leave second open).
        override fun close() {
            // Errors from close are swallowed on both sinks.
            runCatching { first.close() }
            runCatching { second.close() }
        }
    }

    /** Terminate IO when the owning coroutine is cancelled. */
    private class CancellableOutputStream(
        private val delegate: OutputStream,
        private val isActive: () -> Boolean,
    ) : OutputStream() {
        override fun write(b: Int) {
            active()
            delegate.write(b)
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            active()
            delegate.write(b, off, len)
        }

        /**
         * flush and close skip the active check, so the streams can still be closed after a
         * cancellation.
         */
        override fun flush() = delegate.flush()

        override fun close() = delegate.close()

        private fun active() {
            // This exception is not an IOException, so it is not mapped to WRITE_FAILED. It
            // propagates as a cancellation.
            if (!isActive()) throw CancellationException("sample export cancelled")
        }
    }

    companion object {
        /**
         * The regex allows 4 to 32 characters from letters, digits, '_' and '-'.
         */
        private val CONTRIBUTOR_ID = Regex("^[A-Za-z0-9_-]{4,32}$")
    }
}
