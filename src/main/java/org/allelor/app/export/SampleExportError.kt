package org.allelor.app.export

/**
 * Typed failures an export flow surfaces; [code] is the `E_EXPORT_*` tag of each.
 */
enum class SampleExportError(val code: String) {
    /**
     * Each code is the constant's name prefixed with E_EXPORT_, so the codes stay unique.
     */
    CANCELLED("E_EXPORT_CANCELLED"),
    NO_PICKER("E_EXPORT_NO_PICKER"),
    DIR_UNWRITABLE("E_EXPORT_DIR_UNWRITABLE"),
    WRITE_FAILED("E_EXPORT_WRITE_FAILED"),
    VERIFY_FAILED("E_EXPORT_VERIFY_FAILED"),
}
