/*
 * Defines a serializable snapshot that carries a session composite id, plus a helper that resolves
 * that id from an earlier snapshot or, failing that, from the live v3 session.
 */
package com.instabug.terminations

import com.instabug.library.core.InstabugCore
import com.instabug.library.model.v3Session.IBGSessionMapper
import com.instabug.library.settings.SettingsManager
import java.io.Serializable

internal interface TerminationSnapshot : Serializable {

    val sessionCompositeId: String?

    companion object {
        // oldSnapshot may be null; a non-null stored id is returned unchanged, without consulting
        // the live session.
        fun getCompositeSessionId(oldSnapshot: TerminationSnapshot?): String? {
            var sessionCompositeId = oldSnapshot?.sessionCompositeId

            // Fall back to the running v3 session when the snapshot carries no id
            if (oldSnapshot == null || sessionCompositeId == null) {
                val runningV3Session = InstabugCore.getRunningV3Session()
                val appToken: String? = SettingsManager.getInstance().appToken
                // The running session and the app token must both be present; if either is missing
                // the result is null, so callers must handle a null id.
                sessionCompositeId = if (runningV3Session != null && appToken != null) {
                    IBGSessionMapper.getCompositeSessionId(runningV3Session, appToken)
                } else {
                    null
                }
            }

            return sessionCompositeId
        }
    }
}
