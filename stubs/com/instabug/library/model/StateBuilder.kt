// Stand-in for the absent host core library: builds a report State, with or without the SDK's recent log lines.
package com.instabug.library.model

import android.content.Context
import com.instabug.library.util.InstabugSDKLogger
import org.json.JSONArray

class StateBuilder(private val context: Context) {
    private var withStateLogs = false

    fun withStateLogs(withStateLogs: Boolean): StateBuilder {
        this.withStateLogs = withStateLogs
        return this
    }

    fun build(): State = State.getState(context).also { rebuildStateLogs(it) }

    /** Sets the state's logs (JSON array text) from the SDK's recent log lines, when asked for them. */
    fun rebuildStateLogs(state: State) {
        if (withStateLogs) state.stateLogs = JSONArray(InstabugSDKLogger.recentLines()).toString()
    }
}
