/*
 * Stores crash reports in SQLite, with each state saved as a JSON file in the incident's folder
 * and only its URI kept in the row. retrieveAll reverses this by loading each state back from its
 * URI, and every method ignores a missing crash id.
 */
package com.instabug.crash.cache

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import com.instabug.commons.caching.CrashesDatabase
import com.instabug.commons.caching.DiskHelper
import com.instabug.commons.caching.mapRows
import com.instabug.commons.caching.string
import com.instabug.commons.models.IncidentMetadata
import com.instabug.crash.models.Crash
import com.instabug.library.internal.storage.DiskUtils
import com.instabug.library.internal.storage.operation.WriteStateToFileDiskOperation
import com.instabug.library.model.State

/**
 * Crash reports in "crashes_table"; each crash's state is a file in its own folder.
 */
internal object CrashReportsDbHelper {
    private const val TABLE = "crashes_table"
    private const val COLUMN_ID = "crash_id"

    fun insert(context: Context, crash: Crash) {
        // Without an id there is no key for the row or the folder, so the crash is not saved.
        val id = crash.id ?: return
        // The state file goes in a folder keyed by crash type and id; stateUri is null when the
        // crash has no state.
        val stateUri = crash.state?.let { state ->
            val savingDir = DiskHelper.getIncidentSavingDirectory(context, crash.type.name, id)
            DiskUtils.with(context)
                .writeOperation(WriteStateToFileDiskOperation(DiskHelper.getIncidentStateFile(savingDir, "crash_state"), state.toJson()))
                .execute()
        }
        val values = ContentValues().apply {
            put(COLUMN_ID, id)
            put("crash_message", crash.crashMessage)
            put("threads_details", crash.threadsDetails)
            put("crash_state", crash.crashState.name)
            put("temporary_server_token", crash.temporaryServerToken)
            // SQLite has no boolean column, so handled is stored as 1 or 0 and read back by
            // comparing with 1.
            put("handled", if (crash.isHandled) 1 else 0)
            put("state_uri", stateUri?.toString())
            put("session_id", crash.state?.sessionId)
        }
        CrashesDatabase.database.insert(TABLE, null, values)
    }

    fun update(id: String?, values: ContentValues) {
        id ?: return
        CrashesDatabase.database.update(TABLE, values, "$COLUMN_ID = ?", arrayOf(id))
    }

    fun delete(id: String?) {
        id ?: return
        CrashesDatabase.database.delete(TABLE, "$COLUMN_ID = ?", arrayOf(id))
    }

    fun retrieveAll(context: Context): List<Crash> =
        CrashesDatabase.database.query(TABLE, null, null, null, null, null, "rowid")?.mapRows { row ->
            val state = row.string("state_uri")?.let { State.getState(context, Uri.parse(it)) }
            Crash(IncidentMetadata(row.string(COLUMN_ID)), state)
                .setCrashMessage(row.string("crash_message"))
                .setThreadsDetails(row.string("threads_details"))
                .setCrashState(Crash.CrashState.valueOf(row.string("crash_state") ?: Crash.CrashState.READY_TO_BE_SENT.name))
                .setHandled(row.getInt(row.getColumnIndexOrThrow("handled")) == 1)
                .apply { temporaryServerToken = row.string("temporary_server_token") }
        }.orEmpty()
}
