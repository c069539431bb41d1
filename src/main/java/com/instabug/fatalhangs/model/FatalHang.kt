/*
 * A fatal hang incident whose id defaults to a random UUID unless one is passed, as the cache does
 * when it restores a row.
 */
package com.instabug.fatalhangs.model

import com.instabug.commons.models.Incident
import com.instabug.commons.models.IncidentMetadata
import com.instabug.library.model.State
import java.util.UUID

/**
 * A main thread that stayed blocked past the fatal-hang threshold. [mainThreadData] and
 * [threadsDetails] are JSON text; [sessionId] is the session the hang happened in.
 */
internal class FatalHang(
    val mainThreadData: String,
    val threadsDetails: String,
    val state: State?,
    var sessionId: String?,
    val id: String = UUID.randomUUID().toString()
) : Incident {
    /**
     * Built from id, so a hang restored from the cache is built from the same id.
     */
    override val metadata: IncidentMetadata = IncidentMetadata(id)
    override val type: Incident.Type = Incident.Type.FatalHang

    /** The id the server answered with, once sent. */
    var temporaryServerToken: String? = null
}
