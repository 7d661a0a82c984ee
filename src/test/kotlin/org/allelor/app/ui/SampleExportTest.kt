package org.allelor.app.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible
import com.allelor.capture.CaptureGateway
import com.allelor.capture.CaptureJobsTest
import com.allelor.capture.RawNotification
import com.allelor.capture.android.DecisionRuntime
import java.io.File
import org.allelor.app.R
import org.allelor.app.ui.ScreensTest.Companion.waitFor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SampleExportTest {
    private val app = RuntimeEnvironment.getApplication()

    @After fun tearDown() = CaptureJobsTest.resetCapture()

    @Test fun exportWritesSamplesIntoThePickedFolderVerifiesAndShares() {
        DecisionRuntime.ensureInstalled(app)
        for (i in 1..3) CaptureGateway.acceptPosted(RawNotification(key = "k$i", packageName = "com.example.chat", title = "Hi $i", text = "see you", postTimeMs = System.currentTimeMillis() - i * 1000L))
        waitFor { (1..3).all { DecisionRuntime.engineStore()!!.history.latest("k$it") != null } }
        FolderProvider.root = app.cacheDir
        val folder = File(app.cacheDir, "picked").apply { mkdirs() }
        Robolectric.buildContentProvider(FolderProvider::class.java).create(ProviderInfo().apply {
            authority = AUTHORITY; exported = true; grantUriPermissions = true
            readPermission = android.Manifest.permission.MANAGE_DOCUMENTS; writePermission = readPermission
        })
        val screen = Robolectric.buildActivity(SampleExportActivity::class.java, Intent(app, SampleExportActivity::class.java)).setup().get()

        assertFalse(screen.findViewById<View>(R.id.sample_export_start).isEnabled)
        screen.findViewById<CheckBox>(R.id.sample_export_consent).isChecked = true
        screen.findViewById<EditText>(R.id.sample_export_contributor).setText("bad id!")
        click(screen, R.id.sample_export_start)
        assertTrue(screen.findViewById<View>(R.id.sample_export_contributor_error).isVisible)
        assertNull(shadowOf(screen).peekNextStartedActivityForResult())

        click(screen, R.id.sample_export_random)
        click(screen, R.id.sample_export_days_7)
        click(screen, R.id.sample_export_text_redact)
        click(screen, R.id.sample_export_start)
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(DocumentsContract.buildTreeDocumentUri(AUTHORITY, "picked")))
        waitFor { screen.findViewById<View>(R.id.sample_export_result_group).isVisible }

        val dir = folder.listFiles()!!.single()
        assertEquals(3, File(dir, "samples.jsonl").readLines().count { it.isNotBlank() })
        val manifest = JSONObject(File(dir, "manifest.json").readText())
        assertEquals(3, manifest.getInt("count"))
        assertTrue(screen.findViewById<View>(R.id.sample_export_share).isVisible)
        click(screen, R.id.sample_export_share)
        val chooser = shadowOf(screen).nextStartedActivityForResult.intent
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val stream = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            ?: share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.first()
        assertEquals("com.allelor.fileprovider", stream.authority)

        // A cancelled picker says so and writes nothing.
        click(screen, R.id.sample_export_start)
        val again = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(again.intent, Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.nf_sample_err_cancelled), screen.findViewById<TextView>(R.id.sample_export_result).text.toString())
        assertEquals(1, folder.listFiles()!!.size)
    }

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The folder the user picks: a document tree over [root]; a document's id is its path under it. */
    class FolderProvider : DocumentsProvider() {
        override fun onCreate() = true
        override fun queryRoots(projection: Array<String>?): Cursor = MatrixCursor(arrayOf(DocumentsContract.Root.COLUMN_ROOT_ID))
        override fun queryDocument(documentId: String, projection: Array<String>?): Cursor =
            MatrixCursor(arrayOf(Document.COLUMN_DOCUMENT_ID)).apply { addRow(arrayOf(documentId)) }
        override fun queryChildDocuments(parentDocumentId: String, projection: Array<String>?, sortOrder: String?): Cursor =
            MatrixCursor(arrayOf(Document.COLUMN_DOCUMENT_ID))
        override fun isChildDocument(parentDocumentId: String, documentId: String) = documentId.startsWith(parentDocumentId)
        override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
            val file = File(File(root, parentDocumentId), displayName)
            if (mimeType == Document.MIME_TYPE_DIR) file.mkdirs() else file.createNewFile()
            return file.relativeTo(root).path
        }
        override fun deleteDocument(documentId: String) { File(root, documentId).deleteRecursively() }
        override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(root, documentId), ParcelFileDescriptor.parseMode(mode))

        companion object { lateinit var root: File }
    }

    private companion object { const val AUTHORITY = "org.allelor.test.documents" }
}
