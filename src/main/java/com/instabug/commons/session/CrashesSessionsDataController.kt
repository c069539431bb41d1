/*
 * Answers session queries for crash incidents through the session incident caching handler, which
 * is fetched from CommonsLocator. Incidents found for the requested IDs are converted to
 * per-session data and then passed, together with the same IDs, to complementSessionsMap.
 */
package com.instabug.commons.session

import androidx.annotation.WorkerThread
import com.instabug.commons.di.CommonsLocator
import com.instabug.library.model.v3Session.IBGSessionData
import com.instabug.library.sessionV3.providers.FeatureSessionDataController
import com.instabug.library.sessionreplay.model.SRData

/**
 * Collects crashes data related to sessions provided.
 */
internal object CrashesSessionsDataController : FeatureSessionDataController {

    override fun collectSessionsData(sessionsIds: List<String>): Map<String, IBGSessionData> =
        complementSessionsMap(
            incidentsToSessionsData(cacheHandler.queryIncidentsBySessionsIds(sessionsIds)),
            sessionsIds
        )

    /**
     * Adds no crash-specific replay data and falls back to the interface's default behaviour.
     */
    @WorkerThread
    override fun collectSessionReplayData(sessionId: String): SRData? = super.collectSessionReplayData(sessionId)

    override fun dropSessionData(sessionsIds: List<String>) = cacheHandler.deleteIncidentsBySessionsIds(sessionsIds)

    /**
     * This is a getter, not a stored field, so the locator is consulted again on every use.
     */
    private val cacheHandler: SessionIncidentCachingHandler
        get() = CommonsLocator.getSessionIncidentCachingHandler()
}
