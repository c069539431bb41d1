/*
 * Models a termination incident and builds it through two factories. The first factory marks any
 * given state as foreground and writes it as JSON under the incident's saving directory. It then
 * keeps the file URI and attaches zipped repro screenshots when possible. The second factory
 * builds a bare instance and hands it to a caller-supplied initializer. The state itself stays
 * null until readStateFile loads it from stateUri.
 */
package com.instabug.terminations.model

import android.content.Context
import android.net.Uri
import androidx.annotation.WorkerThread
import com.instabug.commons.AttachmentsHolder
import com.instabug.commons.BasicAttachmentsHolder
import com.instabug.commons.caching.DiskHelper
import com.instabug.commons.models.Incident
import com.instabug.commons.models.IncidentMetadata
import com.instabug.library.internal.storage.DiskUtils
import com.instabug.library.internal.storage.operation.WriteStateToFileDiskOperation
import com.instabug.library.model.Attachment
import com.instabug.library.model.State
import java.io.File

class Termination(
    override val metadata: IncidentMetadata,
    val id: Long
) : Incident, AttachmentsHolder {

    /*
        It holds the state file path, not in a state through the object lifetime.
     */
    var stateUri: Uri? = null

    var sessionId: String? = null

    var temporaryServerToken: String? = null

    var incidentState: Int = 1

    override val type: Incident.Type
        get() = Incident.Type.Termination

    private val attachmentsHolder: BasicAttachmentsHolder = BasicAttachmentsHolder()

    /**
     * Only readStateFile and clearStateFile change this; it holds the State parsed from stateUri,
     * or null before reading or after clearing.
     */
    var state: State? = null
        private set

    override fun getAttachments(): List<Attachment> = attachmentsHolder.getAttachments()

    override fun addAttachment(
        uri: Uri?,
        type: Attachment.Type,
        isEncrypted: Boolean
    ) = attachmentsHolder.addAttachment(uri, type, isEncrypted)

    override fun setAttachments(attachments: List<Attachment>) =
        attachmentsHolder.setAttachments(attachments)

    /**
     * The folder is keyed by the incident type name and the id, so two terminations with the same
     * id share one directory.
     */
    override fun getSavingDirOnDisk(ctx: Context): File {
        return DiskHelper.getIncidentSavingDirectory(ctx, type.name, id.toString())
    }

    fun readStateFile(context: Context) {
        state = State.getState(context, stateUri)
    }

    fun clearStateFile() {
        state = null
    }

    override fun toString(): String {
        return "Termination(metadata=$metadata, id=$id)"
    }

    override fun hashCode(): Int {
        return metadata.hashCode() * 31 + id.hashCode()
    }

    /**
     * Only metadata and id count here and in hashCode; instances differing just in session, token,
     * state or attachments compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Termination) return false
        if (metadata != other.metadata) return false
        if (id != other.id) return false
        return true
    }

    object Factory {

        /**
         * Writes the state's JSON to a fixed-name file inside savingDir and returns the URI that
         * the disk operation yields.
         */
        private fun persist(state: State, context: Context, savingDir: File): Uri {
            val stateFileName = "app_termination_state"
            val stateFile = DiskHelper.getIncidentStateFile(savingDir, stateFileName)
            return DiskUtils.with(context)
                .writeOperation(WriteStateToFileDiskOperation(stateFile, state.toJson()))
                .execute()
        }

        @WorkerThread
        private fun addReproScreenshotsAttachment(
            termination: Termination,
            context: Context,
            reproScreenshotsDir: File
        ) {
            // The helper gives back a path and an encryption flag; when the path is null, no
            // visual steps attachment is added.
            DiskHelper.getReproScreenshotsZipPath(
                context,
                termination.id.toString(),
                termination.getSavingDirOnDisk(context),
                reproScreenshotsDir
            ).let { (path, encrypted) ->
                path?.let {
                    termination.addAttachment(
                        Uri.parse(it),
                        Attachment.Type.VISUAL_USER_STEPS,
                        encrypted
                    )
                }
            }
        }

        operator fun invoke(
            ctx: Context?,
            id: Long,
            sessionId: String,
            state: State?,
            reproScreenshotsDir: File?,
            metadata: IncidentMetadata = IncidentMetadata.Factory.create(),
        ): Termination {

            val termination = Termination(
                metadata = metadata,
                id = id,
            )

            // This mutates the caller's State before it is persisted, so the saved file records a
            // foreground app status.
            state?.setAppStatusToForeground()

            // Without both a context and a state, nothing is written and stateUri stays null,
            // leaving readStateFile no file URI to load.
            termination.stateUri = if (ctx != null && state != null) {
                persist(state, ctx, termination.getSavingDirOnDisk(ctx))
            } else {
                null
            }
            if (reproScreenshotsDir != null && ctx != null) {
                addReproScreenshotsAttachment(termination, ctx, reproScreenshotsDir)
            }
            termination.sessionId = sessionId

            return termination
        }

        operator fun invoke(
            id: Long,
            metadata: IncidentMetadata,
            creator: (Termination) -> Unit
        ): Termination {
            // The creator runs on the new instance before it is returned, so callers can fill
            // fields such as stateUri or sessionId themselves.
            return Termination(metadata = metadata, id = id).apply(creator)
        }

    }
}
