// Stand-in for the absent host core library: what the app's on-report-created listener adds to a report.
package com.instabug.library.model

class Report {
    /** User attributes the app adds; copied into the report's State. */
    val userAttributes: MutableMap<String, String> = linkedMapOf()

    /** Log lines the app adds; appended to the report's State logs. */
    val logs: MutableList<String> = mutableListOf()
}
