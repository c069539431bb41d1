/*
 * Persists which incidents belong to which session, one SQLite row per link, with a validation
 * status and a created_at value taken from the incident's id. That value orders rows both for
 * trimming and for reads. A row with a null incident id is a weak link, so every match on the
 * incident id has to handle NULL.
 */
package com.instabug.commons.session

import android.content.ContentValues
import com.instabug.commons.caching.CrashesDatabase
import com.instabug.commons.caching.mapRows
import com.instabug.commons.caching.string
import com.instabug.commons.models.Incident

/**
 * Keeps session incidents in the "session_incident" table.
 */
internal class SessionIncidentCachingHandlerImpl : SessionIncidentCachingHandler {

    /**
     * Inserts without checking for an existing row, so callers such as weakLink keep rows unique
     * themselves.
     */
    override fun store(sessionIncident: SessionIncident) {
        val values = ContentValues().apply {
            put(COLUMN_SESSION_ID, sessionIncident.sessionId)
            put(COLUMN_INCIDENT_ID, sessionIncident.incidentId)
            put(COLUMN_INCIDENT_TYPE, sessionIncident.incidentType.name)
            put(COLUMN_VALIDATION_STATUS, sessionIncident.validationStatus)
            put(COLUMN_CREATED_AT, sessionIncident.id)
        }
        CrashesDatabase.database.insert(TABLE, null, values)
    }

    override fun updateValidationStatus(
        sessionId: String,
        incidentId: String?,
        incidentType: Incident.Type,
        status: Int
    ) {
        val values = ContentValues().apply { put(COLUMN_VALIDATION_STATUS, status) }
        // In SQL, = never matches NULL, so a missing incident id needs IS NULL and binds no
        // argument.
        val idClause = if (incidentId == null) "$COLUMN_INCIDENT_ID IS NULL" else "$COLUMN_INCIDENT_ID = ?"
        // listOfNotNull keeps the bound values in placeholder order: session, then type, then the
        // incident id only when it is present.
        val args = listOfNotNull(sessionId, incidentType.name, incidentId).toTypedArray()
        CrashesDatabase.database.update(
            TABLE, values, "$COLUMN_SESSION_ID = ? AND $COLUMN_INCIDENT_TYPE = ? AND $idClause", args
        )
    }

    /**
     * Keeps the newest [limit] incidents of the type in the session.
     */
    override fun trim(sessionId: String, incidentType: Incident.Type, limit: Int) {
        // Sorts the session's rows of that type newest first, skips the first limit rows and
        // deletes the rest, since LIMIT -1 means no upper bound. For example, with 103 rows and a
        // limit of 100 the 3 oldest go, and rowid breaks ties on equal created_at.
        CrashesDatabase.database.delete(
            TABLE,
            "rowid IN (SELECT rowid FROM $TABLE WHERE $COLUMN_SESSION_ID = ? AND $COLUMN_INCIDENT_TYPE = ? " +
                "ORDER BY $COLUMN_CREATED_AT DESC, rowid DESC LIMIT -1 OFFSET ?)",
            arrayOf(sessionId, incidentType.name, limit.toString())
        )
    }

    override fun queryIncidentsBySessionsIds(sessionsIds: List<String>): List<SessionIncident> {
        if (sessionsIds.isEmpty()) return emptyList()
        // Results come oldest first. A stored type name that is not an Incident.Type constant
        // makes valueOf throw.
        val cursor = CrashesDatabase.database.query(
            TABLE, null, "$COLUMN_SESSION_ID IN (${sessionsIds.placeholders()})", sessionsIds.toTypedArray(),
            null, null, "$COLUMN_CREATED_AT, rowid"
        ) ?: return emptyList()
        return cursor.mapRows { row ->
            SessionIncident(
                sessionId = row.string(COLUMN_SESSION_ID).orEmpty(),
                incidentId = row.string(COLUMN_INCIDENT_ID),
                incidentType = Incident.Type.valueOf(row.string(COLUMN_INCIDENT_TYPE).orEmpty()),
                validationStatus = row.getInt(row.getColumnIndexOrThrow(COLUMN_VALIDATION_STATUS)),
                id = row.getLong(row.getColumnIndexOrThrow(COLUMN_CREATED_AT))
            )
        }
    }

    override fun deleteIncidentsBySessionsIds(sessionsIds: List<String>) {
        // With no ids there is nothing to delete, so the database is not touched.
        if (sessionsIds.isEmpty()) return
        CrashesDatabase.database.delete(
            TABLE, "$COLUMN_SESSION_ID IN (${sessionsIds.placeholders()})", sessionsIds.toTypedArray()
        )
    }

    private fun List<String>.placeholders() = joinToString(",") { "?" }

    private companion object {
        const val TABLE = "session_incident"
        const val COLUMN_SESSION_ID = "session_id"
        const val COLUMN_INCIDENT_ID = "incident_id"
        const val COLUMN_INCIDENT_TYPE = "incident_type"
        const val COLUMN_VALIDATION_STATUS = "validation_status"
        const val COLUMN_CREATED_AT = "created_at"
    }
}
