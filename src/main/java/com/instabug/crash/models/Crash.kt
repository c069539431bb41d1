/*
 * Models one crash report and builds it. A Crash starts READY_TO_BE_SENT and unhandled. Chainable
 * setters fill in its message, threads, state and handled flag, and its incident type is derived
 * from the ndk and handled flags. The Factory's companion helpers trim repro steps from the state
 * and attach zipped repro screenshots, both using the same repro key.
 */
package com.instabug.crash.models

import android.content.Context
import android.net.Uri
import com.instabug.commons.caching.DiskHelper
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.models.Incident
import com.instabug.commons.models.IncidentMetadata
import com.instabug.commons.utils.dropReproStepsIfNeeded
import com.instabug.commons.utils.getScreenshotsDir
import com.instabug.library.model.Attachment
import com.instabug.library.model.State

/**
 * A crash report; its id is its metadata's uuid.
 */
class Crash(
    override val metadata: IncidentMetadata,
    val state: State?,
    private val ndk: Boolean = false
) : Incident {

    /**
     * Private backing fields, exposed read-only by the getters below and changed only through the
     * chainable setters.
     */
    private var message: String? = null
    private var threads: String? = null
    private var currentState: CrashState = CrashState.READY_TO_BE_SENT
    private var handled: Boolean = false

    val id: String?
        get() = metadata.uuid

    val crashMessage: String?
        get() = message

    val threadsDetails: String?
        get() = threads

    val crashState: CrashState
        get() = currentState

    val isHandled: Boolean
        get() = handled

    var temporaryServerToken: String? = null

    /**
     * Starts empty; filled by addAttachment and by the repro screenshots helper.
     */
    val attachments: MutableList<Attachment> = mutableListOf()

    /**
     * ndk wins over handled: a native crash marked handled is still NDKCrash, and only a
     * non-native handled crash is NonFatalCrash.
     */
    override val type: Incident.Type
        get() = when {
            ndk -> Incident.Type.NDKCrash
            handled -> Incident.Type.NonFatalCrash
            else -> Incident.Type.FatalCrash
        }

    /**
     * Each setter returns this crash, so calls chain, as create does with setHandled.
     */
    fun setCrashMessage(crashMessage: String?) = apply { message = crashMessage }

    fun setThreadsDetails(threadsDetails: String?) = apply { threads = threadsDetails }

    fun setCrashState(crashState: CrashState) = apply { currentState = crashState }

    fun setHandled(isHandled: Boolean) = apply { handled = isHandled }

    fun addAttachment(uri: Uri) {
        attachments += Attachment(uri, Attachment.Type.ATTACHMENT_FILE, false)
    }

    enum class CrashState { READY_TO_BE_SENT, LOGS_READY_TO_BE_UPLOADED }

    class Factory {
        /**
         * The ndk flag fixes the type at construction; only handled can change afterwards, through
         * setHandled.
         */
        fun create(state: State?, context: Context, isHandled: Boolean, isNdk: Boolean): Crash? =
            Crash(IncidentMetadata.Factory.create(), state, isNdk).setHandled(isHandled)

        companion object {
            /**
             * A fatal crash keeps the repro steps in its state only while the server allows them.
             */
            fun updateReproInteractionsIfApplicable(crash: Crash) {
                crash.state.dropReproStepsIfNeeded(REPRO_AUTH_ID)
            }

            /**
             * Zips the session's repro screenshots into the crash's folder, when they are enabled.
             */
            fun addReproScreenshotsAttachmentIfApplicable(crash: Crash, context: Context) {
                // A crash without an id, or whose state yields no screenshots folder, gets no
                // attachment.
                val id = crash.id ?: return
                val screenshotsDir = crash.state?.getScreenshotsDir(CommonsLocator.getReproScreenshotsCacheDir(), REPRO_AUTH_ID)
                    ?: return
                // The folder is chosen by the current type name, so a later setHandled change
                // would make the type name point to a different folder.
                val savingDir = DiskHelper.getIncidentSavingDirectory(context, crash.type.name, id)
                val (path, encrypted) = DiskHelper.getReproScreenshotsZipPath(context, id, savingDir, screenshotsDir)
                // A null path adds nothing; the encrypted flag returned with the zip path is
                // carried onto the attachment.
                path?.let { crash.attachments += Attachment(Uri.parse(it), Attachment.Type.VISUAL_USER_STEPS, encrypted) }
            }

            // The same key is passed to both helpers, so steps and screenshots are checked against
            // one setting.
            private const val REPRO_AUTH_ID = 4
        }
    }
}
