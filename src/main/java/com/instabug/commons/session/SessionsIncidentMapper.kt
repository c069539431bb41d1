package com.instabug.commons.session

import com.instabug.commons.models.Incident
import com.instabug.library.model.v3Session.IBGSessionData

import org.json.JSONArray
import org.json.JSONObject

/**
 * The when has no else branch, so a new Incident.Type fails to compile until it gets a key. These
 * keys become the JSON field names in the "cd" payload.
 */
private fun incidentToRequestKey(type: Incident.Type): String {
    return when (type) {
        Incident.Type.ANR -> "anr"
        Incident.Type.BG_ANR -> "bg_anr"
        Incident.Type.FatalHang -> "fh"
        Incident.Type.FatalCrash -> "f"
        Incident.Type.NonFatalCrash -> "nf"
        Incident.Type.NDKCrash -> "ndkc"
        Incident.Type.Termination -> "ats"
    }
}

/**
 * Maps a list of [SessionIncident] to a map of [IBGSessionData].
 * @param incidents A list of [SessionIncident].
 * @return A map of [IBGSessionData] with session identifiers as keys.
 */
internal fun incidentsToSessionsData(incidents: List<SessionIncident>) =
    groupIncidentsBySessionsIds(incidents)
        .mapValues { (_, sessionIncidents) ->
            extractSessionData(sessionIncidents)
        }

/**
 * groupBy keeps the order in which sessions first appear, and the original order of incidents
 * within each session.
 */
internal fun groupIncidentsBySessionsIds(incidents: List<SessionIncident>) =
    incidents.groupBy { sessionIncident -> sessionIncident.sessionId }

/**
 * Adds empty sessions IBGSessionData if there aren't associated snapshot with them
 * @param linkedSessions A map of [IBGSessionData] with session identifiers as keys.
 * @param fullSessions A list of session identifiers representing
 * the full set of sessions without a duplication.
 * @return complemented map.
 */
internal fun complementSessionsMap(
    linkedSessions: Map<String, IBGSessionData>,
    fullSessions: List<String>
) = (fullSessions - linkedSessions.keys).associateWith { IBGSessionData("cd", JSONObject()) } + linkedSessions

/**
 * Returns IBGSessionData for a given list of session incidents.
 * @param incidents A list of [SessionIncident].
 * @return An [IBGSessionData] representing the extracted session data.
 */
internal fun extractSessionData(incidents: List<SessionIncident>) =
    incidents.groupByIncidentsType()
        .mapValuesToIncidentsIds()
        .toSessionData()

private fun Map<String, List<String>>.toSessionData(): IBGSessionData =
    IBGSessionData(
        "cd",
        constructCrashesJsonObject(this)
    )

/**
 * Incident types whose ids were all null give an empty list and are left out. For example, [(s1,
 * "a", FatalCrash), (s1, null, ANR)] yields {"f":["a"]}, and a session with only null ids yields
 * an empty object.
 */
private fun constructCrashesJsonObject(incidents: Map<String, List<String>>) = JSONObject().apply {
    for ((requestKey, incidentIds) in incidents) {
        incidentIds.takeIf { it.isNotEmpty() }?.let {
            put(requestKey, JSONArray(incidentIds))
        }
    }
}

/**
 * Converts a map of incidents grouped by their request key
 * to a map of request key to a list of incident identifiers.
 * @return A map where the key is the request key and the value is a list of incident identifiers
 */
private fun Map<String, List<SessionIncident>>.mapValuesToIncidentsIds(): Map<String, List<String>> =
    mapValues { (_, value) ->
        value.mapNotNull { it.incidentId }
    }

private fun List<SessionIncident>.groupByIncidentsType(): Map<String, List<SessionIncident>> =
    groupBy { it.incidentType }
        .mapKeys { incidentToRequestKey(it.key) }
