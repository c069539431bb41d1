/*
 * Records session-to-incident links through the caching handler and reports which sessions have
 * incidents. Each link stores a row and then trims that session's rows of the same type to 100. A
 * weak link is a row without an incident id; it is validated later, either when the incident shows
 * up or when readiness is inspected.
 */
package com.instabug.commons.session

import com.instabug.anr.model.Anr
import com.instabug.commons.models.Incident
import com.instabug.fatalhangs.model.FatalHang
import com.instabug.library.core.InstabugCore
import com.instabug.terminations.model.Termination

/**
 * Links incidents to the sessions they happened in. Incidents found after their session ended
 * carry its id; the others belong to the running session.
 */
internal class SessionLinkerImpl(private val cachingHandler: SessionIncidentCachingHandler) : SessionLinker {

    /**
     * Anr, Termination and FatalHang carry the session they happened in. Any other incident takes
     * the running session's id, which is null when no session runs.
     */
    private val Incident.sessionId: String?
        get() = when (this) {
            is Anr -> sessionId
            is Termination -> sessionId
            is FatalHang -> sessionId
            else -> InstabugCore.getRunningSession()?.id
        }

    override fun link(incident: Incident, validationStatus: Int) {
        // With no session to attach to, the incident is not stored at all.
        val sessionId = incident.sessionId ?: return
        cachingHandler.store(SessionIncident(sessionId, incident.metadata.uuid, incident.type, validationStatus))
        cachingHandler.trim(sessionId, incident.type, INCIDENTS_LIMIT)
    }

    /**
     * Marks the session as one that may turn out to have an incident of [type]; kept once.
     */
    override fun weakLink(sessionId: String, type: Incident.Type) {
        // Only an existing weak row of the same type counts; a real incident of that type does not
        // stop a new weak row from being stored.
        val linked = cachingHandler.queryIncidentsBySessionsIds(listOf(sessionId))
            .any { it.incidentType == type && it.incidentId == null }
        if (!linked) cachingHandler.store(SessionIncident(sessionId, null, type))
    }

    /**
     * Settles the weak link: the incident, when there is one, is linked, and the weak link is
     * validated either way.
     */
    override fun validateWeakLink(sessionId: String?, incidentId: String?, incidentType: Incident.Type) {
        sessionId ?: return
        incidentId?.let {
            cachingHandler.store(SessionIncident(sessionId, it, incidentType, 1))
            cachingHandler.trim(sessionId, incidentType, INCIDENTS_LIMIT)
        }
        cachingHandler.updateValidationStatus(sessionId, null, incidentType, 1)
    }

    override fun inspectDataReadiness(sessionIds: List<String>): Map<String, Boolean> {
        val incidents = cachingHandler.queryIncidentsBySessionsIds(sessionIds)
        // Every unvalidated row of these sessions is marked validated. Each session then maps to
        // whether it has a real incident, so a session holding only a weak row maps to false.
        incidents.filterNot { it.isValidated }.forEach {
            cachingHandler.updateValidationStatus(it.sessionId, it.incidentId, it.incidentType, 1)
        }
        return sessionIds.associateWith { id -> incidents.any { it.sessionId == id && it.incidentId != null } }
    }

    private companion object {
        const val INCIDENTS_LIMIT = 100
    }
}
