package com.instabug.commons.session

import androidx.annotation.WorkerThread

import com.instabug.commons.models.Incident

interface SessionLinker {

    /**
     * Links [SessionIncident]s with their sessions
     */
    @WorkerThread
    fun link(incident: Incident, validationStatus: Int)

    @WorkerThread
    fun weakLink(sessionId: String, type: Incident.Type)

    /**
     * Unlike weakLink, the session id may be null here.
     */
    @WorkerThread
    fun validateWeakLink(sessionId: String?, incidentId: String?, incidentType: Incident.Type)

    /**
     * Checks whether [sessionIds] mapped IBGSessions meets the specified criteria,
     * which is, linked with an [Incident].
     * If there are cached [SessionIncident]s that has those [sessionIds]
     * but not validated; those SessionIncidents will be validated as an valid incidents.
     * @param sessionIds session identifiers.
     * @return A map of key values; Keys are the session identifiers and values are booleans where:
     * `true` is set when a session meets the criteria
     * `false` when a session does not meet with the criteria
     */
    @WorkerThread
    fun inspectDataReadiness(sessionIds: List<String>): Map<String, Boolean>
}
