// Stand-in for the absent host core library: what a feature gives the core for the sessions it syncs.
package com.instabug.library.sessionV3.providers

import com.instabug.library.model.v3Session.IBGSessionData
import com.instabug.library.sessionreplay.model.SRData

interface FeatureSessionDataController {
    fun collectSessionsData(sessionsIds: List<String>): Map<String, IBGSessionData>

    /** A feature without session replay data gives none. */
    fun collectSessionReplayData(sessionId: String): SRData? = null

    fun dropSessionData(sessionsIds: List<String>)
}
