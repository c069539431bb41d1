/*
 * Takes diagnostic events to be sent; DiagnosticsLocator supplies the implementation.
 */
package com.instabug.commons.diagnostics.reporter

import com.instabug.commons.diagnostics.event.DiagnosticEvent

interface DiagnosticsReporter {
    fun report(event: DiagnosticEvent)
}
