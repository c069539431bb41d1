// Stand-in for the absent host core library: applies what the app added to a Report onto its State.
package com.instabug.library.util

import com.instabug.library.model.Report
import com.instabug.library.model.State

object ReportHelper {
    fun update(state: State, report: Report) {
        updateStateMetadataFromReport(state, report)
        updateStateLogsAndAttachmentsFromReport(state, report)
    }
}
