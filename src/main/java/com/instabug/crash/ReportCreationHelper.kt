/*
 * Builds the parts of a fatal crash report step by step, wrapping most steps in runCatching so
 * that a failure is sent to IBGDiagnostics as a non-fatal and does not propagate. Callers can
 * parse the crashing thread and throwable, run side effects before the report, and build a State.
 * That State is either the full one or a metadata-only one that can later be rebuilt with state
 * logs. They can then apply user input from a Report, attach extra files, and finally update and
 * session-link the Crash. The object keeps no fields of its own; it reads and writes the
 * SettingsManager singleton and the State and Crash passed in.
 */
package com.instabug.crash

import android.content.Context
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.diagnostics.di.DiagnosticsLocator
import com.instabug.commons.diagnostics.event.CalibrationDiagnosticEvent
import com.instabug.commons.logging.logVerbose
import com.instabug.commons.threading.CrashDetailsParser
import com.instabug.crash.di.CrashesServiceLocator
import com.instabug.crash.diagnostics.CrashIncidentType
import com.instabug.crash.models.Crash
import com.instabug.crash.screenrecording.ExternalAutoScreenRecordHelper
import com.instabug.crash.utils.CrashEmailSetter
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.AutoScreenRecordingEventBus
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.AttachmentsUtility
import com.instabug.library.internal.video.ScreenRecordingServiceAction
import com.instabug.library.model.Report
import com.instabug.library.model.State
import com.instabug.library.model.StateBuilder
import com.instabug.library.settings.SettingsManager
import com.instabug.library.util.ReportHelper
import com.instabug.library.util.updateStateMetadataFromReport
import com.instabug.library.util.updateStateLogsAndAttachmentsFromReport

object ReportCreationHelper {

    @JvmStatic
    fun parseCrashDetails(thread: Thread, throwable: Throwable) = runCatching {
        CrashDetailsParser(
            CrashDetailsParser.ThreadParsingStrategy.Crashing(thread),
            CrashDetailsParser.ErrorParsingStrategy.Crashing(throwable),
            thread
        )
    }.onFailure {
        it.reportNonFatal("Error while parsing fatal crash details")
    }.getOrNull()

    @JvmStatic
    fun performPreReportActivities() {
        // All steps share one runCatching, so if reporting the event or notifying the detector
        // throws, the session is not marked as crashed and no recording is deleted.
        runCatching {
            DiagnosticsLocator.getReporter().report(
                CalibrationDiagnosticEvent(CrashIncidentType(), "captured")
            )

            CrashesServiceLocator.getCrashDetectorListener().onDetection("Crash")

            SettingsManager.getInstance().setCrashedSession(true)

            // The recording is stopped and deleted only when both the external helper and the
            // settings have auto screen recording enabled.
            if (ExternalAutoScreenRecordHelper.getInstance().isEnabled &&
                SettingsManager.getInstance().isAutoScreenRecordingEnabled
            ) {
                deleteAutoScreenRecording()
            }
        }.onFailure {
            it.reportNonFatal("Error while performing pre fatal crash report activities")
        }
    }

    private fun deleteAutoScreenRecording() {
        // Posts an action to the event bus instead of calling the recorder directly.
        AutoScreenRecordingEventBus.getInstance().post(ScreenRecordingServiceAction.CustomeActions.STOP_DELETE)
    }

    @JvmStatic
    fun prepareReportState(context: Context): State? {
        return runCatching {
            // Takes the session id from the latest session, then returns whatever the email setter
            // yields; any exception gives null.
            State.getState(context).apply {
                updateSessionIdFromLatestSession()
            }.let { CrashEmailSetter.updateStateEmailIfNeeded(it) }
        }.onFailure {
            it.reportNonFatal("Error while preparing fatal crash report state")
        }.getOrNull()
    }

    @JvmStatic
    fun prepareMetadataState(context: Context): State? {
        return runCatching {
            // Built with state logs turned off, so it holds metadata only;
            // rebuildStateWithStateLogs can add the logs to this same State afterwards.
            StateBuilder(context)
                .withStateLogs(false)
                .build().apply {
                updateSessionIdFromLatestSession()
            }.let { CrashEmailSetter.updateStateEmailIfNeeded(it) }
        }.onFailure {
            it.reportNonFatal("Error while preparing fatal crash report metadata state")
        }.getOrNull()
    }

