// Stand-in for the absent host core library: maps a session to its composite id.
package com.instabug.library.model.v3Session

object IBGSessionMapper {
    fun getCompositeSessionId(session: IBGInMemorySession, appToken: String): String = "${session.id}-$appToken"
}
