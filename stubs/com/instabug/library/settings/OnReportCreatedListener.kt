// Stand-in for the absent host core library: the app's listener that adds to each report as it is created.
package com.instabug.library.settings

import com.instabug.library.model.Report

fun interface OnReportCreatedListener {
    fun onReportCreated(report: Report)
}
