package com.instabug.commons.session

import com.instabug.commons.models.Incident

/**
 * Represents an incident and its session information
 * @param sessionId     An active session identifier
 * @param incidentId    An incident identifier that is linked with the [sessionId]
 * @param incidentType    The incident type
 * @param validationStatus    [SessionIncident] validation status
 * @param id    The incident creation time stamp
 */
data class SessionIncident(
    val sessionId: String,
    val incidentId: String?,
    val incidentType: Incident.Type,
    val validationStatus: Int = 0,
    val id: Long = System.currentTimeMillis()
) {

    /**
     * Returns `true` if [SessionIncident] is
     * linked with an [Incident]
     * @return `true` if the [SessionIncident] is validated
     */
    val isValidated: Boolean
        get() = validationStatus > 0
}
