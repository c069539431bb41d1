/*
 * Forwards a diagnostic event to IBGDiagnostics only after three gates pass, then logs the event
 * at verbose level.
 */
package com.instabug.commons.diagnostics.reporter

import com.instabug.commons.diagnostics.di.DiagnosticsLocator
import com.instabug.commons.diagnostics.event.DiagnosticEvent
import com.instabug.commons.logging.logVerbose
import com.instabug.commons.utils.isAtLeastRunningR
import com.instabug.library.diagnostics.IBGDiagnostics

class DefaultDiagnosticsReporter : DiagnosticsReporter {

    /**
     * Recomputed on each access, so a configuration change takes effect on the next report.
     */
    private val isDiagnosticsEnabled: Boolean
        get() = DiagnosticsLocator.configProvider.isDiagnosticsEnabled()

    override fun report(event: DiagnosticEvent) {
        // Events on devices below Android R are dropped silently.
        if (!isAtLeastRunningR()) return
        if (!isDiagnosticsEnabled) return
        if (!event.reportingPredicate()) return
        IBGDiagnostics.logEventImmediately(event.key, event.count)
        "SDK diagnostic event %s reported.".format(event)
            .logVerbose()
    }
}
