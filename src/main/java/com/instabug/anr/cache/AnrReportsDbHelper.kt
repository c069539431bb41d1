/*
 * Stores ANRs in anr_table of CrashesDatabase and rebuilds them. insert writes the state to a file
 * first and keeps only its uri in the row, and retrieveAll reads the state back from that uri.
 * delete removes both the row and the incident folder, so the two stay paired.
 */
package com.instabug.anr.cache

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import com.instabug.anr.model.Anr
import com.instabug.commons.caching.CrashesDatabase
import com.instabug.commons.caching.DiskHelper
import com.instabug.commons.caching.mapRows
import com.instabug.commons.caching.string
import com.instabug.commons.models.Incident
import com.instabug.commons.models.IncidentMetadata
import com.instabug.library.Instabug
import com.instabug.library.internal.storage.DiskUtils
import com.instabug.library.internal.storage.operation.WriteStateToFileDiskOperation
import com.instabug.library.model.State

/**
 * ANRs in "anr_table"; each ANR's state is a file in its own folder.
 */
internal object AnrReportsDbHelper {
    private const val TABLE = "anr_table"
    private const val COLUMN_ID = "anr_id"

    fun insert(anr: Anr) {
        // Without an application context nothing is written, neither the state file nor the row.
        val ctx = Instabug.getApplicationContext() ?: return
        // A null state leaves state_uri null, and retrieveAll then gives the rebuilt ANR a null
        // state.
        val stateUri = anr.state?.let { state ->
            val savingDir = DiskHelper.getIncidentSavingDirectory(ctx, anr.type.name, anr.id)
            DiskUtils.with(ctx)
                .writeOperation(WriteStateToFileDiskOperation(DiskHelper.getIncidentStateFile(savingDir, "anr_state"), state.toJson()))
                .execute()
        }
        val values = ContentValues().apply {
            put(COLUMN_ID, anr.id)
            put("main_thread_data", anr.mainThreadData)
            put("threads_details", anr.threadsDetails)
            put("state_uri", stateUri?.toString())
            put("anr_state", anr.anrState)
            put("anr_version", anr.anrVersion)
            put("session_id", anr.sessionId)
            put("temporary_server_token", anr.temporaryServerToken)
            put("incident_type", anr.type.name)
        }
        CrashesDatabase.database.insert(TABLE, null, values)
    }

    /**
     * Reads every id to count; a row with a null id still counts, as an empty string.
     */
    fun getAnrsCount(): Long = getAnrIds().size.toLong()

    fun getAnrIds(): List<String> =
        CrashesDatabase.database.query(TABLE, arrayOf(COLUMN_ID), null, null, null, null, null)
            ?.mapRows { it.string(COLUMN_ID).orEmpty() }.orEmpty()

    fun retrieveAll(ctx: Context): List<Anr> =
        CrashesDatabase.database.query(TABLE, null, null, null, null, null, "rowid")?.mapRows { row ->
            Anr(
                IncidentMetadata(row.string(COLUMN_ID)),
                row.string("main_thread_data"),
                row.string("threads_details"),
                row.string("state_uri")?.let { State.getState(ctx, Uri.parse(it)) },
                row.string("session_id").orEmpty(),
                Incident.Type.valueOf(row.string("incident_type") ?: Incident.Type.ANR.name)
            ).apply {
                temporaryServerToken = row.string("temporary_server_token")
                anrState = row.getInt(row.getColumnIndexOrThrow("anr_state"))
                // A null anr_version keeps the constructor default, "v1".
                anrVersion = row.string("anr_version") ?: anrVersion
            }
        }.orEmpty()

    /**
     * Deletes the ANR's row and its folder.
     */
    fun delete(ctx: Context, anr: Anr) {
        CrashesDatabase.database.delete(TABLE, "$COLUMN_ID = ?", arrayOf(anr.id))
        // getIncidentSavingDirectory creates the folder if it is absent, so this line works
        // whether or not the folder existed.
        DiskHelper.getIncidentSavingDirectory(ctx, anr.type.name, anr.id).deleteRecursively()
    }
}
