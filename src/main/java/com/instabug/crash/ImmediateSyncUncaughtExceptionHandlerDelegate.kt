package com.instabug.crash

import android.content.Context

import com.instabug.commons.IUncaughtExceptionHandlingDelegate
import com.instabug.commons.logging.logDebug
import com.instabug.commons.logging.logError
import com.instabug.commons.logging.logVerbose
import com.instabug.commons.threading.CrashDetailsParser
import com.instabug.crash.di.CrashesServiceLocator
import com.instabug.crash.models.Crash
import com.instabug.crash.network.CrashMetadataImmediateUploader
import com.instabug.crash.utils.addReproScreenshotsAttachmentIfApplicable
import com.instabug.crash.utils.updateReproInteractionsIfApplicable
import com.instabug.library.diagnostics.IBGDiagnostics

import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/**
 * Builds and caches a crash report, starting the metadata upload before the report state is
 * modified, then waits for it for a bounded time.
 */
class ImmediateSyncUncaughtExceptionHandlerDelegate(
    // network manager to sync report data upon crash occurrence
    private val uploader: CrashMetadataImmediateUploader?,
    private val uploadTimeOutSeconds: Long
) : IUncaughtExceptionHandlingDelegate {
    override fun invoke(parser: CrashDetailsParser, ctx: Context?) {
        // Without a context no report is built, cached or uploaded.
        if (ctx == null) return
        // prepare metadata before going through the report creation process
        val state = ReportCreationHelper.prepareMetadataState(ctx)

        // get report passed from the plugins
        val report = ReportCreationHelper.getReport()

        // modify prepared metadata state with report passed from the plugins
        ReportCreationHelper.modifyReportMetadataStateWithUserInputs(state, report)

        // report creation starts here
        val crash = Crash.Factory().create(state, ctx, false, false)!!

        // update the crash object with user passed details
        val updatedCrash = ReportCreationHelper.updateCrash(crash, parser)

        // prepare upload call before performing report state modifications
        val uploadFuture = uploader?.invoke(updatedCrash)

        /** sync logs and original screenshot attachments data **/
        // perform pre report activities
        ReportCreationHelper.performPreReportActivities()

        // add state logs to report state
        ReportCreationHelper.rebuildStateWithStateLogs(state, ctx)

        // modify prepared metadata state with input state logs and original screenshot attachments
        ReportCreationHelper.modifyReportStateLogsAndAttachmentsWithUserInputs(state, report)

        // reassign the primary repro screenshot to the repro interactions
        updatedCrash.updateReproInteractionsIfApplicable()

        // add primary repro screenshot and its metadata to the report metadata
        updatedCrash.addReproScreenshotsAttachmentIfApplicable(ctx)

        // handle report attachments
        ReportCreationHelper.handleReportAttachments(updatedCrash, ctx)

        // cache crash
        InstabugUncaughtExceptionHandler.cacheCrash(ctx, updatedCrash)

        // perform post report activities
        ReportCreationHelper.performPostReportActivities(updatedCrash)

        logDebug("Crash report created")

        // wait for the metadata upload, bounded by the timeout, then run it
        try {
            // Blocks the crashing thread for at most uploadTimeOutSeconds. The crash is already
            // cached above, so a timeout costs only the immediate upload. A null uploader or
            // future skips this step.
            val uploadRunnable = uploadFuture?.get(uploadTimeOutSeconds, TimeUnit.SECONDS)
            if (uploadRunnable != null) {
                uploadRunnable.run()
                logVerbose("Crash metadata synced")
            }
        } catch (throwable: Throwable) {
            val errorMsg = "Error while performing immediate crash upload"
            // Only a failure inside the upload task is reported as a non-fatal. Timeouts,
            // interrupts and errors thrown by run() are only logged. Catching Throwable keeps this
            // handler from throwing while a crash is being handled.
            if (throwable is ExecutionException) {
                IBGDiagnostics.reportNonFatalAndLog(
                    throwable,
                    errorMsg,
                    "IBG-CR"
                )
            } else {
                logError(
                    errorMsg,
                    throwable
                )
            }
        }
    }

    class Factory {
        /**
         * Three seconds caps how long the crashing thread waits for the metadata upload.
         */
        fun create(): IUncaughtExceptionHandlingDelegate = ImmediateSyncUncaughtExceptionHandlerDelegate(
            uploader = CrashesServiceLocator.getImmediateCrashMetadataUploader(),
            uploadTimeOutSeconds = 3L
        )
    }
}