    @JvmStatic
    fun rebuildStateWithStateLogs(state: State?, context: Context): Unit? {
        return runCatching {
            state?.let {
                StateBuilder(context)
                    .withStateLogs(true)
                    .rebuildStateLogs(state)
            }
        }.onFailure {
            it.reportNonFatal("Error while rebuilding fatal crash report state with state logs")
        }.getOrNull()
    }

    @JvmStatic
    fun modifyReportStateWithUserInput(state: State?) {
        runCatching {
            state?.let {
                // Uses a fresh Report from getReport, so the onReportCreated listener runs again
                // on every call.
                ReportHelper.update(state, getReport())
            }
        }.onFailure {
            it.reportNonFatal("Error while modifying fatal crash report state with user input")
        }
    }

    @JvmStatic
    fun modifyReportMetadataStateWithUserInputs(state: State?, report: Report) {
        runCatching {
            state?.let { updateStateMetadataFromReport(it, report) }
        }.onFailure {
            it.reportNonFatal("Error while modifying fatal crash report metadata state with user input")
        }
    }

    @JvmStatic
    fun modifyReportStateLogsAndAttachmentsWithUserInputs(state: State?, report: Report) {
        runCatching {
            state?.let { updateStateLogsAndAttachmentsFromReport(it, report) }
        }.onFailure {
            it.reportNonFatal("Error while modifying fatal crash report state logs and attachments with user input")
        }
    }

    @JvmStatic
    fun getReport(): Report {
        return runCatching {
            // If the listener throws, a plain Report is returned and the failure is not reported.
            Report().apply {
                SettingsManager.getInstance().onReportCreatedListener?.onReportCreated(this)
            }
        }.getOrElse {
            Report()
        }
    }

    /**
     * Copies the extra attachment files to the crash and encrypts its attachments.
     * Failures are reported as non-fatals.
     *
     * @param crash the crash being modified
     */
    @JvmStatic
    fun handleReportAttachments(crash: Crash, context: Context) {
        runCatching {
            val extraAttachments = InstabugCore.getExtraAttachmentFiles()
            if (extraAttachments != null) {
                // Each key is a file name that is turned into a new attachment URI; a null URI is
                // skipped without any report.
                for (uriFileName in extraAttachments.keys) {
                    val uri =
                        AttachmentsUtility.getNewFileAttachmentUri(
                            context,
                            uriFileName,
                            extraAttachments[uriFileName]
                        )
                    if (uri != null) {
                        crash.addAttachment(uri)
                    }
                }
            }
            // Also encrypts attachments that were already on the crash, even when there are no
            // extra files; if the loop throws, encryption does not happen.
            AttachmentsUtility.encryptAttachments(crash.attachments)
        }.onFailure {
            it.reportNonFatal("Error while handling fatal crash report attachments")
        }
    }

    @JvmStatic
    fun performPostReportActivities(crash: Crash) {
        runCatching {
            // A failure here is only reported, and the crash stays unlinked.
            CommonsLocator.getSessionLinker().link(
                crash,
                1
            )
        }.onFailure {
            it.reportNonFatal("Error while performing post fatal crash report activities")
        }
    }

    @JvmStatic
    fun updateCrash(crash: Crash, parser: CrashDetailsParser): Crash {
        // Marks the crash as unhandled and ready to send; threadsDetails may be null, which leaves
        // the thread details null.
        val updatedCrash = crash.setCrashMessage(parser.crashDetails.toString())
            .setThreadsDetails(parser.threadsDetails?.toString())
            .setCrashState(Crash.CrashState.READY_TO_BE_SENT)
            .setHandled(false)
        "Updating crash before persisting to disk".logVerbose()
        return updatedCrash
    }

    /**
     * Appends the throwable's message to the context text; a null message shows as "null" in the
     * template.
     */
    private fun Throwable.reportNonFatal(message: String) = IBGDiagnostics.reportNonFatal(
        this,
        "$message: ${this.message}"
    )
}
