package org.allelor.app.export

import java.io.IOException

/** An [IOException] carrying a typed [SampleExportError]; its message is the error's code. */
class SampleExportException(val error: SampleExportError, cause: Throwable? = null) :
    IOException(error.code, cause)
