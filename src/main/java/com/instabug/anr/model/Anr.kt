/*
 * Models an ANR and its Factory. The Factory builds an ANR either from the live main thread, for
 * the in-process detector, or from an OS trace stream, for exit records and ended sessions. The
 * trace paths share fromTrace, and only createOSAnr can mark the ANR as a background one and zip
 * repro screenshots. The mutable token, state and version are set after construction by the
 * database helper and the uploader.
 */
package com.instabug.anr.model

import android.content.Context
import android.os.Looper
import com.instabug.bganr.BackgroundAnrTraceFileParser
import com.instabug.commons.caching.DiskHelper
import com.instabug.commons.models.Incident
import com.instabug.commons.models.IncidentMetadata
import com.instabug.commons.threading.CrashDetailsParser
import com.instabug.library.core.InstabugCore
import com.instabug.library.model.State
import java.io.File
import java.io.InputStream

/**
 * An ANR: the main thread's details, the threads and the state; its id is its metadata's uuid.
 */
class Anr(
    override val metadata: IncidentMetadata,
    val mainThreadData: String?,
    val threadsDetails: String?,
    val state: State?,
    val sessionId: String,
    override val type: Incident.Type = Incident.Type.ANR
) : Incident {

    val id: String
        get() = metadata.uuid.orEmpty()

    var temporaryServerToken: String? = null

    var anrState: Int = 0

    /**
     * Saved to and restored from anr_table by AnrReportsDbHelper, and sent as anr_version in the
     * upload body.
     */
    var anrVersion: String = "v1"

    class Factory {
        /**
         * From the in-process detector: the main thread is blocked now.
         */
        fun createAnr(ctx: Context, threshold: Long): Anr? {
            // The main thread is both the crashing thread and the one whose stack becomes
            // crashDetails; e.g. a threshold of 5000 gives "Application Not Responding for at
            // least 5000 ms."
            val mainThread = Looper.getMainLooper().thread
            val parser = CrashDetailsParser(
                CrashDetailsParser.ThreadParsingStrategy.Crashing(mainThread),
                CrashDetailsParser.ErrorParsingStrategy.Blocked(ANR_ERROR, "Application Not Responding for at least $threshold ms."),
                mainThread
            )
            val state = State.getState(ctx)
            // The state's session id wins; without one the running session's id is used, otherwise
            // an empty string.
            return Anr(
                IncidentMetadata.Factory.create(),
                parser.crashDetails.toString(),
                parser.threadsDetails?.toString(),
                state,
                state.sessionId ?: InstabugCore.getRunningSession()?.id.orEmpty()
            )
        }

        /**
         * From an OS exit record that no session claimed.
         */
        fun createEarlyAnr(ctx: Context, traceStream: InputStream, state: State, metadata: IncidentMetadata): Anr? =
            fromTrace(traceStream, state, metadata, state.sessionId.orEmpty(), Incident.Type.ANR)

        /**
         * From the OS trace of a session that ended with an ANR; the session's repro screenshots,
         * when given, are zipped into the ANR's folder.
         */
        fun createOSAnr(
            ctx: Context,
            traceStream: InputStream,
            state: State?,
            metadata: IncidentMetadata,
            sessionId: String,
            screenshotsDir: File?,
            isBackground: Boolean
        ): Anr? {
            // isBackground true stores the ANR as BG_ANR, which also chooses the type part of its
            // folder path.
            val type = if (isBackground) Incident.Type.BG_ANR else Incident.Type.ANR
            return fromTrace(traceStream, state, metadata, sessionId, type)?.also { anr ->
                screenshotsDir?.let {
                    val savingDir = DiskHelper.getIncidentSavingDirectory(ctx, type.name, anr.id)
                    DiskHelper.getReproScreenshotsZipPath(ctx, anr.id, savingDir, it)
                }
            }
        }

        private fun fromTrace(
            traceStream: InputStream,
            state: State?,
            metadata: IncidentMetadata,
            sessionId: String,
            type: Incident.Type
        ): Anr? {
            // The parser, invoked as a function, returns the main-thread details and the threads;
            // the message is fixed at 5000 ms regardless of the live threshold.
            val (details, threads) = BackgroundAnrTraceFileParser()(traceStream, ANR_MESSAGE, ANR_ERROR)
            return Anr(metadata, details.toString(), threads.toString(), state, sessionId, type)
        }

        private companion object {
            const val ANR_ERROR = "ANRError"
            const val ANR_MESSAGE = "Application Not Responding for at least 5000 ms."
        }
    }
}
