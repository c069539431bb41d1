// Stand-in for the absent host core library: copies a Report's user attributes and logs into a State.
package com.instabug.library.util

import com.instabug.library.model.Report
import com.instabug.library.model.State
import org.json.JSONArray
import org.json.JSONObject

/** Merges the report's user attributes into the state's (JSON object text); the report's win. */
fun updateStateMetadataFromReport(state: State, report: Report) {
    if (report.userAttributes.isEmpty()) return
    val attributes = state.userAttributes?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
    report.userAttributes.forEach { (key, value) -> attributes.put(key, value) }
    state.userAttributes = attributes.toString()
}

/** Appends the report's log lines to the state's logs (JSON array text). The Report carries no attachments. */
fun updateStateLogsAndAttachmentsFromReport(state: State, report: Report) {
    if (report.logs.isEmpty()) return
    val logs = state.stateLogs?.let { runCatching { JSONArray(it) }.getOrNull() } ?: JSONArray()
    report.logs.forEach { logs.put(it) }
    state.stateLogs = logs.toString()
}
