/*
 * Builds one-count diagnostic events whose key joins an incident module's name with a state, which
 * is either given directly or derived from an OS exit reason. The module's own predicate decides
 * whether the event is reported, and it is checked each time it is asked.
 */
package com.instabug.commons.diagnostics.event

import android.app.ApplicationExitInfo
import com.instabug.anr.diagnostics.ANRIncidentTypeReportingPredicate
import com.instabug.crash.diagnostics.CrashIncidentType
import com.instabug.terminations.diagnostics.TerminationDiagnostics

/**
 * Counts one incident of a module in a state, e.g. "crash_captured" when a crash is captured, or
 * "anr_os_exit" when the OS recorded the app's exit for an ANR; the two are compared to calibrate
 * the capturing.
 */
class CalibrationDiagnosticEvent(private val module: IncidentType, private val state: String) : DiagnosticEvent {

    /**
     * An OS exit record's reason.
     */
    constructor(internalReason: Int) : this(moduleOf(internalReason), OS_EXIT_STATE)

    override val key: String
        get() = "${module.name}_$state"

    override val count: Int = 1

    override fun reportingPredicate(): Boolean = module.reportingPredicate()

    override fun toString(): String = "CalibrationDiagnosticEvent(key=$key, count=$count)"

    private companion object {
        const val OS_EXIT_STATE = "os_exit"

        /**
         * Maps an ApplicationExitInfo reason to a module: ANRs, Java and native crashes, and
         * user-requested exits each get their own. Any other reason, e.g. a low-memory kill,
         * becomes "other", keyed "other_os_exit" and always reportable.
         */
        fun moduleOf(internalReason: Int): IncidentType = when (internalReason) {
            ApplicationExitInfo.REASON_ANR -> IncidentType("anr", ANRIncidentTypeReportingPredicate)
            ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_CRASH_NATIVE -> CrashIncidentType()
            ApplicationExitInfo.REASON_USER_REQUESTED -> TerminationDiagnostics()
            else -> IncidentType("other") { true }
        }
    }
}
