package org.allelor.app.export

import com.allelor.capture.store.EngineStore
import com.allelor.engine.samples.ExportSummary
import com.allelor.engine.samples.SampleExporter
import com.allelor.engine.samples.SampleLimits
import com.allelor.engine.samples.SampleSelector
import com.allelor.engine.samples.StreamingSampleExporter

import java.io.IOException
import java.io.OutputStream

import org.json.JSONException

/** Wiring for the sample export: threads the selector and the output streams through the exporter. */
object SampleExportFlow {

    /** Exporter over the sample pages of the given [EngineStore]. */
    fun exporter(store: EngineStore, limits: SampleLimits = SampleLimits.DEFAULT) =
        StreamingSampleExporter(source = store.samplePages, limits = limits)

    /**
     * Stream the selected samples to [openSamples] then the matching manifest to [openManifest],
     * closing each stream afterwards. Returns the export summary.
     */
    @Throws(IOException::class, JSONException::class)
    fun run(
        exporter: SampleExporter,
        selector: SampleSelector,
        appVersion: String,
        openSamples: () -> OutputStream,
        openManifest: () -> OutputStream,
    ): ExportSummary {
        // Samples come first because the manifest is written from their summary; this stream is
        // closed before the manifest opens.
        val summary = openSamples().use { exporter.export(selector, it) }
        // If the sample export throws, this line never runs, so no manifest describes a partial
        // export.
        openManifest().use { exporter.writeManifest(summary, selector, appVersion, it) }
        return summary
    }
}
