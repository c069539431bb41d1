/*
 * Contract for setting diagnostics availability and querying overall enablement.
 */
package com.instabug.commons.diagnostics.configurations

interface DiagnosticsConfigProvider {
    fun setDiagnosticsAvailable(available: Boolean)

    fun isDiagnosticsEnabled(): Boolean
}
