/*
 * Stores terminations in the crashes database and reads them back. Insert writes one row per
 * termination. Retrieve rebuilds the terminations ordered by id, which migration sets to the
 * termination time. Delete removes one row by id once the termination has been sent or dropped.
 */
package com.instabug.terminations.cache

import android.content.ContentValues
import android.net.Uri
import com.instabug.commons.caching.CrashesDatabase
import com.instabug.commons.caching.mapRows
import com.instabug.commons.caching.string
import com.instabug.commons.models.IncidentMetadata
import com.instabug.terminations.model.Termination

/**
 * Keeps terminations in "terminations_table" until they are sent.
 */
internal object TerminationsDbHelper {
    private const val TABLE = "terminations_table"
    private const val COLUMN_ID = "id"
    private const val COLUMN_UUID = "uuid"
    private const val COLUMN_SESSION_ID = "session_id"
    private const val COLUMN_STATE_URI = "state_uri"
    private const val COLUMN_TEMPORARY_SERVER_TOKEN = "temporary_server_token"
    private const val COLUMN_INCIDENT_STATE = "incident_state"

    fun insert(termination: Termination) {
        val values = ContentValues().apply {
            put(COLUMN_ID, termination.id)
            put(COLUMN_UUID, termination.metadata.uuid)
            put(COLUMN_SESSION_ID, termination.sessionId)
            // A termination with no state file stores null here.
            put(COLUMN_STATE_URI, termination.stateUri?.toString())
            put(COLUMN_TEMPORARY_SERVER_TOKEN, termination.temporaryServerToken)
            put(COLUMN_INCIDENT_STATE, termination.incidentState)
        }
        CrashesDatabase.database.insert(TABLE, null, values)
    }

    /**
     * Sorted by id, so the oldest termination comes first; a null cursor gives an empty list.
     */
    fun retrieve(): List<Termination> =
        CrashesDatabase.database.query(TABLE, null, null, null, null, null, COLUMN_ID)
            ?.mapRows { row ->
                val id = row.getLong(row.getColumnIndexOrThrow(COLUMN_ID))
                Termination.Factory(id, IncidentMetadata(row.string(COLUMN_UUID))) {
                    it.sessionId = row.string(COLUMN_SESSION_ID)
                    it.stateUri = row.string(COLUMN_STATE_URI)?.let(Uri::parse)
                    it.temporaryServerToken = row.string(COLUMN_TEMPORARY_SERVER_TOKEN)
                    // The incident state goes through getColumnIndexOrThrow, so a missing column
                    // throws rather than defaulting.
                    it.incidentState = row.getInt(row.getColumnIndexOrThrow(COLUMN_INCIDENT_STATE))
                }
            }.orEmpty()

    fun delete(id: Long) {
        // The id is bound as a string argument; an id with no row deletes nothing.
        CrashesDatabase.database.delete(TABLE, "$COLUMN_ID = ?", arrayOf(id.toString()))
    }
}
