package com.instabug.commons.session

import com.instabug.commons.models.Incident

/**
 * Persists SessionIncident records per session and incident type. incidentId is nullable both in
 * SessionIncident and in updateValidationStatus, so implementations must be able to store and
 * match a null id. Validation status is changed by updateValidationStatus rather than by storing
 * the record again.
 */
interface SessionIncidentCachingHandler {
    /**
     * Stores a [SessionIncident] element in the underline data source
     * @param sessionIncident A [SessionIncident] representation of an
     * [Incident] that just occurred
     */
    fun store(sessionIncident: SessionIncident)

    /**
     * Updates the validation status of a cached [SessionIncident]
     * @param sessionId An active session identifier
     * @param incidentId An [Incident] identifier that linked
     * with the [sessionId]
     * @param incidentType The [Incident] type
     * @param status The [Incident] validation status
     */
    fun updateValidationStatus(
        sessionId: String,
        incidentId: String?,
        incidentType: Incident.Type,
        status: Int
    )

    /**
     * Deletes old linked incidents that exceeds the [limit]
     * @param sessionId An active session identifier
     * @param incidentType The [Incident] type
     * @param limit The incidents limit
     */
    fun trim(sessionId: String, incidentType: Incident.Type, limit: Int)

    /**
     * Returns all [SessionIncident] associated with [sessionsIds].
     * @param sessionsIds A list of session identifiers.
     * @return All [SessionIncident] associated with [sessionsIds].
     */
    fun queryIncidentsBySessionsIds(sessionsIds: List<String>): List<SessionIncident>

    /**
     * Deletes all [SessionIncident] associated with [sessionsIds].
     * @param sessionsIds A list of session identifiers.
     */
    fun deleteIncidentsBySessionsIds(sessionsIds: List<String>)
}
